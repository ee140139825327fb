/*
 * Second screen of the wired add-device guide: it shows a cable picture and instructions, then
 * opens AddDeviceActivity. Whatever AddDeviceActivity returns is passed to this screen's caller
 * under code 201, and this screen closes.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class AddDeviceNoticeConnectedToNetworkActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "AddDeviceNoticeConnectedToNetworkActivity";
	
	private ImageButton back;
	private Button next_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_ap_guide);
		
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
		
		ImageView notice_pic = (ImageView)findViewById(R.id.notice_pic);
		notice_pic.setImageResource(R.drawable.pic_network_connected);
		
		TextView title_textview = (TextView)findViewById(R.id.title_textview);
		// Title and detail texts are set in code, which replaces any text the layout defines.
		title_textview.setText("连接网线");
		
		TextView detail_textview = (TextView)findViewById(R.id.detail_textview);
		detail_textview.setText("请将设备插入网线，并且确保手机处于连网状态");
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
		case R.id.next_btn:
		{
			Intent aIntent = new Intent(AddDeviceNoticeConnectedToNetworkActivity.this, AddDeviceActivity.class);
			// Passes the fixed values camera_option 5 and isrootactivity false to
			// AddDeviceActivity.
			aIntent.putExtra("camera_option", 5);
			aIntent.putExtra("isrootactivity", false);
			startActivityForResult(aIntent, 201);
			break;
		}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any 201 result closes this screen and passes data upward, even a cancel with null data,
		// so the guide unwinds in one step.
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
