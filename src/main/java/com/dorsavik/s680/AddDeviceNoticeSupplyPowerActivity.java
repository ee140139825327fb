/*
 * First screen of the add-device guides: it asks the user to power the device, offers a help
 * dialog, and on Next routes by the add_device_action extra. Wired, LAN and 4G actions go to the
 * cable notice screen with R.string.add_device_in_network. Voice/QR and AP actions go to the Wi-Fi
 * password screen with the original action value. Any result returned under 201 is forwarded to
 * the caller, and this screen closes.
 */
package com.dorsavik.s680;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class AddDeviceNoticeSupplyPowerActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "AddDeviceNoticeSupplyPowerActivity";
	/**
	 * Stays -1 when the extra is missing, and onCreate then closes the screen.
	 */
	private int mActionMode= -1;
	
	private ImageButton back;
	private Button next_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_notice_supply_power);
		
		Intent intent = getIntent();
		mActionMode = intent.getIntExtra("add_device_action", -1);
		// finish() does not end onCreate early; initView and initListener still run before the
		// activity closes.
		if(mActionMode < 0)
		{
			finish();
		}

		initView();
		initListener();
	}
	
	private void initListener()
	{
		back.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		// help_btn is not kept in a field because only its click matters.
		findViewById(R.id.help_btn).setOnClickListener(this);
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
		{
			finish();
			break;
		}
		case R.id.help_btn:
		{
			// A new dialog is built on each tap and closed by its OK button.
			final Dialog lDialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.r_okdialogview);
			
			//設置標題
			TextView dialog_title = (TextView)lDialog.findViewById(R.id.dialog_title);
			dialog_title.setText("指示灯未闪烁");
			
			TextView dialog_message = (TextView)lDialog.findViewById(R.id.dialog_message);
			dialog_message.setText(R.string.config_reset_guide);
			
			Button lOkButton=((Button)lDialog.findViewById(R.id.ok));
			lOkButton.setText(R.string.str_ok);
			lOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lDialog.dismiss();					
				}
			});
			
			lDialog.show();
			
			break;
		}
		case R.id.next_btn:
		{
			// mActionMode may hold a string resource id or a layout view id, so it is compared
			// against both kinds; a value matching none of them makes Next do nothing.
			if(mActionMode == R.string.add_device_in_network)
			{
				// Wired: show the network cable notice next
				Intent aIntent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
				aIntent.putExtra("add_device_action", R.string.add_device_in_network);
				startActivityForResult(aIntent, 201);
			}
			else if (mActionMode == R.id.add_voice_qrcode_config_lay)
			{
				// Voice / QR code configuration: ask for the Wi-Fi name and password first
				Intent aIntent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceByInputWiFiPasswdActivity.class);
				aIntent.putExtra("add_device_action", mActionMode);
				startActivityForResult(aIntent, 201);
			}
			else if (mActionMode == R.id.add_device_and_config_wifi_by_ap_lay)
			{
				// AP hotspot configuration: ask for the Wi-Fi name and password first
				Intent aIntent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceByInputWiFiPasswdActivity.class);
				aIntent.putExtra("add_device_action", mActionMode);
				startActivityForResult(aIntent, 201);
			}
			else if(mActionMode == R.id.add_device_in_network_lay)
			{
				Intent aIntent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
				aIntent.putExtra("add_device_action", R.string.add_device_in_network);
				startActivityForResult(aIntent, 201);
			}
			else if(mActionMode == R.id.add_4g_dev_lay)
			{
				// 4G devices go through the wired flow
				Intent aIntent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
				aIntent.putExtra("add_device_action", R.string.add_device_in_network);
				startActivityForResult(aIntent, 201);
			}
			break;
		}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Any 201 result, with or without data, is passed upward and this screen closes.
		if(requestCode == 201)
		{
			this.setResult(201, data);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
