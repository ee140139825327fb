/*
 * Shows one of two settings screens, chosen by the "type" intent extra: a general screen with an
 * alarm push switch, or an account screen with change-password and delete-account rows. reloadData
 * fills mDataList with LuSettingItem rows. The LuSettingAdapter calls back into createHolder and
 * updateHolder by row index, so the list order set in reloadData decides both what is drawn and
 * what itemClickedAction opens. The push flag isOpenedPush is read from BridgeService on a
 * background task at startup and flipped only after a successful toggle, and each change is
 * followed by a list refresh. A delete-account result of 1 is passed on to the caller before the
 * screen closes.
 */
package com.dorsavik.s680;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.utils.LuUtil;

public class AppGeneralSettingActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Cell ids are also keys into mTitleMap and case labels in itemClickedAction and updateHolder,
     * so a new row needs its id handled in each of those places.
     */
    private final String g_modify_pwd_cell = "g_modify_pwd_cell";
    private final String g_delete_account_cell = "g_delete_account_cell";
    private final String g_push_state_cell = "g_push_state_cell";
    private final String g_general_split_cell = "g_general_split_cell";

    private final String TAG = "AppSettingActivity";
    private Context mContext = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    /**
     * Written from AsyncTask background threads and read when rows are rebound; it stays false
     * until checkPushState returns, so the switch first shows as off.
     */
    private boolean isOpenedPush = false;


    static final int g_uitype_general = 0;
    public static final int g_uitype_userinfo = 1;

    /**
     * Any "type" value other than 0 or 1 leaves mDataList empty, while initView still shows the
     * account title because it tests only for the general type.
     */
    private int mUIType = g_uitype_general;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The translucent status flag lets content draw under the status bar; a plain view of
        // status-bar height (-1 is MATCH_PARENT width) in the top color is added to the decor view
        // to fill that strip.
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View v = new View(this);
        v.setLayoutParams(new ViewGroup.LayoutParams(-1, LuUtil.getStatusBarHeight(this)));
        v.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(v);

        setContentView(R.layout.activity_app_general_setting);
        // Read before initView and reloadData, since initView picks the title and reloadData picks
        // the rows from mUIType.
        mUIType = getIntent().getIntExtra("type", g_uitype_general);
        initView();
        reloadData();

        // The push state query runs off the UI thread and stores its answer in isOpenedPush; the
        // returned Integer is always null and onPostExecute only redraws the list.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                isOpenedPush = BridgeService.mSelf.checkPushState();
                return null;
            }
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                mListAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initView(){

        if(mUIType == g_uitype_general){
            ((TextView)findViewById(R.id.tv_camera_setting)).setText("通用设置");
        } else {
            ((TextView)findViewById(R.id.tv_camera_setting)).setText("账号与安全");
        }
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mListView = (ListView)findViewById(R.id.listview);
        // initView must run before reloadData, which hands mDataList to this adapter.
        mListAdapter = new LuSettingAdapter(mContext);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position, which equals the index into mDataList because the adapter
                // shows that same list.
                itemClickedAction(i);
            }
        });

        initTitleMap();
    }
    public void initTitleMap(){
        mTitleMap.put(g_push_state_cell, "报警推送");
        mTitleMap.put(g_modify_pwd_cell, getString(R.string.wifi_change_password));
        mTitleMap.put(g_delete_account_cell, "注销账号");
    }

    // cell types: 0 = general, 1 = split, 2 = switcher
    public void reloadData(){
        // Rebuilds the rows under a lock on mDataList. In account mode the order is split, change
        // password, split, delete account, so index 3 is the delete row and index 0 is a spacer.
        synchronized (mDataList){
            mDataList.clear();
            if(mUIType == g_uitype_general){
                mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
                mDataList.add(new LuSettingItem(2, g_push_state_cell, false));

            } else if(mUIType == g_uitype_userinfo){
                mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
                mDataList.add(new LuSettingItem(0, g_modify_pwd_cell, false));
                mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
                mDataList.add(new LuSettingItem(0, g_delete_account_cell, false));
            }

            mListAdapter.setDataList(mDataList);
        }
    }
    /**
     * Matched in onActivityResult to recognize the reply from the delete-account screen.
     */
    static final int g_requestcode_deleteaccount = 2000;
    public void itemClickedAction(int index){
        // Split rows and the push switch row match no case and do nothing here; the switch reacts
        // only through the listener set in createHolder.
        LuSettingItem item = mDataList.get(index);
        if(item == null) return;
        switch (item.cellid){
            case g_modify_pwd_cell:{
                LuUtil.gotoActivity(mContext, LuModifyLoginPwdActivity.class, null);
            } break;
            case g_delete_account_cell: {
                Intent intent = new Intent();
                intent.setClass(mContext, LuDeleteAccountActivity.class);
                startActivityForResult(intent, g_requestcode_deleteaccount);
            }
            default:
                break;
        }
    }

    @Override
    public Object createHolder(int index, View v) {
        // Picks a holder by cell type: type 2 gets a switcher holder whose tap starts the push
        // toggle, type 0 gets a general holder, and split rows (type 1) get null, which
        // updateHolder skips.
        LuSettingItem item = mDataList.get(index);
        if(item.celltype == 2){
            LuSwitcherItemViewHolde holde = new LuSwitcherItemViewHolde(v);
            holde.setSwitcherOnClicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            // Requests the opposite of the current flag. Only a result of 200
                            // flips isOpenedPush and redraws, so any other result leaves both the
                            // stored state and the list unchanged.
                            return BridgeService.mSelf.setPushState(!isOpenedPush);
                        }
                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            if(result == 200){
                                isOpenedPush = !isOpenedPush;
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }.execute();
                }
            });
            return holde;
        } else if(item.celltype == 0){
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(v);
            return holde;
        }
        return null;
    }

    @Override
    public void updateHolder(int index, Object holder) {
        // Null here comes from createHolder for split rows.
        if (holder == null) return;

        LuSettingItem item = mDataList.get(index);

        if(item == null) return;

        if(item.celltype == 2){
            LuSwitcherItemViewHolde viewHolde = (LuSwitcherItemViewHolde) holder;
            // Holders are reused across rows, so the detail text is cleared before each bind and
            // set again only for the push row.
            viewHolde.detailTextView.setText("");
            viewHolde.showBottomLint(item.bHasBottomLine);
            viewHolde.titleTextView.setText(mTitleMap.get(item.cellid));

            switch (item.cellid) {
                case g_push_state_cell:
                    viewHolde.detailTextView.setText("关闭后不再收到任何设备的报警推送");
                    viewHolde.openSwitcher(isOpenedPush);
                    break;
            }
        } else if(item.celltype == 0) {
            LuGeneralItemViewHolde viewHolde = (LuGeneralItemViewHolde) holder;

            viewHolde.detailTextView.setText("");
            viewHolde.showBottomLint(item.bHasBottomLine);
            viewHolde.titleTextView.setText(mTitleMap.get(item.cellid));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult...." + requestCode + " resultcode = " + resultCode);
        switch(requestCode){
            case g_requestcode_deleteaccount:
                // The delete screen signals success with result 1; passing 1 up with setResult
                // lets the screen that opened this one react before this one closes.
                if(resultCode == 1){
                    setResult(1);
                    finish();
                }
                break;
        }
    }
}
