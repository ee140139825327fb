/*
 * Shows the camera's on-screen display (OSD) elements as draggable labels over a camera snapshot,
 * and lets the user add, edit, delete, move and save them. onCreate registers mServiceStub with
 * the bridge service, requests the OSD configuration and, after a delay, a snapshot. Replies come
 * back through the stub into P2PMsgHandler, which parses them into mIPCNetOsdCfg_st and rebuilds
 * the row list, the frame labels and mOsdElementInfoList. Snapshots arrive through OnSnapshot and
 * are painted by mHandler as the frame background. Every change edits mIPCNetOsdCfg_st in place
 * and is sent whole with IPCNetSetOSD, and positions are scaled between the device's 704x576 space
 * and the frame's pixel size.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.OsdListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetGetOsdCfg_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetOsdCfg2_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetOsdElementCfg_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetSnapShoot_st;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

import org.json.JSONException;
import org.json.JSONObject;

import static object.p2pipcam.bean.JSONStructProtocal.get_osd_string_type;
import static object.p2pipcam.bean.JSONStructProtocal.get_readable_osd_type_string;

/**
 * Handles its own clicks, touches and snapshot callbacks; the checked-change and group-click
 * callbacks do nothing here.
 */
public class SettingOSDActivity extends Activity implements OnClickListener, CompoundButton.OnCheckedChangeListener, OnGroupClickListener, OnTouchListener, SnapshotCallback {

    private String TAG = "SettingOSDActivity";

    private Button btnOk;
    private ImageButton btnCancel;
    private Button setting_osd_default;
    private ProgressDialog progressDialog;
    private boolean successFlag = false;
    private String strDID;

    /**
     * Message codes for mHandler only; P2PMsgHandler switches on separate numeric codes that
     * arrive through the service stub.
     */
    private final int TIMEOUT = 4;
    private final int SHOW_SNAPSHOT = 5;
    private final int GET_SNAPSHOT = 6;

    /**
     * Coordinate space the device uses for OSD X and Y; positions are scaled between it and the
     * frame, e.g. X=352 in a 720-pixel-wide frame gives 352*720/704 = 360.
     */
    private int mTargetImgWidth = 704;
    private int mTargetImgHeight = 576;

    private ProgressDialog scanDialog;
    /**
     * Frame pixel size used for that scaling; it starts at 720x500 and is replaced by the frame's
     * measured size on the configuration reply and before a save.
     */
    private int frameW = 720;
    private int frameH = 500;

    AbsoluteLayout osd_setting_frame;
    ComboBox setting_osd_channel_cbb;
    CheckBox show_osd_cb;

    /**
     * Row labels for the list view; index i here, in mIPCNetOsdCfg_st.OsdCfg and in
     * mOsdElementInfoList must describe the same element, so every add and delete touches all
     * three.
     */
    private List<String> osd_list = new ArrayList<String>();
    private ListView osd_listview;
    OsdListAdapter mOsdListAdapter;
    private ImageButton add_osd_btn;

    /**
     * Add-dialog type choices, indexed by OSD type code so the combo position equals the type;
     * holds one placeholder entry until the configuration reply rebuilds it.
     */
    private String[] OsdTypeList = new String[1];

    /**
     * Single-entry list for the edit dialog's type combo, so an existing element's type is shown
     * but cannot be switched.
     */
    private String[] osdTypeArray = new String[1];

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Working copy of the device's OSD configuration: filled by parseJSON on the configuration
     * reply, changed in place by the dialogs and by dragging, and serialized whole for each
     * IPCNetSetOSD.
     */
    private IPCNetOsdCfg2_st mIPCNetOsdCfg_st = mJSONStructProtocal.new IPCNetOsdCfg2_st();
    private IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();
    /**
     * Read from BridgeService.mSelf when the activity object is constructed, so it refers to the
     * instance current at that moment.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ServiceStub mServiceStub;
    private PopupWindow popupWindow;

    /**
     * Handles snapshot display and the delayed snapshot request, and also runs the progress
     * timeout runnable.
     */
    private Handler mHandler;
    private Runnable runnable;


    public SettingOSDActivity() {
        mServiceStub = new ServiceStub() {
            // Called by the bridge service with a message code and JSON text; it only repackages
            // both into a Message for P2PMsgHandler, so parsing and view updates happen on that
            // handler's thread.
            @Override
            public void onMessageRecieve(final String did, final int what, final String json) {
                Log.d(TAG, "msg:" + what);
                Bundle bundle = new Bundle();
                Message message = P2PMsgHandler.obtainMessage();
                message.what = what;
                bundle.putString("json", json);
                message.setData(bundle);
                P2PMsgHandler.sendMessage(message);
            }
        };
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Decodes the newest stored JPEG and stretches it to the frame's current size
                    // so the labels sit over a camera image; a failed decode leaves the old
                    // background in place.
                    case SHOW_SNAPSHOT:
                        if (mSnapshotJPG != null) {
                            Log.d(TAG, "show img now!");
                            Bitmap bitmap = BitmapFactory.decodeByteArray(mSnapshotJPG, 0, mSnapshotJPGLen);
                            if (bitmap != null) {
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, osd_setting_frame.getWidth(), osd_setting_frame.getHeight(), true);
                                BitmapDrawable bd = new BitmapDrawable(resizedBitmap);   //这只是转换BitmapDrawable
                                osd_setting_frame.setBackgroundDrawable(bd);
                            }
                        }
                        break;
                    case TIMEOUT:
                        if (scanDialog.isShowing()) {
                            scanDialog.cancel();
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                    // Sent 1.5 s after onCreate, so the snapshot request follows the configuration
                    // request.
                    case GET_SNAPSHOT:
                        getSnapshot();
                        break;

                }
            }
        };
        // Progress timeout: posted 5 s after the spinner is shown, it dismisses the spinner if it
        // is still showing while successFlag is false.
        runnable = new Runnable() {

            @Override
            public void run() {
                if (!successFlag) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // strDID must be read before any command below is sent with it.
        getDataFromOther();
        // Android requires requestWindowFeature before content is added, so this precedes
        // setRootView and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // With the status bar translucent, setRootView adds a colored strip of the bar's height
        // behind it.
        setRootView(this, R.color.color_top_bg);
        setContentView(R.layout.setting_osd);
        // The dialog is built before setListener, which attaches a key listener to it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.setting_osd));
        progressDialog.show();
        // If no reply has dismissed the spinner within 5 s, runnable does so.
        mHandler.postDelayed(runnable, 5000);

        // Placeholder until the configuration reply supplies the real type options.
        OsdTypeList[0] = "uninitiated";

        findView();
        setListener();

        mOsdListAdapter = new OsdListAdapter(this, osd_list);

        osd_listview.setAdapter(mOsdListAdapter);

        // The stub is registered before the request so the reply is routed to this screen; channel
        // 0 is asked for, matching the single entry the channel combo offers.
        mBridgeService.setServiceStub(mServiceStub);
        IPCNetGetOsdCfg_st mIPCNetGetOsdCfg_st = mJSONStructProtocal.new IPCNetGetOsdCfg_st();
        mIPCNetGetOsdCfg_st.Vich = 0;
        Cmds.IPCNetGetOSD(mServiceStub, strDID, mIPCNetGetOsdCfg_st.toJSONString());

        // Registers for image replies before the delayed snapshot request goes out.
        mBridgeService.setSnapshotCallback(this);
        mHandler.sendEmptyMessageDelayed(GET_SNAPSHOT, 1500);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * Adds a colored view of status bar height to the decor view.
     * @param activity target activity
     * @param cid  color resource id
     */
    private void setRootView(final Activity activity, final int cid) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View statusBarView = new View(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(activity));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(activity.getResources().getColor(cid));
        decorView.addView(statusBarView);
    }

    /**
     * Requests a still from channel 0; the image arrives later through OnSnapshot, not as a return
     * value.
     */
    private void getSnapshot() {
        mIPCNetSnapShoot_st.ViCh = 0;
        Cmds.IPCNetSnapshot(mServiceStub, strDID, mIPCNetSnapShoot_st.toJSONString());
    }

    @Override
    protected void onPause() {
        // Sets the transition animation used as this screen goes to the background.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void getDataFromOther() {
        strDID = getIntent().getStringExtra("cameraid");
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setting_osd_default.setOnClickListener(this);
        osd_setting_frame.setOnTouchListener(this);
        // Back is consumed while the spinner shows, so the user waits for a reply or the 5 s
        // timeout.
        progressDialog.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        add_osd_btn.setOnClickListener(this);

        // Tapping a row opens an edit dialog for the element at that position; position is
        // captured when the dialog opens and is used by both delete and OK.
        osd_listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A fresh dialog is inflated on each tap; its delete button is made visible only
                // here, not in the add dialog.
                final Dialog lDialog = new Dialog(SettingOSDActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lDialog.setContentView(R.layout.r_add_osd_dialog_layout);

                lDialog.findViewById(R.id.del_osd_btn).setVisibility(View.VISIBLE);
                lDialog.findViewById(R.id.del_osd_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the element from all three index-aligned lists and its label
                        // from the frame, then sends the whole reduced configuration at once.
                        osd_list.remove(position);
                        mIPCNetOsdCfg_st.OsdCfg.remove(position);
                        mOsdListAdapter.notifyDataSetChanged();
                        RecalculateOSDListHeight();

                        OsdElementInfo ele = mOsdElementInfoList.get(position);
                        osd_setting_frame.removeView(ele.tv);
                        mOsdElementInfoList.remove(position);

                        Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                        lDialog.dismiss();
                    }
                });

                final IPCNetOsdElementCfg_st osdelem = mIPCNetOsdCfg_st.OsdCfg.get(position);
                // Only types 3 and 7 carry a text string, so only they show the content field,
                // prefilled with the current Str.
                if (osdelem.Type == 3 || osdelem.Type == 7) {
                    lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.VISIBLE);
                    ((EditText) lDialog.findViewById(R.id.osd_content_et)).setText(osdelem.Str);
                }

                final CheckBox show_osd_cb = (CheckBox) lDialog.findViewById(R.id.show_osd_cb);
                show_osd_cb.setChecked(osdelem.Enable);

                // The type combo gets only this element's readable type name.
                osdTypeArray[0] = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
                ((ComboBox) lDialog.findViewById(R.id.setting_osd_type_cbb)).setData(osdTypeArray);
                ((EditText) lDialog.findViewById(R.id.x_et)).setText(osdelem.X + "");
                ((EditText) lDialog.findViewById(R.id.y_et)).setText(osdelem.Y + "");

                ((Button) lDialog.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // An empty coordinate field keeps the element's old value.
                        String x_txt = ((EditText) lDialog.findViewById(R.id.x_et)).getText().toString();
                        if (x_txt.length() > 0) {
                            osdelem.X = Integer.parseInt(x_txt);
                        }

                        String y_txt = ((EditText) lDialog.findViewById(R.id.y_et)).getText().toString();
                        if (y_txt.length() > 0) {
                            osdelem.Y = Integer.parseInt(y_txt);
                        }
                        OsdElementInfo ele = mOsdElementInfoList.get(position);
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) ele.tv.getLayoutParams();
                        // ele and osdelem share position through the list alignment; device
                        // coordinates are scaled to frame pixels, e.g. Y=288 with frameH 500 gives
                        // 288*500/576 = 250.
                        lp.x = osdelem.X * frameW / mTargetImgWidth;
                        lp.y = osdelem.Y * frameH / mTargetImgHeight;
                        ele.tv.setLayoutParams(lp);

                        // The enable checkbox applies to this element alone, separate from the
                        // screen-wide show_osd_cb.
                        osdelem.Enable = show_osd_cb.isChecked();

                        // For text-bearing types the row becomes "type(text)"; only type 7's frame
                        // label shows the text itself, since AddOsdElementOnUI labels every other
                        // type by its name.
                        if (osdelem.Type == 3 || osdelem.Type == 7) {
                            EditText osd_content_et = (EditText) lDialog.findViewById(R.id.osd_content_et);
                            osdelem.Str = osd_content_et.getText().toString();
                            osd_list.set(position, get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type) + "(" + osdelem.Str + ")");
                            mOsdListAdapter.notifyDataSetChanged();
                            if (osdelem.Type == 7) {
                                ele.tv.setText(osdelem.Str);
                            }
                        }

                        // Each OK sends the full configuration immediately instead of waiting for
                        // the save button.
                        Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());

                        lDialog.dismiss();
                    }
                });

                ((Button) lDialog.findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });

                lDialog.show();
            }
        });

    }

    /**
     * The channel combo is given a single entry, 0, which updateOsdSettingFromUI parses back into
     * Vich.
     */
    private void findView() {
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        setting_osd_default = (Button) findViewById(R.id.setting_osd_default);

        osd_setting_frame = (AbsoluteLayout) findViewById(R.id.osd_setting_frame);
        setting_osd_channel_cbb = (ComboBox) findViewById(R.id.setting_osd_channel_cbb);
        mOSDSensorChannel[0] = "0";
        setting_osd_channel_cbb.setData(mOSDSensorChannel);

        show_osd_cb = (CheckBox) findViewById(R.id.show_osd_cb);

        add_osd_btn = (ImageButton) findViewById(R.id.add_osd_btn);

        osd_listview = (ListView) findViewById(R.id.osd_listview);
    }

    /**
     * Drag state: the label being moved, plus fields that echo its device coordinates while it
     * moves, updated only when non-null.
     */
    TextView mCurMoveName;
    EditText mCurMovePosX;
    EditText mCurMovePosY;

    /**
     * Performs the drag. onTouch returns false, so touches that no view consumes reach here, with
     * mCurMoveName already set to the touched label.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch first closes the popup if it is open.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                mLastX = event.getX();
                mLastY = event.getY();
                mDeltaX = 0;
                mDeltaY = 0;

                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "ACTION_MOVE");

                // The delta is measured from the previous event, so each MOVE shifts the label by
                // the finger's step since the last one.
                mDeltaX = event.getX() - mLastX;
                mDeltaY = event.getY() - mLastY;

                mLastX = event.getX();
                mLastY = event.getY();

                break;
            // Clearing the label on UP, before the block below, means the release itself moves
            // nothing and later touches move nothing until a label is touched again.
            case MotionEvent.ACTION_UP:
                mCurMoveName = null;
                break;
        }

        // On DOWN the deltas are zero, so this only re-clamps the label where it already is.
        if (mCurMoveName != null) {
            Log.d(TAG, "set mCurMoveName");

            int curH = mCurMoveName.getBottom() - mCurMoveName.getTop();
            int curW = mCurMoveName.getRight() - mCurMoveName.getLeft();

            int curTop = mCurMoveName.getTop() + (int) mDeltaY;
            int curBottom = mCurMoveName.getBottom() + (int) mDeltaY;

            int curLeft = mCurMoveName.getLeft() + (int) mDeltaX;
            int curRight = mCurMoveName.getRight() + (int) mDeltaX;

            int realTop = 0;
            int realBottom = 0;
            int realRight = 0;
            int realLeft = 0;

            realTop = curTop;
            realBottom = curBottom;

            // keep the element inside the frame
            if (curTop < 0) {
                realTop = 0;
                realBottom = realTop + curH;
            }

            // Bounds are the frame's own height and width; an out-of-range label is shifted back
            // inside with its size kept.
            if (curBottom > osd_setting_frame.getBottom() - osd_setting_frame.getTop()) {
                realBottom = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                realTop = realBottom - curH;
            }

            realLeft = curLeft;
            realRight = curRight;

            if (curLeft < 0) {
                realLeft = 0;
                realRight = realLeft + curW;
            }

            // E.g. in a 720-wide frame a 100-wide label whose right edge would reach 750 gets
            // right 720 and left 620.
            if (curRight > osd_setting_frame.getRight() - osd_setting_frame.getLeft()) {
                realRight = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                realLeft = realRight - curW;
            }

            // Width and height are pinned to the label's current size, which replaces WRAP_CONTENT
            // after the first drag.
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mCurMoveName.getLayoutParams();
            lp.x = realLeft;
            lp.y = realTop;
            lp.height = realBottom - realTop;
            lp.width = realRight - realLeft;
            mCurMoveName.setLayoutParams(lp);

            // Inverse scaling to device coordinates using the frame's live size, e.g. left 360 in
            // a 720-wide frame gives 360*704/720 = 352.
            int CalTargetx = (realLeft) * mTargetImgWidth / (osd_setting_frame.getRight() - osd_setting_frame.getLeft());
            int CalTargety = (realTop) * mTargetImgHeight / (osd_setting_frame.getBottom() - osd_setting_frame.getTop());

            if (mCurMovePosX != null) {
                mCurMovePosX.setText(CalTargetx + "");
            }
            if (mCurMovePosY != null) {
                mCurMovePosY.setText(CalTargety + "");
            }

            // This object is the same one held in mIPCNetOsdCfg_st.OsdCfg, so the new position
            // goes out with the next IPCNetSetOSD.
            if (mIPCNetOsdElementCfg != null) {
                mIPCNetOsdElementCfg.X = CalTargetx;
                mIPCNetOsdElementCfg.Y = CalTargety;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sums every row's measured height plus the dividers between rows and fixes the list to that
     * height, e.g. three 60-pixel rows with 2-pixel dividers give 3*60 + 2*2 = 184. Call it after
     * the adapter's data changes.
     */
    private void RecalculateOSDListHeight() {
        int mTotalH = 0;
        int mTotalCnt = mOsdListAdapter.getCount();
        for (int i = 0; i < mTotalCnt; i++) {
            View view = mOsdListAdapter.getView(i, null, osd_listview);
            view.measure(0, 0);
            mTotalH += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lParam = osd_listview.getLayoutParams();
        // With no rows, Math.max keeps the divider count at zero instead of -1, so the height
        // becomes 0.
        lParam.height = mTotalH + (osd_listview.getDividerHeight() * Math.max(0, mOsdListAdapter.getCount() - 1));
        osd_listview.setLayoutParams(lParam);
    }

    /**
     * Next view id for a frame label; ids count up from 0 so onTouch can map a touched view back
     * to its element.
     */
    private int baseid = 0;

    /**
     * Pairs a frame label with the configuration element it shows and moves.
     */
    class OsdElementInfo {
        public TextView tv;
        public IPCNetOsdElementCfg_st osdelem;
    }

    //display on GUI
    private void AddOsdElementOnUI(IPCNetOsdElementCfg_st osdelem) {
        // Labels show the readable type name, except type 7, which shows its own string; that case
        // falls through into an empty default.
        String mStr = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
        switch (osdelem.Type) {
            case 7:
                mStr = osdelem.Str;
            default:
        }

        TextView textView = new TextView(SettingOSDActivity.this);
        // Same device-to-frame scaling as the edit dialog; with 352, 288 and a 720x500 frame the
        // label lands at 360, 250.
        int curx = (osdelem.X) * frameW / mTargetImgWidth;
        int cury = (osdelem.Y) * frameH / mTargetImgHeight;
        textView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, curx, cury));
        textView.setBackgroundResource(R.drawable.btn_blue_normal);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setText(mStr);
        textView.setId(baseid++);
        osd_setting_frame.addView(textView);

        OsdElementInfo ele = new OsdElementInfo();
        ele.tv = textView;
        ele.osdelem = osdelem;
        mOsdElementInfoList.add(ele);

        // Touches on the label select it for dragging through onTouch.
        textView.setOnTouchListener(this);
    }


    /**
     * Copies the frame's laid-out size and the screen-wide settings into the configuration just
     * before a save; SetDefault is cleared so a plain save does not ask for defaults.
     */
    private void updateOsdSettingFromUI() {
        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();

        mIPCNetOsdCfg_st.Enable = show_osd_cb.isChecked();
        mIPCNetOsdCfg_st.SetDefault = false;
        mIPCNetOsdCfg_st.Vich = Integer.parseInt(setting_osd_channel_cbb.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_ok:

                progressDialog.setMessage(getString(R.string.setting_osd));
                progressDialog.show();
                // Removing the pending runnable first leaves a single 5 s timer, counted from this
                // press.
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 5000);
                updateOsdSettingFromUI();
                Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                break;

            case R.id.setting_osd_default:
                progressDialog.setMessage(getString(R.string.setting_osd));
                progressDialog.show();
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 5000);
                // Asks the device for its defaults with the current configuration; the flag is
                // cleared again when the save reply arrives.
                mIPCNetOsdCfg_st.SetDefault = true;
                Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                break;

            case R.id.add_osd_btn:
                final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lDialog.setContentView(R.layout.r_add_osd_dialog_layout);
                final ComboBox setting_osd_type_cbb = (ComboBox) lDialog.findViewById(R.id.setting_osd_type_cbb);

                // Combo positions equal type codes, because OsdTypeList is indexed by type.
                setting_osd_type_cbb.setData(OsdTypeList);

                setting_osd_type_cbb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        // The content field is shown only for the text-bearing types 3 and 7.
                        if (pos == 3 || pos == 7) {
                            lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.VISIBLE);
                        } else {
                            lDialog.findViewById(R.id.osd_content_lay).setVisibility(View.GONE);
                        }
                    }
                });

                final CheckBox show_osd_cb = (CheckBox) lDialog.findViewById(R.id.show_osd_cb);
                // New elements default to enabled at 352, 288, the centre of the 704x576 device
                // space.
                show_osd_cb.setChecked(true);
                ((EditText) lDialog.findViewById(R.id.x_et)).setText("352");
                ((EditText) lDialog.findViewById(R.id.y_et)).setText("288");

                ((Button) lDialog.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int pos = setting_osd_type_cbb.getCurPos();
                        int cnt = 0;
                        // Only one element per type is allowed, except type 7, whose existing
                        // count is checked against UserDefMaxNum below; e.g. with UserDefMaxNum 2
                        // and two type 7 elements, a third is refused.
                        for (IPCNetOsdElementCfg_st tmp : mIPCNetOsdCfg_st.OsdCfg) {
                            if (pos == 7) {
                                if (tmp.Type == 7) {
                                    cnt++;
                                }
                            } else {
                                if (tmp.Type == pos) {
                                    String osdMsg = get_readable_osd_type_string(SettingOSDActivity.this, pos)
                                            + getResources().getText(R.string.setting_osd_existed).toString();
                                    MessageDialog.showCustomMessageOKNoTitle(SettingOSDActivity.this, osdMsg);
                                    return;
                                }
                            }
                        }

                        if (pos == 7) {
                            if (mIPCNetOsdCfg_st.UserDefMaxNum <= cnt) {
                                String usrStrMsg = getResources().getText(R.string.setting_osd_usr_str_max_num).toString()
                                        + mIPCNetOsdCfg_st.UserDefMaxNum;
                                MessageDialog.showCustomMessageOKNoTitle(SettingOSDActivity.this, usrStrMsg);
                                return;
                            }
                        }

                        IPCNetOsdElementCfg_st mIPCNetOsdElementCfg = mJSONStructProtocal.new IPCNetOsdElementCfg_st();
                        mIPCNetOsdElementCfg.Type = setting_osd_type_cbb.getCurPos();
                        mIPCNetOsdElementCfg.DisplayMode = 0;
                        mIPCNetOsdElementCfg.Enable = show_osd_cb.isChecked();
                        mIPCNetOsdElementCfg.Id = -1;
                        // Text-bearing types need a non-empty string; on refusal the dialog stays
                        // open.
                        if (mIPCNetOsdElementCfg.Type == 3 || mIPCNetOsdElementCfg.Type == 7) {
                            mIPCNetOsdElementCfg.Str = ((EditText) lDialog.findViewById(R.id.osd_content_et)).getText().toString();
                            if (mIPCNetOsdElementCfg.Str.length() <= 0) {
                                String osdStrMsg = getResources().getText(R.string.setting_osd_content_too_short).toString();
                                MessageDialog.showCustomMessageOKNoTitle(SettingOSDActivity.this, osdStrMsg);
                                return;
                            }
                        }

                        String x_txt = ((EditText) lDialog.findViewById(R.id.x_et)).getText().toString();
                        // Blank coordinates fall back to the centre values.
                        if (x_txt.length() > 0) {
                            mIPCNetOsdElementCfg.X = Integer.parseInt(x_txt);
                        } else {
                            mIPCNetOsdElementCfg.X = 352;
                        }

                        String y_txt = ((EditText) lDialog.findViewById(R.id.y_et)).getText().toString();
                        if (y_txt.length() > 0) {
                            mIPCNetOsdElementCfg.Y = Integer.parseInt(y_txt);
                        } else {
                            mIPCNetOsdElementCfg.Y = 288;
                        }

                        // Appending to OsdCfg, then AddOsdElementOnUI, which appends to
                        // mOsdElementInfoList, then osd_list keeps the three lists index-aligned.
                        mIPCNetOsdCfg_st.OsdCfg.add(mIPCNetOsdElementCfg);

                        AddOsdElementOnUI(mIPCNetOsdElementCfg);

                        String mStr_display = get_readable_osd_type_string(SettingOSDActivity.this, mIPCNetOsdElementCfg.Type);

                        osd_list.add(mStr_display);
                        RecalculateOSDListHeight();
                        mOsdListAdapter.notifyDataSetChanged();

                        lDialog.dismiss();

                        // The new element is sent to the device at once within the full
                        // configuration.
                        Cmds.IPCNetSetOSD(mServiceStub, strDID, mIPCNetOsdCfg_st.toJSONString());
                    }
                });

                ((Button) lDialog.findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });

                lDialog.show();

                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the snapshot callback and the stub so the service stops calling into this
        // finished screen.
        mBridgeService.setSnapshotCallback(null);
        mBridgeService.unbindSetNull(mServiceStub);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int msgid) {
        Toast.makeText(this, this.getResources().getString(msgid), Toast.LENGTH_LONG).show();
    }

    private List<OsdElementInfo> mOsdElementInfoList = new ArrayList<OsdElementInfo>();

    /**
     * Receives the code and JSON forwarded by mServiceStub; if the JSON cannot be parsed, the
     * message is dropped.
     */
    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            int msgParam = msg.what;
            String json = bundle.getString("json");
            JSONObject jsonOBJ = null;
            try {
                jsonOBJ = new JSONObject(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonOBJ == null)
                return;

            switch (msgParam) {
                // OSD configuration result
                case 1506:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (mIPCNetOsdCfg_st.parseJSON(jsonOBJ)) {
                        Log.d(TAG, "IPCNetOsdCfg_st parse ok! ");

                        // Frame size is refreshed from the frame's current bounds before any label
                        // is placed.
                        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                        // Each option is stored at its own type code, so the array is sized to the
                        // highest code reported.
                        int maxT = -1;
                        for (String opt : mIPCNetOsdCfg_st.OsdOption) {
                            maxT = Math.max(maxT, get_osd_string_type(opt));
                        }
                        // With no options maxT stays -1 and the array is empty; codes without an
                        // option leave null gaps, e.g. codes 0, 2 and 7 give length 8, and
                        // negative codes are skipped.
                        OsdTypeList = new String[maxT + 1];
                        for (String opt : mIPCNetOsdCfg_st.OsdOption) {
                            int optT = get_osd_string_type(opt);
                            if (optT >= 0) {
                                OsdTypeList[optT] = get_readable_osd_type_string(SettingOSDActivity.this, optT);
                            }
                        }

                        show_osd_cb.setChecked(mIPCNetOsdCfg_st.Enable);

                        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                        // Rows and label records are rebuilt from OsdCfg in its order, so row i,
                        // label i and element i stay aligned.
                        osd_list.clear();
                        mOsdElementInfoList.clear();
                        for (IPCNetOsdElementCfg_st osdelem : mIPCNetOsdCfg_st.OsdCfg) {
                            String mStr = get_readable_osd_type_string(SettingOSDActivity.this, osdelem.Type);
                            Log.e(TAG, "type:" + mStr);
                            switch (osdelem.Type) {
                                case 7:
                                case 3:
                                    osd_list.add(mStr + "(" + osdelem.Str + ")");
                                    break;
                                default:
                                    osd_list.add(mStr);
                            }
                            //display on GUI
                            AddOsdElementOnUI(osdelem);
                        }
                        mOsdListAdapter.notifyDataSetChanged();
                        RecalculateOSDListHeight();

                    }
                    break;

                // OSD save result
                case 1504:

                    // Clears the default request whatever the result, so a later save does not
                    // repeat it.
                    mIPCNetOsdCfg_st.SetDefault = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        int ret = jsonOBJ.getInt("ret");
                        // Codes 100 and 0 both count as success and close the screen; any other
                        // code keeps it open for another try, and a missing ret only logs.
                        if (ret == 100 || ret == 0) {
                            showToast(R.string.setting_osd_success);
                            finish();
                        } else {
                            showToast(R.string.setting_osd_failed);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Converts scale-independent pixels to pixels, rounding by adding 0.5 before truncation: 14.3
     * sp at scaledDensity 2.0 gives 28.6 + 0.5 = 29.1, so 29.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources()
                .getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Last pointer position and the step since it, written on DOWN and MOVE and read by the drag
     * block.
     */
    private float mLastX;
    private float mLastY;
    private float mDeltaX;
    private float mDeltaY;

    /**
     * Channel combo entries; findView fills in the single value 0.
     */
    private String[] mOSDSensorChannel = new String[1];

    /**
     * Marks the touched label and its element for onTouchEvent; returning false leaves the event
     * unconsumed. Matching is by view id, so each label's id must be unique.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.osd_setting_frame) {
            Log.d(TAG, "X:" + event.getX() + " Y:" + event.getY());
        }

        Log.d(TAG, "id:" + v.getId());
        for (OsdElementInfo mOsdElement : mOsdElementInfoList) {
            if (mOsdElement.tv.getId() == v.getId()) {
                mCurMoveName = mOsdElement.tv;
                mIPCNetOsdElementCfg = mOsdElement.osdelem;
            }
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP: {
                mCurMoveName = null;
                break;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Returns false, leaving group clicks to the list's default handling.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    /**
     * Configuration element of the label last touched; dragging writes its X and Y.
     */
    IPCNetOsdElementCfg_st mIPCNetOsdElementCfg = null;

    /**
     * Newest snapshot bytes and length, written by OnSnapshot and read when SHOW_SNAPSHOT is
     * handled.
     */
    private byte[] mSnapshotJPG;
    private int mSnapshotJPGLen;

    /**
     * Keeps only the newest image and posts SHOW_SNAPSHOT so decoding and the background change
     * run on mHandler's thread. A device id mismatch is logged but the image is still shown, and
     * channel is not checked.
     */
    @Override
    public void OnSnapshot(String uuid, int channel, byte[] jpg, int jpglen) {
        if (uuid != null && jpg != null) {

            if (!uuid.contentEquals(strDID)) {
                Log.w(TAG, "OnSnapshot:did != uuid in local");
            }

            mSnapshotJPG = jpg;
            mSnapshotJPGLen = jpglen;

            Log.d(TAG, "OnSnapshot!");
            mHandler.sendEmptyMessage(SHOW_SNAPSHOT);

        }
    }
}
