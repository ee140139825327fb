/*
 * Builds the "more" settings page: an account label, a header image and a list of setting rows
 * whose make-up depends on whether the user is logged in. onCreateView inflates and wires the
 * views once and fills the title and icon maps. onResume then refreshes the account label and
 * rebuilds the rows through reloadData, and the adapter calls back into createHolder and
 * updateHolder to bind each row by its cell id. Taps go through itemClickedAction, which opens
 * activities, shows dialogs, checks for an update on an AsyncTask, or mails crash logs on a worker
 * thread whose result reaches the UI through mHandler. Every logout path, whether from the dialog,
 * the account label or an activity result, ends in doLogout, which finishes the host activity.
 */
package com.dorsavik.s680;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuUpdateDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.lgEmail;

import org.json.JSONException;
import org.json.JSONObject;

// 更多页面
public class MoreFragment extends Fragment implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Inflated once and kept across view recreation. onCreateView reuses it while it is non-null,
     * and onDestroyView detaches it from its old parent so it can be attached again.
     */
    private View mRootView;
    private Context mContext=null;
    private TextView mAccountTV=null;
    private ImageView mHeaderImageView=null;

    /**
     * Message codes handled by mHandler. For g_send_email_ok_msg, arg1 carries the send result: 1
     * means sent and 0 means failed.
     */
    private static final int g_change_device_list = 1;
    private static final int g_send_email_ok_msg = 2;

    /**
     * Cell ids that key both mTitleMap and mImageMap and pick the behaviour in updateHolder and
     * itemClickedAction. As final fields initialised with literals they are constant variables,
     * which is what lets them serve as String switch case labels.
     */
    private final String g_general_setting_cell =           "g_general_setting_cell";
    private final String g_modify_pwd_cell =                "g_modify_pwd_cell";
    private final String g_app_version_cell =               "g_app_version_cell";
    private final String g_feedback_cell =                  "g_feedback_cell";
    private final String g_privacy_cell =                   "g_privacy_cell";
    private final String g_agreement_cell =                 "g_agreement_cell";
    private final String g_logout_cell =                    "g_logout_cell";
    private final String g_contact_cell =                   "g_contact_cell";

    /**
     * Marks separator rows (celltype 1). It has no entry in either map and no click case, so a tap
     * on a separator falls to default.
     */
    private final String g_general_split_cell =             "g_general_split_cell";
    private final String g_account_info_cell =              "g_account_info_cell";

    /**
     * Rows currently shown, rebuilt by reloadData. Adapter positions index straight into it, so
     * createHolder, updateHolder and itemClickedAction all read it by the same position.
     */
    private List<LuSettingItem> mDataList=new ArrayList<LuSettingItem>();
    private Map<String,String> mTitleMap=new HashMap<String,String>();
    private Map<String,Integer> mImageMap=new HashMap<String,Integer>();

    private LuSettingAdapter mListAdapter=null;
    private ListView mListView=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reassigned on every call, even when the cached view is reused, so the context follows
        // the current host activity.
        mContext=getActivity();
        // Views, listeners, the adapter and the maps are set up only on the first inflate. Later
        // calls return the cached view untouched.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.more_setting_fragment_page, container, false);
            mAccountTV=(TextView)mRootView.findViewById(R.id.account_textview);
            mAccountTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label reacts only while logged out. It then goes through doLogout, which
                    // calls logout and finishes the host activity.
                    if (!BridgeService.mSelf.getUserStatus()) {
                        doLogout();
                    }
                }
            });
            mHeaderImageView=(ImageView)mRootView.findViewById(R.id.header_imageview);
            mHeaderImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press asks whether to switch logging off or on. Index 0 is the first
                    // button ("close log") and index 1 the second ("open log").
                    LuUtil.showCustomConfirmDialog(mContext, getString(R.string.str_notice),
                            "请选择打开或关闭日志功能", "关闭日志", "打开日志", new LuUtil.LuCustomDialogInterface() {
                                @Override
                                public void didClickedIndex(int index) {
                                    // The choice is stored as a setting. The toast says it applies
                                    // after the app restarts, and when enabling it also appends
                                    // the storage permission message.
                                    LuDefaultSetting.setEnableLogcat(mContext, index == 1);
                                    if(index == 1)
                                    {
                                        Toast.makeText(mContext, "日志已" + (index == 1?"打开":"关闭") + "，重启app生效，" +
                                                getString(R.string.lu_permission_storage_message), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(mContext, "日志已" + (index == 1?"打开":"关闭") + "，重启app生效", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            // 初始化列表
            mListView=(ListView) mRootView.findViewById(R.id.listview);
            mListAdapter=new LuSettingAdapter(mContext);
            // Registering the fragment as the adapter callback makes the adapter delegate holder
            // creation and binding to createHolder and updateHolder.
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClickedAction(position);
                }
            });
            // Rows are not built until onResume calls reloadData, so both maps are filled before
            // the first bind.
            initTitleMap();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BridgeService.mSelf.getUserStatus()) {
            mAccountTV.setText(BridgeService.mSelf.getUsername());
        } else {
            mAccountTV.setText("立即登录");
        }
        // Rebuilt on every resume, so the rows reflect the current login state and log files after
        // returning from another screen.
        reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootView != null) {
            // Removing the cached view from its old parent lets the next onCreateView return it
            // into a new container. A view that still has a parent throws IllegalStateException
            // when added elsewhere.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    /**
     * Titles and icons per cell id. Account info shares the password icon, and privacy, agreement
     * and contact share one icon. The split id has no entry, so lookups for it return null.
     */
    public void initTitleMap()
    {
        mTitleMap.put(g_general_setting_cell,"通用设置");
        mTitleMap.put(g_modify_pwd_cell,getString(R.string.wifi_change_password));
        mTitleMap.put(g_account_info_cell,"账号与安全");
        mTitleMap.put(g_feedback_cell,"意见反馈");
        mTitleMap.put(g_privacy_cell,"隐私政策");
        mTitleMap.put(g_agreement_cell,"用户协议");
        mTitleMap.put(g_app_version_cell,"APP版本");
        mTitleMap.put(g_logout_cell,"退出登录");
        mTitleMap.put(g_contact_cell,"联系我们");
        mImageMap.put(g_general_setting_cell, R.drawable.more_set);
        mImageMap.put(g_modify_pwd_cell, R.drawable.more_modify_pwd);
        mImageMap.put(g_account_info_cell, R.drawable.more_modify_pwd);
        mImageMap.put(g_feedback_cell, R.drawable.more_feedback);
        mImageMap.put(g_privacy_cell, R.drawable.more_privacy);
        mImageMap.put(g_agreement_cell, R.drawable.more_privacy);
        mImageMap.put(g_app_version_cell, R.drawable.more_version);
        mImageMap.put(g_logout_cell, R.drawable.more_logout);
        mImageMap.put(g_contact_cell, R.drawable.more_privacy);
    }

    public void reloadData()
    {
        // The adapter receives this same list object, so it is cleared and refilled in place
        // rather than replaced.
        synchronized (mDataList) {
            mDataList.clear();
            // Logged in gives general, account, separator, optional feedback, privacy, agreement,
            // contact, version, separator, logout: 10 rows with feedback and 9 without. In each
            // item the first argument is the celltype (0 for normal, 1 for separator) and the
            // third is bHasBottomLine.
            if (BridgeService.mSelf.getUserStatus()) {
                // 已登录
                mDataList.add(new LuSettingItem(0, g_general_setting_cell,true));
                mDataList.add(new LuSettingItem(0, g_account_info_cell,false));

                mDataList.add(new LuSettingItem(1, g_general_split_cell,false));
                List<String> logcatFiles=loadCrashLogFile();
                // The feedback row appears only outside test time and when at least one .log file
                // exists. For example, with two log files the row is shown.
                if(!BridgeService.mSelf.isTestTime() && logcatFiles.size()>0) {
                    mDataList.add(new LuSettingItem(0, g_feedback_cell,true));
                }
                mDataList.add(new LuSettingItem(0, g_privacy_cell,true));
                mDataList.add(new LuSettingItem(0, g_agreement_cell,true));
                mDataList.add(new LuSettingItem(0, g_contact_cell,true));
                mDataList.add(new LuSettingItem(0, g_app_version_cell,false));
                mDataList.add(new LuSettingItem(1, g_general_split_cell,false));
                mDataList.add(new LuSettingItem(0, g_logout_cell,false));
            } else {
                // 未登录
                mDataList.add(new LuSettingItem(0, g_general_setting_cell,false));
                mDataList.add(new LuSettingItem(1, g_general_split_cell,false));

                List<String> logcatFiles=loadCrashLogFile();
                if(!BridgeService.mSelf.isTestTime() && logcatFiles.size()>0) {
                    mDataList.add(new LuSettingItem(0, g_feedback_cell,true));
                }
                mDataList.add(new LuSettingItem(0, g_privacy_cell,true));
                mDataList.add(new LuSettingItem(0, g_agreement_cell,true));
                mDataList.add(new LuSettingItem(0, g_contact_cell,true));
                mDataList.add(new LuSettingItem(0, g_app_version_cell,false));
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View convertView) {
        // Only celltype 0 gets a LuGeneralItemViewHolde. Separators get null, which updateHolder
        // treats as nothing to bind.
        if(mDataList.get(position).celltype==0)
        {
            // 普通
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if(holder==null)
        {
            return;
        }
        LuSettingItem item=mDataList.get(position);
        if(item==null)
        {
            return;
        }
        LuGeneralItemViewHolde gHolder=(LuGeneralItemViewHolde)holder;
        // The detail text is cleared first because holders can be reused for other rows. Only the
        // version row sets it again.
        gHolder.detailTextView.setText("");
        gHolder.showBottomLint(item.bHasBottomLine);
        gHolder.titleTextView.setText(mTitleMap.get(item.cellid));
        gHolder.setIconResource(mImageMap.get(item.cellid));
        switch (item.cellid)
        {
            case g_app_version_cell:
            {
                // The version row's detail shows the installed version name read through LuUtil.
                gHolder.detailTextView.setText(LuUtil.getAppVersionName(mContext));
                break;
            }
        }
    }

    public void itemClickedAction(int itemIndex)
    {
        // itemIndex is the position reported by onItemClick, which is the same index into
        // mDataList.
        LuSettingItem item=mDataList.get(itemIndex);
        if(item==null)
        {
            return;
        }
        switch (item.cellid)
        {
            case g_general_setting_cell:
            {
                LuUtil.gotoActivity(mContext, AppGeneralSettingActivity.class, null);
                break;
            }
            case g_contact_cell:
            {
                // The contact dialog copies the phone number to the clipboard only when index 1,
                // the second ("copy phone") button, is chosen.
                LuUtil.showCustomConfirmDialog(mContext, getString(R.string.str_notice),
                        "如果您使用中遇到问题，欢迎致电咨询，我们的联系电话是 13800000000",
                        getString(R.string.cancel),
                        "复制电话",
                        new LuUtil.LuCustomDialogInterface() {
                            @Override
                            public void didClickedIndex(int index) {
                                if(index==1) {
                                    ClipboardManager clipboardManager=(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData= ClipData.newPlainText("Mobile","13800000000");
                                    clipboardManager.setPrimaryClip(clipData);
                                    Toast.makeText(mContext, getString(R.string.str_copy_done),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                break;
            }
            case g_account_info_cell:
            {
                // Opens the same settings activity as the general row but with type 1 and request
                // code 2000. onActivityResult logs out when that screen returns result code 1.
                Bundle accountBundle =new Bundle();
                accountBundle.putInt("type",1);
                Intent intent =new Intent();
                intent.setClass(mContext,AppGeneralSettingActivity.class);
                intent.putExtras(accountBundle);
                startActivityForResult(intent,2000);
                break;
            }
            case g_modify_pwd_cell:
            {
                LuUtil.gotoActivity(mContext, LuModifyLoginPwdActivity.class, null);
                break;
            }
            case g_app_version_cell:
            {
                // 检查APP版本
                checkAppVersion();
                break;
            }
            case g_logout_cell:
            {
                willLogout();
                break;
            }
            case g_feedback_cell:
            {
                // Log files are listed again at tap time, since they may have changed after
                // reloadData built the rows.
                final List<String> retList=loadCrashLogFile();
                if(retList.size()==0)
                {
                    Toast.makeText(mContext, "未发现异常日志", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    LuUtil.showConfirmDialog(mContext, getString(R.string.str_notice),
                            "检测有异常日志，是否立即发送给开发团队？", new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    // The loading dialog shown here is closed by mHandler once the
                                    // send result arrives.
                                    LuDialog.getInstance().showLoading(mContext, null);
                                    // The mail is sent off the main thread. The callback does no
                                    // UI work itself and instead posts its result to mHandler.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lgEmail lge = new lgEmail();
                                            lge.lgSendEmail(mContext, "日志上报", retList, new lgEmail.Callback() {
                                                @Override
                                                public void onSendEailCbk(boolean ok) {
                                                    if (ok) {
                                                        // 删除日志
                                                        for (String file : retList) {
                                                            // Logs are deleted only after a successful send, so
                                                            // a failed send leaves them for another try. The
                                                            // boolean from delete is ignored.
                                                            File f = new File(file);
                                                            f.delete();
                                                        }
                                                    }
                                                    // The result is encoded in arg1 as 1 for sent and 0
                                                    // for failed, and mHandler reads it from there.
                                                    mHandler.sendMessage(mHandler.obtainMessage(g_send_email_ok_msg, ok ? 1 : 0, 0));
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });
                }
                break;
            }
            case g_privacy_cell:
            {
                startActivity(new Intent(mContext, PrivacyActivity.class));
                break;
            }
            case g_agreement_cell:
            {
                Intent _intent = new Intent(mContext, PrivacyActivity.class);
                // The agreement row reuses PrivacyActivity and passes an int extra "type" of 1.
                // The privacy row passes no extra.
                _intent.putExtra("type",1);
                startActivity(_intent);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Looks up the platform dimen "status_bar_height" by name, logs it and returns it in pixels.
     * If no such resource exists, getIdentifier returns 0 and getDimensionPixelOffset throws
     * Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Context context) {
        Resources r =context.getResources();
        int resourceId = r.getIdentifier("status_bar_height", "dimen",
                "android");
        Log.e("TAG", resourceId + " -> " + r.getDimensionPixelOffset(resourceId));
        return r.getDimensionPixelOffset(resourceId);
    }

    public void willLogout()
    {
        // Builds a translucent full-screen confirm dialog from the r_okcanceldialogprogressview
        // layout, not a standard alert.
        final Dialog lDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 透明状态栏，并用一个着色视图填充状态栏区域
        Window window = lDialog.getWindow();
        // With a translucent status bar the window draws under it. A view of the status bar's
        // height in color_top_bg is added to the decor view to tint that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View mStatusBarTintView = new View(mContext);
        ViewGroup.LayoutParams layoutParams
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(mContext));
        mStatusBarTintView.setLayoutParams(layoutParams);
        mStatusBarTintView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(mStatusBarTintView);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button okBtn = (Button) lDialog.findViewById(R.id.ok);
        TextView messageTV = (TextView)lDialog.findViewById(R.id.dialog_message);
        messageTV.setText("确定要退出登录？");
        okBtn.setText(R.string.str_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doLogout finishes the host activity, and the dialog is then dismissed.
                doLogout();
                lDialog.dismiss();
            }
        });
        Button cancelBtn= (Button) lDialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    private void doLogout()
    {
        BridgeService.mSelf.logout();
        // Clears MainActivity's g_didInitMainActivity flag before the activity is finished.
        MainActivity.g_didInitMainActivity=false;
        getActivity().finish();
    }

    private void checkAppVersion() {
        // During test time the update check does nothing at all, and no dialog is shown.
        if (BridgeService.mSelf.isTestTime()) {
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                LuDialog.getInstance().showLoading(mContext, null);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                String reg = "https://app.example/download/loadstr/app_updater/app/update.json";
                // The body is fetched as UTF-8. A null result is handled like any other failure.
                String result = HttpUtils.getData(reg, null, null, "utf-8");
                if (result != null) {
                    JSONObject lstJsonObj = null;
                    try {
                        lstJsonObj = new JSONObject(result);
                        String latest_version = lstJsonObj.getString("ver");
                        String my_version = LuUtil.getAppVersionCode(mContext);
                        Log.d("compare", latest_version + " compare to " + my_version + " = " + latest_version.compareTo(my_version));
                        // String.compareTo compares the two strings character by character. For
                        // example, "105" against "104" gives 1, so the JSON is returned and the
                        // update dialog is shown.
                        if(latest_version.compareTo(my_version)>0) {
                            return lstJsonObj;
                        } else {
                            // An equal or older remote version, a failed request and a JSON error
                            // all return null, and each leads to the same already-latest dialog.
                            return null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);

                // The loading dialog from onPreExecute is closed whatever the outcome, before any
                // result dialog appears.
                LuDialog.getInstance().close();
                if(json==null) {
                    LuUtil.showOnlyOKDialog(mContext, getResources().getString(R.string.more_about_version), getResources().getString(R.string.updateversion), null);
                }
                else {
                    // The builder receives the whole fetched JSON object, not just the "ver"
                    // field, along with the literal 2.
                    LuUpdateDialog updateDialog = new LuUpdateDialog.Builder(mContext, json, 2).create();
                    updateDialog.show();
                }
            }
        }.execute();
    }

    // Hand message
    private Handler mHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // so handleMessage runs on that thread and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case g_change_device_list: {
                    MainActivity.mSelf.showDeviceList();
                    break;
                }
                case g_send_email_ok_msg:
                {
                    // Closes the loading dialog opened when the user confirmed sending logs.
                    LuDialog.getInstance().close();
                    // arg1 == 1 means the mail went out and the logs were already deleted. Any
                    // other value only shows a retry toast.
                    if (msg.arg1 == 1) {
                        LuUtil.showOnlyOKDialog(mContext,getString(R.string.str_notice),"感谢您的反馈，我们会尽快处理，祝您生活愉快",null);
                    } else {
                        Toast.makeText(mContext, "日志发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
                default:
                    break;
            }
        }
    };

    private List<String> loadCrashLogFile()
    {
        // Returns full paths of the entries directly in LuUtil.getLogPath() whose names end in
        // ".log". The list is empty when the directory is missing or File.list returns null.
        List<String> sdCardLog=new ArrayList<String>();
        String logPath =LuUtil.getLogPath();
        File file = new File(logPath);
        if (!file.exists()) {
            return sdCardLog;
        }
        String[] list = file.list();
        if (list == null) {
            return sdCardLog;
        }
        for (String s : list) {
            if (!TextUtils.isEmpty(s) && s.endsWith(".log")) {
                // Paths are joined with "/", so the same strings can be passed to lgEmail and
                // later to File for deletion.
                sdCardLog.add(logPath + "/" + s);
            }
        }
        return sdCardLog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2000 is the request code used for the account info screen, and a result code of 1 from
        // it triggers doLogout.
        if(requestCode==2000)
        {
            if(resultCode==1) {
                // 退出登录
                doLogout();
            }
        }
    }

}
