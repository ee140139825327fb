/*
 * Screen in the voice-configuration guide that asks the user to raise the volume to maximum. It
 * takes the Wi-Fi SSID and password from the "cameraid" and "camera_pwd" extras and hands them,
 * under the same keys, to SmartLinkAndVoiceWiFiConfigActivity. It closes and forwards the result
 * only when that result carries "Flag".
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

public class AddDeviceNoticeTurnAudioVolToMaxActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "AddDeviceInputOrSear...";

	
	private ImageButton back;
	private Button next_btn;
	private String wifi_pwd = null;
	private String wifi_ssid = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_notice_turn_audio_vol_to_max);
		
		Intent intent = getIntent();
		// The returned action value is discarded; this screen does not use it.
		intent.getIntExtra("add_device_action", -1);
		wifi_pwd = intent.getStringExtra("camera_pwd");
		// Here "cameraid" carries the Wi-Fi SSID, not a camera ID.
		wifi_ssid = intent.getStringExtra("cameraid");
		
		initView();
		initListener();
	}
	
	private void initListener()
	{
		back.setOnClickListener(this);
		next_btn.setOnClickListener(this);
	}
	
	private void initView()
	{
		back = (ImageButton)findViewById(R.id.back);
		next_btn = (Button)findViewById(R.id.next_btn); 
	}

	@Override
	public void onClick(View v) {
	
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
			
		case R.id.next_btn:
		{
			Intent aIntent = new Intent(AddDeviceNoticeTurnAudioVolToMaxActivity.this, SmartLinkAndVoiceWiFiConfigActivity.class);
			// The action extra is the int resource id of the string, not its text.
			aIntent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
			aIntent.putExtra("cameraid", wifi_ssid);
			aIntent.putExtra("camera_pwd", wifi_pwd);
			startActivityForResult(aIntent, 201);
			
			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "requestCode:"+requestCode+" resultCode:"+resultCode);
		if(requestCode == 201)
		{
			// Without "Flag" the user stays on this screen and can try the configuration again.
			if(data != null &&  data.hasExtra("Flag"))
			{
				this.setResult(201, data);
				this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
