/*
 * Lets the user view and change a camera's Wi-Fi settings over a peer-to-peer link, with the
 * device chosen by the "cameraid" extra. On creation it registers a ServiceStub with the shared
 * BridgeService. It then asks the camera for its current Wi-Fi config and, 500 ms later, for a
 * scan of nearby networks. Each reply comes back through the stub, is re-posted to P2PMsgHandler
 * and parsed into mIPCNetWirelessConfig_st or mIPCNetWifiAplist, and scan rows are split between
 * an unsaved list and a saved-or-connected list. Clicking a row opens one of three dialogs, and
 * each way of changing the network ends in setWifi, which fills the shared config struct, sends it
 * to the camera, stores the password locally and closes the activity.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import object.p2pipcam.adapter.WifiScanListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetWifiApItem;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetWifiAplist;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetWirelessConfig_st;
import object.p2pipcam.bean.WifiBean;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description WIFI setting
 */
public class SettingWifiActivity extends Activity implements OnClickListener,
        OnItemClickListener {
    private String TAG = "SettingWifiActivity";
    private ImageButton btnCancel;
    private Button btnOk;
    private CheckBox cbxShowPwd;
    private ListView mListView;
    private ListView mSavedListView;
    private WifiScanListAdapter mAdapter;
    private WifiScanListAdapter mSavedAdapter;
    private ProgressDialog progressDialog;
    private ProgressDialog scanDialog;
    private WifiBean wifiBean;
    private String strDID;
    CheckBox wifi_enable;
    private String cameraName;
    /**
     * Set to true in onItemClick once the user picks a row from either list.
     */
    private boolean changeWifiFlag = false;
    /**
     * END and WIFIPARAMS share the value 1, and mHandler has cases only for SCANPARAMS (2), OVER
     * (3), TIMEOUT (4) and SCANWIFILIST (5), so a message with what 1 falls to its default branch.
     */
    private final int END = 1;// 最终结果
    private final int WIFIPARAMS = 1;// 获取wifi参数
    private final int SCANPARAMS = 2;// 获取搜索到的wifi信息
    private final int OVER = 3;// 消息处理结束成功
    private final int TIMEOUT = 4;// 超时
    private final int SCANWIFILIST = 5;// 搜索wifi列表
    private int CAMERAPARAM = -1;// 获遭到的参数
    /**
     * Outcome code read by the OVER case: 1 shows the success toast and closes, 0 shows the
     * failure toast, and any other value shows nothing; as an int field it starts at 0.
     */
    private int result;
    private TextView tvCameraName;
    private PopupWindow popupWindow;
    /**
     * Set to true by setWifi; when the camera's 1049 reply arrives with this set, P2PMsgHandler
     * finishes the activity.
     */
    boolean isConnectWifi = false;
    /**
     * Indices into mEncryptList used by getEncryptoType; for example, WPA2_PSK_TKIP is 5 and
     * selects "WPA2-TKIP".
     */
    private final int NO = 0;
    private final int WEP = 1;
    private final int WPA_PSK_AES = 2;
    private final int WPA_PSK_TKIP = 3;
    private final int WPA2_PSK_AES = 4;
    private final int WPA2_PSK_TKIP = 5;
    /**
     * Set to true only by the OVER case of mHandler; both Runnables check it before acting.
     */
    private boolean successFlag = false;// 设置wifi是否成功,

    private boolean isTimerOver = false;
    /**
     * Filled from the camera's config reply (1051) and overwritten when the user connects from a
     * dialog. The scan parser uses it to mark the matching row as connected, and onItemClick uses
     * it to open the read-only info dialog.
     */
    private String mConnectedWifiSSID = null;

    private boolean isOpenWifi = false;

    /**
     * The order must match the index constants above. The same array feeds the encryption
     * ComboBox, where position 0 ("WEP-NONE") hides the password field.
     */
    private String[] mEncryptList = {
        "WEP-NONE",
        "WEP",
        "WPA-AES",
        "WPA-TKIP",
        "WPA2-AES",
        "WPA2-TKIP"
    };

    // Request and response 请求和返回
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * One config struct shared by the whole activity: the 1051 reply parses into it and setWifi
     * edits and sends it. Any field setWifi does not overwrite therefore keeps the value from the
     * camera's last config reply.
     */
    private IPCNetWirelessConfig_st mIPCNetWirelessConfig_st = mJSONStructProtocal.new IPCNetWirelessConfig_st();
    /**
     * Refilled by each scan reply (1053) before its items are copied into the adapters.
     */
    private IPCNetWifiAplist mIPCNetWifiAplist = mJSONStructProtocal.new IPCNetWifiAplist();


    /**
     * Static service instance read when the activity object is constructed; onCreate registers
     * mServiceStub on it and onDestroy removes it.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ServiceStub mServiceStub = new ServiceStub() {

        @Override
        public void onMessageRecieve(String did, int messageID, String json) {
            Log.d(TAG, "msg:" + messageID);
            Bundle b = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = messageID;
            b.putString("json", json);
            msg.setData(b);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    /**
     * Shows the connected network's details from wifiBean. Encryption comes from the clicked row,
     * while IP, netmask, gateway and DHCP come from the 1051 config reply; both buttons only
     * dismiss the dialog.
     */
    private void showConnectedWifiInfoDialog(String title) {
        final Dialog lDialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.r_conneced_wifi_info_dialog_layout);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        ((TextView) lDialog.findViewById(R.id.wifi_edit_encrypt))
                .setText(wifiBean.getAuthtype());

        ((TextView) lDialog.findViewById(R.id.ip_addr_et)).setText(wifiBean
                .getIP());

        ((TextView) lDialog.findViewById(R.id.dhcp_cb))
                .setVisibility(wifiBean.isDHCPEnable() ? View.VISIBLE : View.GONE);

        ((TextView) lDialog.findViewById(R.id.netmask_et)).setText(wifiBean
                .getNetmask());

        ((TextView) lDialog.findViewById(R.id.gateway_et)).setText(wifiBean
                .getGateway());

        ((TextView) lDialog.findViewById(R.id.dns1_et)).setText(wifiBean
                .getDNS1());

        ((TextView) lDialog.findViewById(R.id.dns2_et)).setText(wifiBean
                .getDNS2());

        ((Button) lDialog.findViewById(R.id.wifi_cancel_btn))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
        ((Button) lDialog.findViewById(R.id.wifi_connect_btn))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
        lDialog.show();
    }

    /**
     * Builds the connect dialog. With isAddwifi true it shows the SSID and encryption fields so
     * the user types a network; otherwise the title is the clicked SSID and only the password row
     * is shown. The connect button gathers the fields and calls setWifi with ctrl -1.
     */
    public void showWifiSettingDialog(String title, final boolean isAddwifi) {
        final Dialog lDialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.r_wifi_setting_dialog_layout);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        Window window = lDialog.getWindow();
        // A translucent status bar lets the dialog content draw under it, so a view of status-bar
        // height in the header colour is added to the decor view to fill that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup parent = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        parent.addView(statusBarView);
        ComboBox encryptCbx = (ComboBox) lDialog
                .findViewById(R.id.wifi_edit_encrypt);
        encryptCbx.setData(mEncryptList);
        encryptCbx
                .setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
                    @Override
                    public void onItemClick(int I) {
                        // Position 0 is "WEP-NONE", an open network, so the password row is
                        // hidden; every other encryption shows it.
                        if (I == 0) {
                            lDialog.findViewById(R.id.wifi_pwd_layout)
                                    .setVisibility(View.GONE);
                        } else {
                            lDialog.findViewById(R.id.wifi_pwd_layout)
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Starts on "WEP-NONE".
        encryptCbx.setCurPos(0);
        if (isAddwifi) {
            lDialog.findViewById(R.id.encrypt_layout).setVisibility(
                    View.VISIBLE);
            lDialog.findViewById(R.id.ssid_layout).setVisibility(
                    View.VISIBLE);
        } else {
            lDialog.findViewById(R.id.wifi_pwd_layout)
                    .setVisibility(View.VISIBLE);
        }

        CheckBox dhcpCb = (CheckBox) lDialog.findViewById(R.id.dhcp_cb);

        final EditText pwdet = (EditText) lDialog
                .findViewById(R.id.wifi_edit_pwd);
        // Pre-fills any password stored earlier for this SSID by setWifi; in add mode the title is
        // the dialog text rather than an SSID.
        pwdet.setText(LuDefaultSetting.getPasswordBySSID(SettingWifiActivity.this, title));

        // DHCP starts checked. The listener is attached afterwards, so this call does not run it,
        // and the initial visibility of the static-IP fields comes from the layout.
        dhcpCb.setChecked(true);
        dhcpCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    lDialog.findViewById(R.id.edit_layout).setVisibility(
                            View.GONE);
                } else {
                    lDialog.findViewById(R.id.edit_layout).setVisibility(
                            View.VISIBLE);
                }
            }
        });

        ((CheckBox) lDialog.findViewById(R.id.wifi_more_setting_cb))
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            lDialog.findViewById(R.id.edit_wifi_options_layout)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            lDialog.findViewById(R.id.edit_wifi_options_layout)
                                    .setVisibility(View.GONE);
                        }
                    }
                });

        CheckBox cbxShowPwd = (CheckBox)lDialog.findViewById(R.id.wifi_cbox_show_pwd);
        cbxShowPwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(pwdet != null){
                    if (isChecked) {
                        // Changing the transformation method resets the cursor, so the selection
                        // is moved back to the end of the text in both branches.
                        pwdet.setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                        pwdet.setSelection(pwdet.getText().length());
                    } else {
                        pwdet.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                        pwdet.setSelection(pwdet.getText().length());
                    }
                }
            }
        });

        ((Button) lDialog.findViewById(R.id.wifi_cancel_btn))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
        ((Button) lDialog.findViewById(R.id.wifi_connect_btn))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The spinner stays up until a device reply, setWifi or the timeout
                        // Runnable dismisses it.
                        progressDialog.show();
                        // Defaults come from wifiBean, which onItemClick filled from the clicked
                        // row; in add mode the typed SSID and the encryption text shown in the
                        // ComboBox replace them.
                        String ssid = wifiBean.getSsid();
                        String authType = wifiBean.getAuthtype();
                        if(isAddwifi){
                            ssid = ((TextView) lDialog.findViewById(R.id.wifi_ssid_et)).getText().toString();
                            authType = ((TextView) lDialog.findViewById(R.id.wifi_edit_encrypt)).getText().toString();
                        }

                        String pwd = ((TextView) lDialog.findViewById(R.id.wifi_edit_pwd)).getText().toString();

                        boolean useDhcp = ((CheckBox) lDialog.findViewById(R.id.dhcp_cb)).isChecked();
                        String ipAddr = ((TextView) lDialog.findViewById(R.id.ip_addr_et)).getText().toString();
                        String netmask = ((TextView) lDialog.findViewById(R.id.netmask_et)).getText().toString();
                        String gateway = ((TextView) lDialog.findViewById(R.id.gateway_et)).getText().toString();
                        // ctrl -1 takes setWifi's negative branch, so password, DHCP flag and,
                        // when DHCP is off, static IP fields are written. The DNS arguments are
                        // null, so the struct keeps the DNS values from the last config reply.
                        setWifi(-1, ssid,pwd, useDhcp,ipAddr, netmask, gateway, authType, null, null);
                        mConnectedWifiSSID = ssid;

                        lDialog.dismiss();
                        Log.e(TAG, "wifi_connect_btn");
                        finish();

                    }
                });
        lDialog.show();
    }

    /**
     * Looks up the platform dimension "status_bar_height" by name. getIdentifier returns 0 when no
     * such resource exists, and getDimensionPixelOffset then throws Resources.NotFoundException.
     * The value is read twice, once for the log and once for the return.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * Asks the user to confirm a switch to an already saved network.
     */
    public void showSavedWifiSettingDialog(String title) {
        final Dialog lDialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.r_okcanceldialogview);
        TextView tvTitle = (TextView) lDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        Window window = lDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup parent = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        parent.addView(statusBarView);
        ((TextView) lDialog.findViewById(R.id.dialog_message))
                .setText(R.string.wifi_connect_this_ssid);
        ((Button) lDialog.findViewById(R.id.cancel))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
        ((Button) lDialog.findViewById(R.id.ok))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        String ssid = wifiBean.getSsid();
                        mConnectedWifiSSID = ssid;

                        lDialog.dismiss();
                        Log.e(TAG, "wifi_connect_btn");
                        // ctrl 0 skips setWifi's password and DHCP branch and authType is null, so
                        // only SSID and Ctrl change. Everything else goes out as held from the
                        // camera's last config reply.
                        setWifi(0, ssid, null, true, null, null, null, null, null, null);
                    }
                });
        lDialog.show();
    }

    /**
     * Maps a security string to a label from mEncryptList by substring checks in a fixed order.
     * For example, "WPA2-PSK-TKIP" does not contain "WPA-PSK", so it misses the first two tests
     * and yields "WPA2-TKIP", while "WPA-PSK-AES" yields "WPA-AES". Only all-upper or all-lower
     * spellings match; anything else without "WEP"/"wep", including empty or null input, yields
     * "WEP-NONE".
     */
    private String getEncryptoType(String capabilities) {
        if (TextUtils.isEmpty(capabilities)) {
            return mEncryptList[NO];
        }
        Log.i(TAG, "capabilities:" + capabilities);

        if (TextUtils.isEmpty(capabilities)) {
            return mEncryptList[NO];
        }
        String ret = null;
        if (capabilities.contains("WPA-PSK-TKIP")
                || capabilities.contains("wpa-psk-tkip")) {
            ret = mEncryptList[WPA_PSK_TKIP];

        } else if (capabilities.contains("WPA-PSK")
                || capabilities.contains("wpa-psk")) {
            ret = mEncryptList[WPA_PSK_AES];

        } else if (capabilities.contains("WPA2-PSK-TKIP")
                || capabilities.contains("wpa2-psk-tkip")) {
            ret = mEncryptList[WPA2_PSK_TKIP];
        } else if (capabilities.contains("WPA2-PSK")
                || capabilities.contains("wpa2-psk")) {
            ret = mEncryptList[WPA2_PSK_AES];
        } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
            ret = mEncryptList[WEP];
        } else {
            ret = mEncryptList[NO];
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // Sets the exit animation used when this activity leaves the foreground.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    // 处理WIFI搜索、设置结果和超时消息
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Clears both lists, sends the scan command and shows a spinner until the SCANPARAMS
            // message closes it.
            case SCANWIFILIST:
                // 清空保存列表信息
                mAdapter.clearWifi();
                mSavedAdapter.clearWifi();

                mAdapter.notifyDataSetChanged();
                mSavedAdapter.notifyDataSetChanged();

                Log.e(TAG, "SCANWIFILIST");
                Cmds.IPCNetSearchWiFi(mServiceStub, strDID,
                        "null");// 请求搜索WIFI列表命令
                scanDialog = new ProgressDialog(SettingWifiActivity.this);
                scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Turning off cancel-on-back makes the key listener the only back handling: it
                // dismisses the spinner and consumes the key. A late scan reply still fills the
                // lists.
                scanDialog.setCancelable(false);
                scanDialog.setMessage(getResources().getString(R.string.wifi_scanning));
                scanDialog.setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == event.KEYCODE_BACK) {
                            scanDialog.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                scanDialog.show();
                break;

            // 发送了结束的消息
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
            // Posted by the 1053 branch after both adapters are filled; the adapters are
            // reattached so the lists redraw, then sized to their full content.
            case SCANPARAMS:
                // 搜索完成

                if (scanDialog != null && scanDialog.isShowing()) {
                    scanDialog.cancel();
                }

                mListView.setAdapter(mAdapter);
                mSavedListView.setAdapter(mSavedAdapter);
                setListViewHeight();
                mListView.setVisibility(View.VISIBLE);
                mSavedListView.setVisibility(View.VISIBLE);

                break;
            // Marks the timeout and closes the scan spinner if it is showing.
            case TIMEOUT:// 设置超时
            {
                isTimerOver = true;
                if (scanDialog.isShowing()) {
                    scanDialog.cancel();

                }
            }
            break;
            default:
                break;
            }
        }
    };
    /**
     * Timeout of 8000 milliseconds.
     */
    private static final int INITTIMEOUT = 8000;

    /**
     * Closes the progress spinner unless the OVER case has already recorded success.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!successFlag) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run first, because the commands below send strDID and the title uses cameraName.
        this.getDataFromOther();

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup parent = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        parent.addView(statusBarView);

        setContentView(R.layout.settingwifi);

        // The progress dialog and both adapters are created before setListener, which attaches
        // listeners to them.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.wifi_getparams));

        wifiBean = new WifiBean();
        mAdapter = new WifiScanListAdapter(this);
        mSavedAdapter = new WifiScanListAdapter(this);
        findView();
        setListener();
        mListView.setOnItemClickListener(this);
        mSavedListView.setOnItemClickListener(this);

        // The stub is registered before the first command so its reply has a receiver.
        mBridgeService.setServiceStub(mServiceStub);
        Log.d(TAG, "onServiceConnected Cmds.getWifiConfig");

        // Asks for the current Wi-Fi config; the 1051 reply fills wifiBean and mConnectedWifiSSID.
        Cmds.IPCNetGetWiFi(mServiceStub, strDID,
                "null");
        Message msg = new Message();
        msg.what = SCANWIFILIST;
        // Starting the scan 500 ms later gives the config reply a chance to set mConnectedWifiSSID
        // first, which the scan parser uses to mark the connected row.
        mHandler.sendMessageDelayed(msg, 500);
        tvCameraName.setText(cameraName + "  " + getResources().getString(R.string.setting_wifi));
    }

    // 处理设备返回的消息
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int actionID = msg.what;
            String strMsg = b.getString("json");
            JSONObject json = null;

            try {
                json = new JSONObject(strMsg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // A reply whose text is not a JSON object is dropped here without changing any view.
            if(json == null){
                return;
            }

            switch (actionID) {
            case 1053: {// 搜索WIFI列表返回
                // If parsing fails, SCANPARAMS is not sent, so the lists stay empty and any scan
                // spinner stays open.
                if (!mIPCNetWifiAplist.parseJSON(json)) {
                    break;
                }
                if(mIPCNetWifiAplist.ApItem != null){
                    for (IPCNetWifiApItem item : mIPCNetWifiAplist.ApItem) {
                        WifiScanBean data = new WifiScanBean();
                        data.setDid(strDID);
                        data.setSsid(item.SSID);
                        data.setSecurity(item.EncType);
                        data.setDbm0(item.RSSI);

                        if (mConnectedWifiSSID != null
                                && item.SSID.contentEquals(mConnectedWifiSSID)) {
                            data.connected = true;
                        } else {
                            data.connected = false;
                        }


                        // Flag 2 marks a network set with a static address; every other value
                        // counts as DHCP.
                        if(item.Flag == 2) {
                            data.dhcp = false;
                        } else {
                            data.dhcp = true;
                        }
                        data.Flag = item.Flag;
                        data.IP = item.IP;
                        data.Getway = item.Getway;
                        data.Netmask = item.Netmask;
                        data.DNS1 = item.DNS1;
                        data.DNS2 = item.DNS2;

                        // Unsaved networks (Flag 0 or below) that are not connected go to the main
                        // list, and all others to the saved list. For example, Flag 0 and not
                        // connected goes to mAdapter; Flag 1, or a connected row with Flag 0, goes
                        // to mSavedAdapter.
                        if (data.Flag <= 0 && !data.connected) {
                            mAdapter.addWifiScan(data);
                        } else {
                            mSavedAdapter.addWifiScan(data);
                        }
                    }
                }
                mHandler.sendEmptyMessage(SCANPARAMS);//搜索wifi完成
                break;
            }

            case 1051:{// 获取WIFI配置返回
                if (!mIPCNetWirelessConfig_st.parseJSON(json)) {
                    break;
                }

                // A config reply that parses successfully ends the initial loading spinner.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                String SSID = mIPCNetWirelessConfig_st.SSID;
                String Password = mIPCNetWirelessConfig_st.Password;
                boolean DhcpEnble = mIPCNetWirelessConfig_st.DhcpEnble;
                String Encr =  mIPCNetWirelessConfig_st.EncType;
                String IP = mIPCNetWirelessConfig_st.IP;
                String Netmask = mIPCNetWirelessConfig_st.Netmask;
                String Getway = mIPCNetWirelessConfig_st.Getway;

                // Records the camera's current network so the later scan marks it as connected.
                mConnectedWifiSSID = SSID;

                wifiBean.setSsid(SSID);
                wifiBean.SetPasswd(Password);
                wifiBean.enableDHCP(DhcpEnble);
                wifiBean.SetIP(IP);
                wifiBean.SetNetmask(Netmask);
                wifiBean.SetGateway(Getway);
                wifiBean.SetEncrypt(Encr);


                break;
            }
            case 1049:{// 设置WIFI返回
                // -255 stays when "ret" is missing or not an int; the value is only logged.
                int ret = -255;
                try {
                    ret = json.getInt("ret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"IPC_NETWORK_WIFI_SET_RESP:"+ret);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if(isOpenWifi) {
                    isOpenWifi = false;
                    // 5 is SCANWIFILIST, so this starts a fresh scan.
                    mHandler.sendEmptyMessage(5);
                }
                if(isConnectWifi){
                    finish();
                }
                break;
            }

            default:
                break;
            }
        }
    };

    /**
     * Reads the device id and display name; getStringExtra gives null when an extra is absent.
     */
    private void getDataFromOther() {
        Intent intent = this.getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        findViewById(R.id.wifi_add_layout).setOnClickListener(this);
        findViewById(R.id.wifi_search_layout).setOnClickListener(this);
        findViewById(R.id.wifi_ap_setting_layout).setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // The back key is consumed while the progress dialog shows, so it closes only through code
        // paths such as replies, setWifi or the timeout Runnable.
        progressDialog.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;

                default:
                    break;
                }
                return false;
            }
        });


        // Handles a row's settings button. The row's tag must hold its WifiScanBean, which is
        // handed over through BridgeService, and request code 201 brings the detail screen's
        // answer back to onActivityResult.
        OnClickListener settingClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                WifiScanBean temp = (WifiScanBean) v.getTag();
                mBridgeService.setShareObject(temp);
                Intent i = new Intent(SettingWifiActivity.this, WiFiDetailActivity.class);
                startActivityForResult(i, 201);

            }
        };
        mAdapter.setOnSettingClickListener(settingClickListener);
        mSavedAdapter.setOnSettingClickListener(settingClickListener);
    }

    private void findView() {
        btnOk = (Button) findViewById(R.id.wifi_ok);
        btnCancel = (ImageButton) findViewById(R.id.wifi_back);
        cbxShowPwd = (CheckBox)findViewById(R.id.wifi_cbox_show_pwd);
        mListView = (ListView) findViewById(R.id.wifi_listview);
        mSavedListView = (ListView) findViewById(R.id.wifi_saved_listview);
        tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back first closes an open scan spinner; with none showing, the activity is finished.
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        } else {
            Log.e(TAG, "scanDialog is null");
            finish();
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wifi_back:
            Log.e(TAG, "wifi_back");
            finish();
            break;
        case R.id.wifi_add_layout:
            showWifiSettingDialog(getResources().getString(R.string.config_wifi_and_add_device), true);
            break;
        // Same steps as the SCANWIFILIST case of mHandler, started by the user.
        case R.id.wifi_search_layout:
            // 清空保存列表信息
            mAdapter.clearWifi();
            mSavedAdapter.clearWifi();

            mAdapter.notifyDataSetChanged();
            mSavedAdapter.notifyDataSetChanged();

            Cmds.IPCNetSearchWiFi(mServiceStub, strDID,
                        "null");

            scanDialog = new ProgressDialog(this);
            scanDialog.setCancelable(false);
            scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            scanDialog.setMessage(getResources().getString(R.string.wifi_scanning));
            scanDialog.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (keyCode == event.KEYCODE_BACK) {
                        scanDialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            scanDialog.show();
            break;

        case R.id.wifi_ap_setting_layout:
            // Passes the same extra names that getDataFromOther reads, so the AP screen targets
            // the same camera.
            Intent intent = new Intent(this, SettingWifiAPActivity.class);
            intent.putExtra("camera_name", cameraName);
            intent.putExtra("cameraid", strDID);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult ----------requestCode:" + requestCode
                + " resultCode:" + resultCode);
        // Maps the detail screen's result code to a setWifi ctrl value. Result 1 sends ctrl 1 with
        // only the SSID, result 2 sends ctrl 3 with SSID and password under DHCP, and result 3
        // sends ctrl 2 with the full address set, with DHCP defaulting to true. Other codes are
        // ignored.
        if (requestCode == 201) {
            if (resultCode == 1) {
                String ssid = data.getStringExtra("SSID");
                Log.d(TAG, "ssid:" + ssid);
                setWifi(1, ssid, null, true, null, null, null, null, null, null);

            } else if(resultCode == 2) {

                String ssid = data.getStringExtra("SSID");
                String password = data.getStringExtra("PWD");
                setWifi(3, ssid, password, true, null, null, null, null, null, null);

            } else if(resultCode == 3) {
                String ssid = data.getStringExtra("SSID");
                String password = data.getStringExtra("PWD");
                String ipAddr = data.getStringExtra("IP");
                String netmask = data.getStringExtra("NETMASK");
                String gateway = data.getStringExtra("GATEWAY");
                String dns1 = data.getStringExtra("DNS1");
                String dns2 = data.getStringExtra("DNS2");
                boolean useDhcp = data.getBooleanExtra("DHCP",true);


                setWifi(2, ssid, password, useDhcp, ipAddr, netmask, gateway, null, dns1, dns2);
            }
        }
    }

    /**
     * Writes the request into the shared config struct and sends it as JSON. Fields left untouched
     * keep the values from the camera's last config reply. After sending, it stores the password
     * under the SSID, resets the device state, closes the spinner and finishes the activity.
     */
    private void setWifi(int ctrl, String ssid, String psw, boolean isDhcpEnable, String ipAddr, String netmask, String gateway, String authType, String dns1, String dns2) {

        if(ssid.length() > 0) {
            try {
                // The SSID is turned into bytes with the platform default charset and decoded as
                // UTF-8. If decoding throws, the previous SSID stays in the struct.
                mIPCNetWirelessConfig_st.SSID = new String(ssid.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            mIPCNetWirelessConfig_st.SSID = "";
        }

        mIPCNetWirelessConfig_st.Ctrl = ctrl;

        // Only ctrl -1, 2 and 3 write password, DHCP and the enable flag. For ctrl 0 and 1 these
        // go out as held from the last config reply.
        if(ctrl < 0 ||
            ctrl == 2 ||
            ctrl == 3) {
            mIPCNetWirelessConfig_st.Password = psw;
            mIPCNetWirelessConfig_st.DhcpEnble = isDhcpEnable;

            mIPCNetWirelessConfig_st.WirelessEnable = true;

            // Static fields are written only with DHCP off, and a null argument leaves the earlier
            // value in place; for example, ctrl 3 passes DHCP true, so none of them change.
            if(!isDhcpEnable) {
                if(ipAddr != null) {
                    mIPCNetWirelessConfig_st.IP = ipAddr;
                }

                if(netmask != null) {
                    mIPCNetWirelessConfig_st.Netmask = netmask;
                }

                if(gateway != null) {
                    mIPCNetWirelessConfig_st.Getway = gateway;
                }

                if(dns1 != null) {
                    mIPCNetWirelessConfig_st.DNS1 = dns1;
                }

                if(dns2 != null) {
                    mIPCNetWirelessConfig_st.DNS2 = dns2;
                }
            }

        }
        // A null authType, as every caller except the connect dialog passes, keeps the encryption
        // type from the last config reply.
        if(authType != null) {
            mIPCNetWirelessConfig_st.EncType = authType;
        }

        isConnectWifi = true;
        Log.d(TAG,"setWifi");
        Cmds.IPCNetSetWiFi(
            mServiceStub, strDID, mIPCNetWirelessConfig_st.toJSONString());

        //成功发送出去密码，保存连接可以使用 密码
        LuDefaultSetting.setPasswordToSSID(SettingWifiActivity.this, ssid, psw);

        //reset state
        LuDeviceStateCenter.getInstance().resetState(strDID);
        progressDialog.dismiss();
        // The activity finishes right after sending; the 1049 branch also finishes it when
        // isConnectWifi is set.
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending TIMEOUT and SCANWIFILIST messages so they are not handled after the activity is gone.
        mHandler.removeMessages(4);
        mHandler.removeMessages(SCANWIFILIST);
        // Unregistering stops further replies from reaching P2PMsgHandler.
        mBridgeService.removeServiceStub(mServiceStub);
        mBridgeService.unbindSetNull("SettingWifiActivity");
    }

    /**
     * Chooses which dialog to open for a tapped row: the info dialog for the connected SSID, the
     * confirm dialog for a saved network (Flag above 0), and the connect dialog otherwise.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        WifiScanBean wifiData = null;

        // The clicked list's id picks the adapter that owns the position.
        if(parent.getId() == R.id.wifi_saved_listview) {
            wifiData = mSavedAdapter.getWifiScan(position);
            Log.e(TAG, "wifi_saved_listview:" + wifiData.getSsid());

        } else {
            wifiData = mAdapter.getWifiScan(position);
            Log.e(TAG, "wifi_listview:" + wifiData.getSsid());
        }


        if(wifiData == null) {
            Toast.makeText(this, R.string.unknow_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        changeWifiFlag = true;


        // Copies the row into wifiBean, the object the dialogs and setWifi read the SSID and
        // encryption from.
        wifiBean.setSsid(wifiData.getSsid());
        wifiBean.setAuthtype(wifiData.getSecurity());
        wifiBean.setChannel(wifiData.getChannel());
        wifiBean.setDbm0(wifiData.getDbm0());
        wifiBean.Flag = wifiData.Flag;

        if (mConnectedWifiSSID != null
                && wifiBean != null
                && wifiBean.getSsid() != null
                && mConnectedWifiSSID
                        .contentEquals(wifiBean.getSsid())) {//用于判断点击的是否是已连接的wifi
            showConnectedWifiInfoDialog(wifiData.getSsid());
        } else {
            //Flag过滤是否是已保存的wifi
            if(wifiBean.Flag > 0) {
                showSavedWifiSettingDialog(wifiData.getSsid());
            } else {
                //对未连接且未保存的wifi设置
                showWifiSettingDialog(wifiData.getSsid(), false);
            }
        }
    }

    /**
     * Sets each list's height to the sum of its measured rows plus the dividers between them, so
     * every row shows at once. For example, 3 rows of 60 px with a 2 px divider give 180 + 2 × 2 =
     * 184 px. Each row is measured with unspecified size (0, 0), so only its own preferred size
     * counts.
     */
    public void setListViewHeight() {
        ListAdapter adapter = mListView.getAdapter();   //得到该ListView绑定的数据适配器
        // Returning here also skips the saved list, whose sizing follows.
        if (adapter == null) {
            // 判断数据适配器为空的时候
            return;
        }

        int totalHeight = 0;
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            View listViewItem = adapter.getView(index, null, mListView);   //通过该方法得到ListView里面的每一项View
            listViewItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listViewItem.getMeasuredHeight();  //统计所有子项的总高度
        }

        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams(); //得到listView的布局参数
        layoutParams.height = totalHeight
                + (mListView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));  //设置具体高度
        mListView.setLayoutParams(layoutParams);

        adapter = mSavedListView.getAdapter();   //得到该ListView绑定的数据适配器
        if (adapter == null) {
            // 判断数据适配器为空的时候
            return;
        }

        count = adapter.getCount();
        totalHeight = 0;
        for (int index = 0; index < count; index++) {
            View listViewItem = adapter.getView(index, null, mSavedListView);   //通过该方法得到ListView里面的每一项View
            listViewItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listViewItem.getMeasuredHeight();  //统计所有子项的总高度
        }

        layoutParams = mSavedListView.getLayoutParams(); //得到listView的布局参数
        layoutParams.height = totalHeight
                + (mSavedListView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));  //设置具体高度
        mSavedListView.setLayoutParams(layoutParams);
    }

    /**
     * The text overload shows a short toast, while the resource-id overload below shows a long
     * one.
     */
    public void showToast(String message){

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    public void showToast(int messageId){

        String message = this.getResources().getString(messageId);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Shows the failure toast unless the OVER case has recorded success.
     */
    private Runnable settingRunnable = new Runnable() {

        @Override
        public void run() {
            if (!successFlag) {
                showToast(R.string.wifi_set_failed);
            }
        }
    };

}
