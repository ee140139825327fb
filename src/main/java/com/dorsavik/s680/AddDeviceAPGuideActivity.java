/*
 * Guides the user to join the camera's own Wi-Fi access point before binding, and requires an
 * action mode from the launching intent. The Next button checks the current SSID. It either sends
 * the user to the system Wi-Fi settings or starts AddDeviceBindingActivity with the mode and the
 * camera id and password. The binding screen's result is then passed back to this activity's
 * caller.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import object.p2pipcam.utils.MyUtil;

public class AddDeviceAPGuideActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton back;
    private Button next_btn;
    private static final String TAG = AddDeviceAPGuideActivity.class.getSimpleName();
    /**
     * -1 means no mode was supplied; any non-negative "add_device_action" value is passed on
     * unchanged.
     */
    private int mActionMode = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_ap_guide);
        mActionMode = getIntent().getIntExtra("add_device_action", -1);
        if(mActionMode < 0){
            // finish() does not end onCreate, so the views are still looked up and wired before
            // the activity closes.
            finish();
        }
        initView();
        initListener();
    }
    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        next_btn = (Button) findViewById(R.id.next_btn);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.next_btn) {
            String ssid = MyUtil.getWiFiSSID(m_context);
            // An empty SSID is taken as no Wi-Fi connection, so the user is sent to settings to
            // join one.
            if(ssid.length() == 0){
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return;
            }
            // the camera's own access point must be joined before binding
            if(ssid.startsWith("IPC_") || ssid.startsWith("S680_")){
                Intent newIntent = new Intent(m_context, AddDeviceBindingActivity.class);
                newIntent.putExtra("add_device_action", mActionMode);
                newIntent.putExtra("cameraid", getIntent().getStringExtra("cameraid"));
                newIntent.putExtra("camera_pwd", getIntent().getStringExtra("camera_pwd"));
                // Request code 201 ties this launch to the check in onActivityResult.
                startActivityForResult(newIntent, 201);
            }else{
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 201){
            // Whatever the binding screen returns, including null data, is forwarded with result
            // code 201 whatever its own resultCode was, and the guide then closes.
            setResult(201, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
