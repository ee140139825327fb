/*
 * Lets the user view and edit a camera's Wi-Fi access-point settings (SSID, password, hidden-SSID
 * flag) over the peer-to-peer command channel. onCreate reads the camera DID from the intent,
 * registers mServiceStub with the BridgeService and sends the get request. Replies reach
 * onMessageRecieve, which packs the JSON text into a Message for P2PMsgHandler, so parsing and
 * view updates happen on the handler's thread. Type 1027 fills the shared mIPCNetWiFiAPInfo_t and
 * refreshes the views. The OK button sends that struct back, and the 1029 reply closes the screen.
 * onDestroy unregisters the stub.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingWifiAPActivity extends Activity  implements View.OnClickListener{
    /**
     * Read from the static BridgeService.mSelf when the activity object is built; if it is null at
     * that moment, the setServiceStub call in onCreate throws a NullPointerException.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;

    private static final String TAG = "SettingWifiActivity";
    private static final int INITTIMEOUT = 8000;
    private EditText ap_ssid_et,pwd_et;
    /**
     * 设置扫描wifi对话框
     */
    private ProgressDialog scanDialog;
    /**
     * 保存设置按钮
     */
    private Button btnOk;
    /**
     * 返回按钮
     */
    private ImageButton btnCancel;

    private int result;
    private boolean changeWifiFlag = false;
    private boolean successFlag = false;
    /**
     * Message codes for mHandler; END and WIFIPARAMS share the value 1.
     */
    private final int END = 1;
    private final int WIFIPARAMS = 1;
    /**
     * 扫描wifi控制标志
     */
    private final int SCANPARAMS = 2;
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private final int SCANWIFILIST = 5;

    /**
     * Callback the bridge uses for device replies: each reply becomes a Message whose what is the
     * protocol message type and whose bundle holds the raw JSON under "json", which P2PMsgHandler
     * reads back.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgType, String param) {
            Log.d(TAG, "msg:" + msgType);
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgType;
            bd.putString("json", param);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    private String strDID;
    private int CAMERAPARAM = -1;
    private String cameraName;

    private TextView tvCameraName;
    boolean isConnectWifi = false;
    /**
     * Encryption codes that match positions in mEncryptList: NO=0 is "WEP-NONE", WEP=1 is "WEP",
     * up to WPA2_PSK_TKIP=5, which is "WPA2-TKIP".
     */
    private final int NO = 0;
    private final int WEP = 1;
    private final int WPA_PSK_AES = 2;
    private final int WPA_PSK_TKIP = 3;
    private final int WPA2_PSK_AES = 4;
    private final int WPA2_PSK_TKIP = 5;
    private boolean isTimerOver = false;
    private String[] mEncryptList = {
            "WEP-NONE", "WEP", "WPA-AES", "WPA-TKIP",
            "WPA2-AES", "WPA2-TKIP"
    };

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Inner-class instance, so it needs the outer mJSONStructProtocal. This single object is
     * filled by the 1027 reply, read by updateUI and get_AP_ssid, edited by onClick and serialized
     * for the set request.
     */
    private JSONStructProtocal.IPCNetWiFiAPInfo_t mIPCNetWiFiAPInfo_t = mJSONStructProtocal.new IPCNetWiFiAPInfo_t();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because strDID is used by the get request further down.
        getDataFromOther();
        // 取消顶部栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        // With a translucent status bar, the layout draws beneath it. The view added below, one
        // status-bar height tall, paints that strip in the top-bar colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup)window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusBarView);

        setContentView(R.layout.settingwifi_ap);
        progressDialog  = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
        progressDialog.setMessage(getString(R.string.wifi_getparams));
        findView();
        setListener();

        // Registered before the request is sent, so the 1027 reply has a receiver.
        mBridgeService.setServiceStub(mServiceStub);
        Log.d(TAG, "onServiceConnected Cmds.getWifiConfig");
        Cmds.IPCNetGetWiFiAPInfo(mServiceStub, strDID);
        Message msg = new Message();
        msg.what = SCANWIFILIST;
        mHandler.sendMessageDelayed(msg, 500);
    }
    /**
     * Looks up the platform dimension "status_bar_height". If the id is not found it is 0, and
     * getDimensionPixelOffset throws Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
        Log.e(TAG, resourceId + " -> "+resources.getDimensionPixelOffset(resourceId) );
        return resources.getDimensionPixelOffset(resourceId);
    }

    @Override
    protected void onPause() {
        // Called while pausing so the exit uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
        super.onPause();
    }

    /**
     * Reads the extras "cameraid" and "camera_name". If "cameraid" is absent, strDID stays null
     * and get_AP_ssid fails on strDID.length().
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        // activity跳转参数
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    /**
     * All clicks go to onClick, which branches on the view id.
     */
    private void setListener(){
        btnOk.setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.show_pwd_btn).setOnClickListener(this);
        findViewById(R.id.hide_ap_btn).setOnClickListener(this);

    }


    private void findView() {
        btnOk = (Button) findViewById(R.id.wifi_ok);
        btnCancel = (ImageButton) findViewById(R.id.wifi_back);
        ap_ssid_et = (EditText) findViewById(R.id.ap_ssid_et);
        pwd_et = (EditText) findViewById(R.id.pwd_et);
    }

    private PopupWindow popupWindow;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that the views do not consume closes the popup if it is open, then follows
        // normal handling.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Handles the local dialog and result messages. OVER closes the screen only when result is 1;
     * when result is 0 it shows the failure toast and stays open.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCANPARAMS:
                    if (scanDialog != null && scanDialog.isShowing())
                        scanDialog.cancel();
                    break;
                case OVER:
                    successFlag = true;
                    if (result == 1) {
                        Log.d("tag", "over");
                        showToast(R.string.wifi_set_success);
                        finish();
                    } else if (result == 0) {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                case TIMEOUT:
                    isTimerOver = true;
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                    }

                    break;
                default:
                    break;
            }
        }
    };



    /**
     * Gives the SSID to display. When UseCustom is false it returns Ssid unchanged; otherwise it
     * builds Prefix + Dot + a slice of the DID.
     */
    String get_AP_ssid(){

        if(mIPCNetWiFiAPInfo_t.UseCustom == true){
            // Suffix length is capped at 16. Then the start position is clamped to the DID length
            // and the length is cut to fit. Example: DID length 8, position 6, length 4 leaves a
            // length of 2. The clamp is written back into the shared struct.
            int SufixLen = (mIPCNetWiFiAPInfo_t.SufixLen > 16) ? 16 : mIPCNetWiFiAPInfo_t.SufixLen;
            if(mIPCNetWiFiAPInfo_t.SufixUuidPos > strDID.length()){
                mIPCNetWiFiAPInfo_t.SufixUuidPos = strDID.length();
            }
            if (mIPCNetWiFiAPInfo_t.SufixUuidPos + SufixLen > strDID.length())
                SufixLen = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos;
            String SufixUuidstr = "";
            // SufixMode counts the position from the end of the DID. Example, DID "ABCD1234",
            // position 1, length 4: startPos = 8-1-4 = 3, so the suffix is "D123". With SufixMode
            // false it is substring(1,5) = "BCD1". With Prefix "CAM" and Dot "_" the result is
            // "CAM_D123".
            if (mIPCNetWiFiAPInfo_t.SufixMode == true){
                Log.d(TAG, "SufixMode:" + mIPCNetWiFiAPInfo_t.SufixMode);
                // A length of zero or below leaves the suffix empty, so the SSID is just Prefix +
                // Dot.
                if (SufixLen > 0) {
                    int startPos = strDID.length() - mIPCNetWiFiAPInfo_t.SufixUuidPos - SufixLen;
                    SufixUuidstr = strDID.substring(startPos, startPos + SufixLen);
                }

            }
            else{
                Log.d(TAG, "SufixMode:" + mIPCNetWiFiAPInfo_t.SufixMode);
                if (SufixLen > 0) {
                    SufixUuidstr = strDID.substring(mIPCNetWiFiAPInfo_t.SufixUuidPos,
                            mIPCNetWiFiAPInfo_t.SufixUuidPos + SufixLen);
                }
            }

            String Dot = mIPCNetWiFiAPInfo_t.Dot;

            String finalssid = String.format("%s%s%s", mIPCNetWiFiAPInfo_t.Prefix, Dot, SufixUuidstr);
            return finalssid;
        }
        else{
            return mIPCNetWiFiAPInfo_t.Ssid;
        }
    }

    /**
     * Copies the parsed struct into the views. Each setSelection puts the cursor after the
     * inserted text.
     */
    private void updateUI(){

        if(mIPCNetWiFiAPInfo_t.HideSSID == true)
            findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_enable);
        else
            findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_disable);

        pwd_et.setText(mIPCNetWiFiAPInfo_t.Pwd);
        pwd_et.setSelection(pwd_et.getText().length());

        String ssid = get_AP_ssid();
        ap_ssid_et.setText(ssid);
        ap_ssid_et.setSelection(ap_ssid_et.getText().length());
    }

    /**
     * Runs device replies on this handler's thread. Text that is not valid JSON is dropped
     * silently, and message types other than 1027 and 1029 are ignored.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgType = msg.what;
            String strJson = bd.getString("json");

            JSONObject json = null;
            try {
                json = new JSONObject(strJson);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            if(json == null)
                return;

            switch(msgType)
            {
                case 1029: // IPCNET_SET_WIFI_AP_INFO_RESP
                {
                    // -0xff stays if "ret" is missing. The code is only logged: the dialog closes
                    // and the activity finishes whatever the device answered.
                    int ret = -0xff;
                    try {
                        ret = json.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "IPCNET_SET_WIFI_AP_INFO_RESP:" + ret);
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    finish();
                }
                break;
                case 1027: // IPCNET_GET_WIFI_AP_INFO_RESP
                {
                    // Views are refreshed only when parseJSON returns true; otherwise the fields
                    // keep their current text.
                    if(mIPCNetWiFiAPInfo_t.parseJSON(json)){
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        updateUI();
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The default Activity handling already finishes the activity; the branch below then
        // closes the scan dialog or calls finish again.
        super.onBackPressed();

        if (null != scanDialog && scanDialog.isShowing()) {
            scanDialog.dismiss();
        } else {
            Log.e(TAG, "scanDialog is null");
            finish();
        }
    }

    private ProgressDialog progressDialog;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Closes the loading dialog only if no success was recorded in successFlag.
            if (successFlag == false) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
            case R.id.wifi_back:
                Log.e(TAG, "wifi_back");
                finish();

                break;
            case R.id.ok_btn:
                // DHCP is forced on and UseCustom off, so the edited Ssid is sent literally
                // instead of being rebuilt from Prefix and the DID as in get_AP_ssid. The device
                // answers with type 1029.
                mIPCNetWiFiAPInfo_t.DHCP = true;
                mIPCNetWiFiAPInfo_t.Pwd = pwd_et.getText().toString();
                mIPCNetWiFiAPInfo_t.Ssid = ap_ssid_et.getText().toString();
                mIPCNetWiFiAPInfo_t.UseCustom = false;
                Cmds.IPCNetSetWiFiAPInfo(mServiceStub, strDID, mIPCNetWiFiAPInfo_t.toJSONString());
                break;
            case R.id.hide_ap_btn:
                // Changes only the local struct and the button image; the device sees the new
                // value only when OK sends the struct.
                mIPCNetWiFiAPInfo_t.HideSSID = !mIPCNetWiFiAPInfo_t.HideSSID;
                if(mIPCNetWiFiAPInfo_t.HideSSID == true)
                    findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_enable);
                else
                    findViewById(R.id.hide_ap_btn).setBackgroundResource(R.drawable.btn_disable);
                break;
            case R.id.show_pwd_btn:
                mPasswordVisible = !mPasswordVisible;
                if (mPasswordVisible) {
                    findViewById(R.id.show_pwd_btn).setBackgroundResource(R.mipmap.pwd_visible);
                    // Changing the input type moves the cursor to the start, so the selection is
                    // reset to the end.
                    pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwd_et.setSelection(pwd_et.getText().length());
                } else {
                    findViewById(R.id.show_pwd_btn).setBackgroundResource(R.mipmap.pwd_invisible);
                    pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwd_et.setSelection(pwd_et.getText().length());
                    // The password variation switches the field to a monospace font; this brings
                    // back the default font.
                    pwd_et.setTypeface(Typeface.DEFAULT);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Starts false, matching the hidden-password input type.
     */
    private boolean mPasswordVisible = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult ----------requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    private Runnable settingRunnable = new Runnable() {

        @Override
        public void run() {
            // Shows the failure toast unless successFlag records a success.
            if (successFlag == false) {
                showToast(R.string.wifi_set_failed);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending TIMEOUT message so it cannot run after destruction. The stub is then
        // unregistered so replies no longer reach this activity.
        mHandler.removeMessages(TIMEOUT);
        mBridgeService.removeServiceStub(mServiceStub);
        mBridgeService.unbindSetNull(TAG);
    }

    /**
     * Shows literal text as a short toast. The overload below loads a string resource and shows it
     * as a long toast.
     */
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resTextId) {
        Resources mResource = this.getResources();
        String text = mResource.getString(resTextId);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
