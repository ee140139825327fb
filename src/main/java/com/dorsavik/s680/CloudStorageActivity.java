/*
 * Lists the cameras held by BridgeService and opens RemoteVideoListActivity for the tapped one,
 * passing its id as "cameraid". On API 19 and later the status bar is made translucent and tinted.
 * A receiver for "camera_status_change" is registered in onCreate and unregistered in onDestroy,
 * and the back button closes the screen.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import object.p2pipcam.adapter.CloudDevListAdapter;
import object.p2pipcam.bean.CameraParamsBean;

public class CloudStorageActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private ImageButton back;
	private Button bntPhone;
	private Button bntRemote;
	private ListView listView;
	private CloudDevListAdapter mAdapter;
	/**
	 * Static and replaced on each onCreate; the adapter and onItemClick share this same list, so a
	 * row position is also its index here.
	 */
	private static ArrayList<CameraParamsBean> arrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		arrayList = BridgeService.mSelf.getCameraList();
		setContentView(R.layout.cloud_storage_layout);
		if (Build.VERSION.SDK_INT >= 19){
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.color_top_bg);
		}
		findView();
		setListener();
		mAdapter = new CloudDevListAdapter(this, arrayList,1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		broadcast = new MyStatusBroadCast();
		IntentFilter intent_update = new IntentFilter("camera_status_change");
		// This registration must stay paired with unregisterReceiver in onDestroy, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(broadcast, intent_update);
	}

	private void setListener() {
		bntPhone.setOnClickListener(this);
		bntRemote.setOnClickListener(this);
	}
	
	/**
	 * Sets or clears only the translucent status bit and leaves the other window flags as they
	 * are.
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private void findView() {
		bntPhone = (Button) findViewById(R.id.picture_phone);
		bntRemote = (Button) findViewById(R.id.picture_remote);
		listView = (ListView) findViewById(R.id.piclistview);
		back = (ImageButton)findViewById(R.id.back);
		// back is wired here and the two picture buttons in setListener, but onClick acts only on
		// back.
		back.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String did = arrayList.get(position).getDid();
		Intent intent = new Intent();
		intent.setClass(this, RemoteVideoListActivity.class);
		intent.putExtra("cameraid", did);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int id) {
		Toast.makeText(this, this.getResources().getString(id),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcast);
	}


	private MyStatusBroadCast broadcast;

	private class MyStatusBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
		}
	}
	
	
		
}
