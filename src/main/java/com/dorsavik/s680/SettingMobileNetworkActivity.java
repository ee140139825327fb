/*
 * Shows a camera's mobile-network state and lets the user change its APN settings. onCreate shows
 * a spinner and sends a get request on a worker thread. The reply reaches mServiceStub, which
 * hands it to P2PMsgHandler on the main thread, and a 1047 reply fills mIPCNetMobileNetworkInfo_st
 * and the views. Saving copies the APN fields back into that same struct and sends it as JSON, and
 * the 1045 reply reports the outcome. A delayed runnable closes the spinner if no reply comes
 * within INITTIMEOUT.
 */
package com.dorsavik.s680;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMobileNetworkActivity extends Activity implements OnClickListener {
	private String TAG = "SettingMobileNetwork";
	private Button btnOk;
	private ImageButton btnCancel;
	private boolean successFlag = false;
	private String strDID;
	private int result;
	/**
	 * Milliseconds the spinner may stay up, both while loading and while saving, before runnable
	 * closes it.
	 */
	private static final int INITTIMEOUT = 9000;
	private final int OVER = 3;
	private final int TIMEOUT = 4;
	private boolean isTimerOver = false;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * The one struct that holds the camera's reply and the user's edits; a save sends it whole, so
	 * fields the screen does not edit go back as they were received.
	 */
	private JSONStructProtocal.IPCNetMobileNetworkInfo_st mIPCNetMobileNetworkInfo_st = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
	private BridgeService mBridgeService = BridgeService.mSelf;
	private TextView mobile_status_tv,mobile_ip_tv,mobile_netmask_tv,mobile_gateway_tv,mobile_dns1_tv,mobile_dns2_tv,mobile_signal_strength_tv;
	private Timer mTimerTimeOut;
	private ProgressDialog progressDialog,scanDialog;
	private PopupWindow popupWindow;


	/**
	 * Reply callback, which may run off the main thread. It only packs the message code and JSON
	 * text into a Message for P2PMsgHandler, so views are touched only on the main thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did,int msg,String strMsg)
		{
			Log.d(TAG, "msg:" + msg);
			Bundle ipcbd = new Bundle();
			Message ipcmsg = P2PMsgHandler.obtainMessage();
			ipcmsg.what = msg;
			ipcbd.putString("json",strMsg);
			ipcmsg.setData(ipcbd);
			P2PMsgHandler.sendMessage(ipcmsg);

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){

			switch (msg.what) {
				// result 1 shows success and closes the screen, 0 shows failure, and any other
				// value only sets successFlag.
				case OVER: {
					successFlag = true;
					if(result == 1){
						Log.d("tag", "over");
						showToast(R.string.wifi_set_success);
						finish();
					}else if(result == 0){
						showToast(R.string.wifi_set_failed);
					}
				}
				break;
				case TIMEOUT:
					if(scanDialog.isShowing()){
						scanDialog.cancel();
					}
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					break;
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

		}

	};
	/**
	 * Timeout for the spinner. Because the back key is consumed while the spinner shows, this
	 * runnable or a camera reply is what closes it.
	 */
	Runnable runnable = new Runnable(){   
		@Override
		public void run() {
			if(!successFlag){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		// The status bar becomes translucent, so a view of the same height in the header colour is
		// added to the decor view to fill the space behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		setContentView(R.layout.setting_mobile_network);
		progressDialog = new ProgressDialog(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));

		// The spinner is shown and its 9000 ms timeout posted before the request is sent, so a
		// reply can dismiss it.
		progressDialog.show();
		mHandler.postDelayed(runnable, INITTIMEOUT);

		findView();
		setListener();
		mBridgeService.setServiceStub(mServiceStub);
		// The get request runs on a worker thread; its reply comes back through mServiceStub as
		// message 1047.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cmds.IPCNetGetMobileNetwork(mServiceStub,strDID);
			}
		}).start();



	}

	/**
	 * Looks up the platform's own "status_bar_height" dimension by name and returns it in whole
	 * pixels.
	 */
	private static int getStatusBarHeight(Activity activity){
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
		Log.e("TAG",resourceId+" -> "+resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}
	@Override
	protected void onPause() {
		// The exit animation is set in onPause, before the superclass call.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	private void getDataFromOther() {
		Intent getIntent = this.getIntent();
		strDID = getIntent.getStringExtra("cameraid");
	}

	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Returning true for the back key stops the user from dismissing the spinner; other keys
		// are passed on.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					return true;
				}else{
					return false;
				}
			}
		});
		findViewById(R.id.apn_switch_lay).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.back);
		mobile_status_tv = (TextView) findViewById(R.id.mobile_status_tv);
		mobile_ip_tv = (TextView) findViewById(R.id.mobile_ip_tv);
		mobile_netmask_tv = (TextView) findViewById(R.id.mobile_netmask_tv);
		mobile_gateway_tv = (TextView) findViewById(R.id.mobile_gateway_tv);
		mobile_dns1_tv = (TextView) findViewById(R.id.mobile_dns1_tv);
		mobile_dns2_tv = (TextView) findViewById(R.id.mobile_dns2_tv);
		mobile_signal_strength_tv = (TextView) findViewById(R.id.mobile_signal_strength_tv);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view handled closes the popup if one is showing.
		if(popupWindow!=null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}
	

	private void updateUIFromNetStruct(){
		// Status 0 shows offline and hides the address details, 0x12 shows online, and any other
		// value shows unknown.
		if(mIPCNetMobileNetworkInfo_st.Status == 0){
			mobile_status_tv.setText(R.string.p2p_status_offline);
			findViewById(R.id.mobile_network_info_lay).setVisibility(View.GONE);
		}else if(mIPCNetMobileNetworkInfo_st.Status == 0x12){
			mobile_status_tv.setText(R.string.p2p_status_online);
		}else{
			mobile_status_tv.setText(R.string.p2p_status_unknown);
		}
		// map RSSI onto a coarse signal level
		int signalLevel = (mIPCNetMobileNetworkInfo_st.RSSI+25)/25;
		// Integer division truncates toward zero. For example, RSSI 75 gives (75+25)/25 = 4, the
		// top level; 50 gives 3, 25 gives 2, and 0 gives 1. Any RSSI below 25, negative ones
		// included, shows the lowest level.
		if(signalLevel>=4)
			mobile_signal_strength_tv.setText(R.string.wifi_signal_3);
		else if(signalLevel>=3)
			mobile_signal_strength_tv.setText(R.string.wifi_signal_2);
		else if(signalLevel>=2)
			mobile_signal_strength_tv.setText(R.string.wifi_signal_1);
		else
			mobile_signal_strength_tv.setText(R.string.wifi_signal_0);

		mobile_ip_tv.setText(mIPCNetMobileNetworkInfo_st.IP);
		mobile_netmask_tv.setText(mIPCNetMobileNetworkInfo_st.Netmask);
		mobile_gateway_tv.setText(mIPCNetMobileNetworkInfo_st.Gateway);
		mobile_dns1_tv.setText(mIPCNetMobileNetworkInfo_st.DNS1);
		mobile_dns2_tv.setText(mIPCNetMobileNetworkInfo_st.DNS2);
		// the APN settings as the camera has them, in the views the save reads
		((TextView) findViewById(R.id.apn_auto_tv)).setText(mIPCNetMobileNetworkInfo_st.AutoAPN ? R.string.str_auto_apn : R.string.str_manual_apn);
		// The manual APN fields are shown only when the camera reports a manual APN.
		findViewById(R.id.manual_apn_lay).setVisibility(mIPCNetMobileNetworkInfo_st.AutoAPN ? View.GONE : View.VISIBLE);
		((EditText) findViewById(R.id.apn_content_et)).setText(mIPCNetMobileNetworkInfo_st.APN);
		((EditText) findViewById(R.id.apn_user_et)).setText(mIPCNetMobileNetworkInfo_st.NetType);
		((EditText) findViewById(R.id.apn_pwd_et)).setText(mIPCNetMobileNetworkInfo_st.Passwd);
		// Dismissing here means the pending timeout later finds the spinner already closed.
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	@Override
	@SuppressLint("InflateParams")
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
			case R.id.cancel_btn:{
				finish();
				break;
			}
			case R.id.apn_switch_lay:{
				TextView apn_auto_tv = (TextView) findViewById(R.id.apn_auto_tv);
				View manual_apn_lay = findViewById(R.id.manual_apn_lay);
				// The toggle changes the struct directly, so the next save sends the chosen mode
				// even if no field was edited.
				if(mIPCNetMobileNetworkInfo_st.AutoAPN){
					mIPCNetMobileNetworkInfo_st.AutoAPN = false;
					apn_auto_tv.setText(R.string.str_manual_apn);
					manual_apn_lay.setVisibility(View.VISIBLE);
				}else{
					mIPCNetMobileNetworkInfo_st.AutoAPN = true;
					apn_auto_tv.setText(R.string.str_auto_apn);
					manual_apn_lay.setVisibility(View.GONE);
				}
				break;
			}
			case R.id.save_configuration: {
				EditText apn_content_et = (EditText) findViewById(R.id.apn_content_et);
				EditText apn_user_et = (EditText) findViewById(R.id.apn_user_et);
				EditText apn_pwd_et = (EditText) findViewById(R.id.apn_pwd_et);
				// All three fields are read even when auto APN hides them, so their last values
				// are still sent.
				mIPCNetMobileNetworkInfo_st.APN = apn_content_et.getText().toString();
				mIPCNetMobileNetworkInfo_st.NetType = apn_user_et.getText().toString();
				mIPCNetMobileNetworkInfo_st.Passwd = apn_pwd_et.getText().toString();
				String strSet = mIPCNetMobileNetworkInfo_st.toJSONString();
				// If the struct cannot be turned into JSON, nothing is sent, but the spinner still
				// shows until the timeout closes it.
				if(strSet!=null)
					Cmds.IPCNetSetMobileNetwork(mServiceStub, strDID, strSet);
				progressDialog.setMessage(getString(R.string.eth_setparams));
				progressDialog.show();
				// Removing the pending timeout first leaves only one runnable queued and restarts
				// the full 9000 ms for the save.
				mHandler.removeCallbacks(runnable);
				mHandler.postDelayed(runnable, INITTIMEOUT);
			}
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the stub that onCreate registered, so replies arriving after the screen closes
		// are not routed to it.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	public void showToast(String content) {
		Toast.makeText(SettingMobileNetworkActivity.this, content,
				Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId){
		Toast.makeText(SettingMobileNetworkActivity.this, getResources().getString(resId),Toast.LENGTH_LONG).show();
	}

	Runnable settingRunnable = new Runnable() {		
		@Override
		public void run() {
			if(!successFlag)
				showToast(R.string.wifi_set_failed);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler P2PMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int type = msg.what;
			String strMsg = b.getString("json");
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(strMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Text that does not parse as JSON is dropped without any message to the user.
			if(jsonObj==null)
				return;
			switch (type) {

				// mobile network info from the camera
				case 1047:{
					// The views are updated only when parseJSON reports success; otherwise the
					// spinner waits for the timeout.
					if(mIPCNetMobileNetworkInfo_st.parseJSON(jsonObj)){
						updateUIFromNetStruct();
					}
					break;
				}

				// result of setting the mobile network
				case 1045:{
					// The spinner is closed before "ret" is read, so a reply without "ret" still
					// closes it but shows no toast.
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					try {
						// ret 0 and 100 both count as success; any other value shows the failure
						// toast.
						switch (jsonObj.getInt("ret")) {
							case 100:
							case 0:{
								showToast(R.string.setting_mobile_network_setting_ok);
								break;
							}
							default:{
								showToast(R.string.setting_mobile_network_setting_failed);
								break;
							}

						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;

				}
			}
		}
	};

}
