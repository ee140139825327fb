/*
 * Collects a Wi-Fi SSID and password and passes them, with the add-device mode from the launching
 * intent, to one of three guide screens. On each resume a delayed handler message prefills the
 * SSID from the current connection. Next checks that the SSID is not empty. It warns through a
 * dialog when scan results place that SSID in the 5 GHz band, and startConfigWifi asks again if
 * the password is empty. doStartConfigWifi then launches the chosen screen with request code 201,
 * and when that request returns its data is forwarded upward and this activity closes. Location
 * permission goes through the companion dispatcher class after the user confirms an explanation
 * dialog.
 */
package com.dorsavik.s680;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.List;

import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

public class AddDeviceByInputWiFiPasswdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceByInputWiFi...";

    /**
     * Assigned each time the prefill handler runs; isWifi5G does not use it and gets its own
     * manager from the passed context.
     */
    private WifiManager mWifiManager;

    private ImageButton back;

    private Button next_btn;

    private TextView wifi_notice_btn;

    private CheckBox wifi_pwd_show_chb;

    private EditText wifi_pwd_et, wifi_ssid_et;

    /**
     * Add-device mode from the add_device_action extra, -1 when absent. doStartConfigWifi compares
     * it with layout ids to pick the next screen and passes it on unchanged to that screen.
     */
    private int mActionMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionMode = getIntent().getIntExtra("add_device_action", -1);
        // A missing or negative mode gives nothing to route to, so the activity closes; finish()
        // only schedules closing, so the rest of onCreate still runs.
        if (mActionMode < 0) {
            finish();
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar

        setContentView(R.layout.add_device_by_input_wifi_passwd);

        initView();

        initListener();

        // The explanation dialog appears only while fine location is missing, and only its OK path
        // starts the dispatcher check, which requests the whole Wi-Fi and location set. Without
        // location access, scan results and the connected SSID can come back empty or hidden,
        // leaving the prefill and the 5 GHz check without data.
        if (LuUtil.lacksPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.lu_permission_need_location_message), new LuUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(AddDeviceByInputWiFiPasswdActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The prefill is deferred 300 ms and repeated on every resume, so coming back from the
        // system Wi-Fi settings opened by wifi_notice_btn refreshes the SSID field.
        permittionRequestHandler.sendEmptyMessageDelayed(0, 300);

    }

    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        wifi_notice_btn.setOnClickListener(this);
        wifi_pwd_show_chb.setOnClickListener(this);
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        next_btn = (Button) findViewById(R.id.next_btn);
        wifi_notice_btn = (TextView) findViewById(R.id.wifi_notice_btn);
        wifi_pwd_show_chb = (CheckBox) findViewById(R.id.wifi_pwd_show_chb);
        wifi_pwd_et = (EditText) findViewById(R.id.pwd_et);
        wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
    }

    /**
     * Finds the first cached scan result whose SSID matches exactly and tests its frequency in MHz
     * against the open range 4900 to 5900. For example 5180 gives true and 2437 gives false. A
     * null ssId or an SSID absent from the last scan leaves frequency at 0, so the result is false
     * and no warning appears. getScanResults reads the last scan and does not start a new one.
     */
    public static boolean isWifi5G(String ssId, Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int frequency = 0;
        if (ssId != null) {
            List<ScanResult> wifiList = mWifiManager.getScanResults();
            for (ScanResult scanResult : wifiList) {
                if (scanResult.SSID.equals(ssId)) {
                    frequency = scanResult.frequency;
                    break;
                }
            }
        }
        return frequency > 4900 && frequency < 5900;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.next_btn:
                // The SSID is trimmed but the password is kept as typed, since spaces can be part
                // of a Wi-Fi passphrase.
                final String wifi_ssid = wifi_ssid_et.getText().toString().trim();
                String wifi_pwd = "";
                if (wifi_pwd_et.getText() != null & wifi_pwd_et.getText().length() > 0) {
                    wifi_pwd = wifi_pwd_et.getText().toString();
                }
                // Only an empty SSID stops here; an empty password is allowed and is confirmed
                // later in startConfigWifi.
                if (wifi_ssid.length() == 0) {
                    Toast.makeText(this, getString(R.string.wifi_input_ssid), Toast.LENGTH_SHORT).show();
                    return;
                }
                // For a 5 GHz network the user must confirm before continuing; cancel only closes
                // the dialog and leaves the form as it is.
                if (isWifi5G(wifi_ssid, this)) {
                    final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                    lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
                    lDialog.setContentView(R.layout.r_okcanceldialogview);
                    TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
                    title.setText(R.string.str_not_support_5G_wifi);
                    TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
                    message.setText(R.string.str_ask_go_ahead);
                    Button ok = (Button) lDialog.findViewById(R.id.ok);
                    ok.setText(R.string.str_ok);
                    ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lDialog.dismiss();
                        }
                    });
                    // Copied into a final local so the anonymous listener can capture it, because
                    // wifi_pwd is reassigned above.
                    final String finalWifi_pwd = wifi_pwd;
                    ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Continuing still passes through the empty-password check, so a 5 GHz
                            // network with no password shows two dialogs in a row.
                            startConfigWifi(wifi_ssid, finalWifi_pwd);
                            lDialog.dismiss();
                        }
                    });
                    lDialog.show();
                } else {
                    startConfigWifi(wifi_ssid, wifi_pwd);
                }
                break;
            case R.id.wifi_notice_btn:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            case R.id.wifi_pwd_show_chb:
                CheckBox check = (CheckBox) v;
                if (check.isChecked()) {
                    // The typeface is reset after each input-type change because password input
                    // types switch the field to a monospace font.
                    wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                } else {
                    wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                }
                break;
        }
    }

    /**
     * With an empty password the user must accept a notice dialog before doStartConfigWifi runs;
     * cancel drops the attempt. A non-empty password goes straight through.
     */
    private void startConfigWifi(final String ssid, final String pwd) {
        if (pwd.length() == 0) {
            final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
            lDialog.setContentView(R.layout.r_okcanceldialogview);
            TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
            title.setText(R.string.str_notice);
            TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
            message.setText("Wi-Fi\u5bc6\u7801\u4e3a\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f");
            Button ok = (Button) lDialog.findViewById(R.id.ok);
            ok.setText(R.string.str_ok);
            ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lDialog.dismiss();
                }
            });
            ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doStartConfigWifi(ssid, pwd);
                    lDialog.dismiss();
                }
            });
            lDialog.show();
        } else {
            doStartConfigWifi(ssid, pwd);
        }
    }

    /**
     * All three branches send the same extras (add_device_action, cameraid holding the SSID,
     * camera_pwd holding the password) with request code 201, and only the target differs.
     * add_device_and_config_wifi_by_ap_lay selects AddDeviceAPGuideActivity,
     * add_voice_qrcode_config_lay selects AddDeviceQRCodeGuideActivity, and every other mode goes
     * to AddDeviceNoticeTurnAudioVolToMaxActivity.
     */
    private void doStartConfigWifi(final String ssid, final String pwd) {

        if (mActionMode == R.id.add_device_and_config_wifi_by_ap_lay) {
            Intent intent = new Intent(this, AddDeviceAPGuideActivity.class);
            intent.putExtra("add_device_action", mActionMode);
            intent.putExtra("cameraid", ssid);
            intent.putExtra("camera_pwd", pwd);
            startActivityForResult(intent, 201);
        } else if (mActionMode == R.id.add_voice_qrcode_config_lay) {
            Intent intent = new Intent(this, AddDeviceQRCodeGuideActivity.class);
            intent.putExtra("add_device_action", mActionMode);
            intent.putExtra("cameraid", ssid);
            intent.putExtra("camera_pwd", pwd);
            startActivityForResult(intent, 201);
        } else {
            Intent intent = new Intent(this, AddDeviceNoticeTurnAudioVolToMaxActivity.class);
            intent.putExtra("add_device_action", mActionMode);
            intent.putExtra("cameraid", ssid);
            intent.putExtra("camera_pwd", pwd);
            startActivityForResult(intent, 201);
        }

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // For request 201 the child's data is sent upward under result code 201 whatever
        // resultCode it returned, including null data from a canceled screen, and this screen then
        // closes.
        if (requestCode == 201) {
            setResult(201, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Fills the SSID field with the currently connected network
    Handler permittionRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            mWifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);

            // With Wi-Fi off there is no connection to read, so the user gets a toast and the
            // field keeps its contents.
            if (!mWifiManager.isWifiEnabled()) {
                Toast.makeText(AddDeviceByInputWiFiPasswdActivity.this, R.string.no_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            if (mWifiManager == null) {
                Log.e(TAG, "mWifiManager is null");
                return;
            }

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Log.e(TAG, "mWifiManager.getConnectionInfo() failed!");
                return;
            }
            // Prefers the SSID of the configured network with the same network id and keeps
            // WifiInfo's value when none matches or the list is null; both forms wrap UTF-8 names
            // in double quotes.
            String ssid = wifiInfo.getSSID();
            int id = wifiInfo.getNetworkId();
            List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
            if (wifiConfigs != null)
            for (WifiConfiguration config : wifiConfigs) {
                if (config.networkId == id) {
                    ssid = config.SSID;
                    break;
                }
            }

            Log.d(TAG, "ssid:" + ssid);

            if (ssid != null) {
                // Strips the surrounding quotes by taking characters 1 to length minus 1, so
                // "HomeNet" with quotes becomes HomeNet; a value without a leading quote is shown
                // unchanged.
                if (ssid.charAt(0) == '"') {
                    wifi_ssid_et.setText(ssid.subSequence(1, ssid.length() - 1));
                } else {
                    wifi_ssid_et.setText(ssid);
                }
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dispatcher maps its own request code to permissionSucceed, permissionDenied or
        // permissionAskAgain; other codes are ignored there.
        AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The dispatcher callbacks only log, so granting or refusing leaves the screen unchanged and
     * the prefill runs either way.
     */
    public void permissionSucceed() {

        Log.d(TAG, "permissionSucceed");
    }

    /**
     * Proceeds at once, so in the rationale case permissions are requested again with no extra
     * explanation; the onCreate dialog serves that purpose.
     */
    public void permissionShowRationable(PermissionRequest request) {

        Log.d(TAG, "permissionShowRationable");

        request.proceed();
    }

    public void permissionDenied() {

        Log.d(TAG, "permissionDenied");
    }

    public void permissionAskAgain() {

        Log.d(TAG, "permissionAskAgain");
    }
}
