/*
 * Sends the Wi-Fi SSID and password from the launching intent to a device over UDP broadcast,
 * waits for the device to answer and report that it joined the network, then registers it as a
 * camera and returns its uuid to the caller. onCreate reads the extras, wires the views, registers
 * a connectivity receiver and creates an idle BroadCastUdp thread. startConfigInLan starts that
 * thread and drives timeoutHandler: first a one-second loop that broadcasts the credentials, then,
 * once a device replies with its uuid, a one-second loop that queries it and advances the progress
 * bar. The UDP thread and the main thread share mRecvUUID, mOperation, mAddDeviceMode and
 * mProgress, and hand over control by posting messages to timeoutHandler. The second start button
 * instead routes to another activity or to the system Wi-Fi settings.
 */
package com.dorsavik.s680;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.WiFiConnector;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates ConfigWiFiAndAddDeviceActivityPermissionsDispatcher from these
 * annotations. onStart and onRequestPermissionsResult call it to request coarse location.
 */
@RuntimePermissions
public class ConfigWiFiAndAddDeviceActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ConfigWiFi";
	public static final int MIN_CLICK_DELAY_TIME = 4200; 
	/**
	 * onResume and isIPCopened use this prefix to recognise device access-point SSIDs, both bare
	 * and with a leading quote.
	 */
	private static final String mConfigWiFiPrefix = "IPC";
	private static final String mConfigWiFiPassword = "12345678";
	private ScanResult mPreviousScanResult = null;
	/**
	 * A listener on port 8601. Only message 4 of timeoutHandler creates and starts it.
	 */
	DeviceBroadCastUdp mBroadcastReciever;
	private Button start_config,start_config1;
	private Button back;
	private CheckBox wifi_pwd_show_chb;
	private EditText wifi_ssid_et,wifi_pwd_et;
	private LinearLayout ll_wifi_ssid;
	private TextView tv_config_notice;
	private TextView config_page_title_tv;
	private WifiManager mWifiManager;
	private BridgeService mBridgeService;
	private String debugStr = "";
	private ProgressDialog progressDialog;
	private String configTargetWiFi = "";
	private BroadCastUdp mBroadCastUdp;
	private int mProgress = 0;
	private final int CONFIG_OPERATE_NONE = 0;
	private final int CONFIG_OPERATE_ENABLE_WIFI = 1;
	private final int CONFIG_OPERATE_CONNECT_TARGET_WIFI = 2;
	private final int CONFIG_OPERATE_SEND_CONNECT_DATA = 3;
	private final int CONFIG_OPERATE_PEER_RECV_CONNECT_DATA = 4;
	private final int CONFIG_OPERATE_PEER_CONNECT_TO_TARGET_NETWORK = 5;
	/**
	 * Only NONE, ENABLE_WIFI and PEER_RECV_CONNECT_DATA are ever assigned. The connectivity
	 * receiver refreshes the SSID field only in NONE or ENABLE_WIFI, and CONFIG_SEARCH_DEV acts
	 * only in PEER_RECV_CONNECT_DATA.
	 */
	private int mOperation = CONFIG_OPERATE_NONE;//0: None 1: Enable Wifi 2: Connect Target Wifi 3: Send connect data 4: Peer receive connect data 5: Peer connect to target network and the peer will send UDP data
	/**
	 * Read from the "add_device_action" extra, with -1 when absent. 2 retitles the page and routes
	 * start_config1 to SmartLinkAndVoiceWiFiConfigActivity. showAPConfigDialog sets 3 so the next
	 * onResume starts LAN config. The UDP thread sets 4 when the device acknowledges the
	 * credentials, which keeps CONFIG_SEARCH_DEV rescheduling, and sets 5 once the device reports
	 * a connection, which stops it.
	 */
	private int mAddDeviceMode = -1;
	/**
	 * These are message codes for timeoutHandler. onStop and cancelAllDelayMessage remove them by
	 * their literal values 1 to 3, alongside the raw codes 0, 4, 5 and 6.
	 */
	private final static int CONFIG_SEND_SSID_PWD_IN_AP = 1;
    private final static int CONFIG_SEARCH_DEV = 2;
    private final static int CONFIG_DEV_CONNECTED_TO_WIFI = 3;

	/**
	 * Posted 300 ms after onCreate and after every onResume; the message content is ignored. It
	 * fills the SSID field with the SSID of the current Wi-Fi connection.
	 */
	Handler permittionRequestHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			// With Wi-Fi off it only shows a toast and leaves the SSID field unchanged.
			if(!mWifiManager.isWifiEnabled()){
				Toast.makeText(ConfigWiFiAndAddDeviceActivity.this, R.string.no_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			if(mWifiManager == null){
				Log.e(TAG, "mWifiManager is null");
				return;
			}
			
			WifiInfo info = mWifiManager.getConnectionInfo();
			if(info == null){
				Log.e(TAG, "mWifiManager.getConnectionInfo() failed!");
				return;
			}
			String ssid = info.getSSID();
			int nwid = info.getNetworkId();
			// When a saved configuration has the same network id, its SSID replaces the one from
			// getConnectionInfo. The list can be null, so the loop is guarded.
			List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();    
			if(wifiConfigList != null)
			for(WifiConfiguration wifiConfiguration:wifiConfigList){    
				if(wifiConfiguration.networkId == nwid){    
					ssid = wifiConfiguration.SSID;
					break;    
				}    
			}
			Log.d(TAG, "ssid:"+ssid);
			if(ssid != null){
				// A value such as "\"Home\"" has its first and last characters dropped, giving
				// Home. Any other value is used as it is.
				if(ssid.charAt(0) == '"'){
					wifi_ssid_et.setText(ssid.subSequence(1, ssid.length()-1));
				}else{
					wifi_ssid_et.setText(ssid);
				}
			}
		}
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MyBroadCast mMyReceiver;
	
	/**
	 * Filled from the "camera_pwd" and "cameraid" extras. These values, not the edit-text
	 * contents, are what searchDevice broadcasts.
	 */
	private String wifi_psw = "", wifi_ssid = "";
	/**
	 * Reset by startConfigInLan and incremented on each send tick; it is only read by a log line.
	 */
	private int mTryTimes = 0;
	private String mTargetApName = "";
	
	private int mTick = 0;
	private long mPreTime = 0;
	
	/**
	 * Runs on the main thread as the configuration state machine. Each message first checks
	 * whether the progress dialog is full; if it is, the dialog is dismissed and a timeout toast
	 * is shown.
	 */
	private Handler timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog != null){
				if(progressDialog.getProgress() >= progressDialog.getMax()){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
						showToast(R.string.smartlink_config_timeout);
					}
				}
			}
			mTick++;
			// Message 5, which the UDP thread posts when its receive loop ends, matches no case,
			// so only the check above and mTick run for it.
			switch(msg.what){
			case 0:
				break;
			// Rebroadcasts the credentials once a second and reschedules itself until the UDP
			// thread or Cancel removes it. Progress starts at 5 and rises 5 per tick up to a cap
			// of 30: 10, 15, 20, 25, 30, 30 and so on.
			case CONFIG_SEND_SSID_PWD_IN_AP:
			{
				// While the network is reported down the send is skipped, but the loop still
				// reschedules itself.
				if(mNetworkConnected){
					mBroadCastUdp.searchDevice(wifi_ssid, wifi_psw);
				}
				Message searchMsg = new Message();
				searchMsg.what = CONFIG_SEND_SSID_PWD_IN_AP;
				timeoutHandler.sendMessageDelayed(searchMsg, 1000);
				mTryTimes++;
				mProgress += 5;
				if(mProgress > 30){
					mProgress = 30;
				}
				progressDialog.setProgress(mProgress);
			}
			break;
			// Progress rises by 4 below 70 and by 1 from 70 on. Starting at 30, ten ticks reach 70
			// and thirty more reach 100, so timeoutNotice fires after about 40 seconds without
			// success.
			case CONFIG_SEARCH_DEV:
				if(mOperation == CONFIG_OPERATE_PEER_RECV_CONNECT_DATA){
					// Once progress passes 65, a device uuid that the bridge service does not yet
					// know is added, with the uuid as both id and name and the literal credentials
					// shown.
					if(mProgress > 65 && mRecvUUID != null){
						CameraParamsBean camera = mBridgeService.getCamera(mRecvUUID);
						if(camera == null){
							String uid = mRecvUUID;
							mBridgeService.addCamera(uid, mRecvUUID, "admin", "admin");
						}
					}
					if(mProgress >= 70){
						mProgress += 1;
					}else{
						mProgress +=4;
					}
					if(mProgress >= 100){
						timeoutNotice();
					}else{
						progressDialog.setProgress(mProgress);
						if(mNetworkConnected){
							mBroadCastUdp.getConfigDevice();
						}

						Log.w(TAG, "CONFIG_SEARCH_DEV mTryTimes:"+mTryTimes+" mAddDeviceMode:"+mAddDeviceMode);

						// Only mode 4 reschedules. Mode 5, set when the device reports a
						// connection, ends this loop.
						if(mAddDeviceMode == 4){
							Message searchMsg = new Message();
							searchMsg.what = CONFIG_SEARCH_DEV;
							timeoutHandler.sendMessageDelayed(searchMsg, 1000);
						}

						// A second success path: if the bridge service reports this camera with
						// status 2, the progress dialog closes and the success dialog opens.
						CameraParamsBean camera = null;
						if(mRecvUUID != null){
							camera = mBridgeService.getCamera(mRecvUUID);
						}
						if(camera != null){
							if(camera.getStatus() == 2){//Online
								if(progressDialog != null){
									if(progressDialog.isShowing()){
										progressDialog.dismiss();
									}
								}
								final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
								lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								lDialog.setContentView(R.layout.r_okdialogview);
								((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
								((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_add_dev_success);
								((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);								
								((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {					
									@Override
									public void onClick(View arg0) {
										configDevWifiSuccess(mRecvUUID);
										lDialog.dismiss();
									}
								});
								lDialog.show();							
							}
						}
					}
				}
				break;
			// Posted by the UDP thread one second after the device reports a connection. The
			// broadcast thread is stopped and dropped before the success dialog opens, and OK
			// returns mRecvUUID to the caller.
			case CONFIG_DEV_CONNECTED_TO_WIFI:{
				Log.d(TAG, "CONFIG_DEV_CONNECTED_TO_WIFI");

				String uuid = (String)msg.obj;
				if(mBroadCastUdp != null){
					mBroadCastUdp.mStarting = false;
					mBroadCastUdp.closesocket();
					mBroadCastUdp = null;
				}
				if(progressDialog != null){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
				final Dialog lDialog = new Dialog(ConfigWiFiAndAddDeviceActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okdialogview);
				((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
				((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_add_dev_success);
				((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);								
				((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						configDevWifiSuccess(mRecvUUID);						
						lDialog.dismiss();	
					}
				});
				lDialog.show();
			}
			break;
			// Starts the port-8601 listener and begins a separate progress loop that fires every 5
			// seconds on code 6.
			case 4:
			{
				mBroadcastReciever = new DeviceBroadCastUdp();
				mBroadcastReciever.start();
				Message searchMsg = new Message();
				searchMsg.what = 6;
				timeoutHandler.sendMessageDelayed(searchMsg, 5000);
			}
			break;
			// Each tick adds 1 to the dialog's progress and reschedules before checking. From 0 it
			// takes 100 ticks, about 500 seconds, before the timeout toast and finish.
			case 6:{
				progressDialog.incrementProgressBy(1);
				Message searchMsg = new Message();
				searchMsg.what = 6;
				timeoutHandler.sendMessageDelayed(searchMsg, 5000);
				if(progressDialog.getProgress() >= 100){
					showToast(R.string.smartlink_config_timeout);
					finish();
				}
			}
		}
		}
	};
	
	private boolean hasAdddevice = false;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.config_and_add_device);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.color_top_bg);
		}
		getDateFromIntent();
		// The static service instance is dereferenced below without a null check, so it must exist
		// before this activity starts.
		mBridgeService = BridgeService.mSelf;
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();				
		initViews(); 
		setListener();
		Message msg = new Message();
		msg.what = 0;
		permittionRequestHandler.sendMessageDelayed(msg, 300);
		mBridgeService.setServiceStub(mServiceStub);
		mMyReceiver = new MyBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mMyReceiver, filter);
		// Called only to fill iplist; its return value is not used.
		getLocalIPAddress();
		mWiFiConnector = new WiFiConnector(mWifiManager);
		// Created idle; startConfigInLan starts it.
		mBroadCastUdp = new BroadCastUdp();
	}
	
	/**
	 * Reads the mode and the credentials. finish only schedules the close, so onCreate still runs
	 * to its end when an extra is missing.
	 */
	private void getDateFromIntent() {
		Intent intent = getIntent();	
		mAddDeviceMode = intent.getIntExtra("add_device_action", -1);
		Log.e(TAG, "mAddDeviceMode="+mAddDeviceMode);
		wifi_psw = intent.getStringExtra("camera_pwd");
		wifi_ssid = intent.getStringExtra("cameraid");
		if((wifi_psw == null) || (wifi_ssid == null)){
			finish();
		}
	}
 
	private void initViews() {
		back = (Button) findViewById(R.id.return_back);
		start_config = (Button) findViewById(R.id.start_config);
		start_config1 = (Button) findViewById(R.id.start_config1);
		wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
		wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
		wifi_pwd_show_chb = (CheckBox)findViewById(R.id.wifi_pwd_show_chb);
		ll_wifi_ssid=(LinearLayout)findViewById(R.id.ll_wifi_ssid);
		tv_config_notice=(TextView)findViewById(R.id.tv_config_notice);	

		// Mode 2 retitles the page and hides the notice text.
		if(mAddDeviceMode == 2){
			config_page_title_tv = (TextView) findViewById(R.id.config_page_title_tv);
			config_page_title_tv.setText(R.string.config_wifi_and_add_device);
			tv_config_notice.setVisibility(View.GONE);
		}
	}

	private void setListener(){
		back.setOnClickListener(this);
		wifi_pwd_show_chb.setOnClickListener(this);
		start_config.setOnClickListener(this);
		start_config1.setOnClickListener(this);
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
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
	
	/**
	 * Turns mobile data off through methods looked up by name at runtime: setDataEnabled on
	 * TelephonyManager from Lollipop on, setMobileDataEnabled on ConnectivityManager before that.
	 * Any exception from the lookup or the call is only printed.
	 */
	private void setMobileNetWorkDisable(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Object classItem;
        if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.LOLLIPOP){
            classItem = telephonyManager;
        }else{
            classItem = connectivityManager;
        }
		String methodName;
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.LOLLIPOP){
			methodName = "setDataEnabled";
		}else{
			methodName = "setMobileDataEnabled";
		}
		Class<?> cmClass = classItem.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;
		Method method;
		try 
		{
			method = cmClass.getMethod(methodName, argClasses);
			method.invoke(classItem, false);
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume -----------------------------------mAddDeviceMode="+mAddDeviceMode);
		Message msg = new Message();
		msg.what = 0;
		permittionRequestHandler.sendMessageDelayed(msg, 300);
		if(mAddDeviceMode == 3){
			if(!wifi_ssid_et.getText().toString().startsWith(mConfigWiFiPrefix) && !wifi_ssid_et.getText().toString().startsWith("\""+mConfigWiFiPrefix)){
				final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okcanceldialogview);
				((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_tittle_apconfig);
				((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_notice_ap_name_invalid);
				((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);				
				((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						lDialog.dismiss();
					}
				});
				((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						startConfigInLan();
						lDialog.dismiss();
						
					}
				});				
				lDialog.show();
			}else{
				startConfigInLan(); 
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_back:
			finish();
			break;

		case R.id.start_config:
			startConfigInLan(); 
			break;
			
		case R.id.start_config1:
			// On a 5 GHz connection the user must confirm first. The OK button then takes the same
			// mode-2 or AP-config route as the direct path below, and the break skips that path.
			if(isWifi5G(this)){
				final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okcanceldialogview);
				((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_not_support_5G_wifi);
				((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_ask_go_ahead);
				((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);				
				((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						lDialog.dismiss();
					}
				});
				((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(mAddDeviceMode == 2){
							Intent intent = new Intent(ConfigWiFiAndAddDeviceActivity.this, SmartLinkAndVoiceWiFiConfigActivity.class);
							// The extra carries a string resource id as its int value.
							intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
							intent.putExtra("cameraid", wifi_ssid);
							intent.putExtra("camera_pwd", wifi_psw);
							startActivityForResult(intent, 201);
						}else{
							showAPConfigDialog();
						}
						lDialog.dismiss();	
						
					}
				});				
				lDialog.show();
				break;
			}
			if(mAddDeviceMode == 2){
				Intent intent = new Intent(this, SmartLinkAndVoiceWiFiConfigActivity.class);
				intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
				intent.putExtra("cameraid", wifi_ssid);
				intent.putExtra("camera_pwd", wifi_psw);
				startActivityForResult(intent, 201);
			}else{
				showAPConfigDialog();
			}
			break;
		case R.id.wifi_pwd_show_chb:
			// Shows the password as visible text with the cursor moved to its end, or masks it
			// again.
			Boolean show = ((CheckBox)v).isChecked();
			if(show){
				wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		        wifi_pwd_et.setSelection(wifi_pwd_et.getText().toString().length());
			}else{
		        wifi_pwd_et.setInputType((InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT));
			}			 
			break;
		default:
			break;
		}
	}

	/**
	 * Disables mobile data first. If Wi-Fi is off it offers the settings screen and sets
	 * ENABLE_WIFI. Otherwise it sets mode 3 and opens Wi-Fi settings, and onResume continues the
	 * flow when the user comes back.
	 */
	private void showAPConfigDialog(){
		setMobileNetWorkDisable();
		if(!mWifiManager.isWifiEnabled()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_notice_enable_wifi)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(false)
			.setPositiveButton(R.string.str_ok, 
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mOperation = CONFIG_OPERATE_ENABLE_WIFI;
					startActivity(new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS));
					dialog.cancel();
				}
				})
			.setNegativeButton(null, null);
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		Log.i("start_config", wifi_ssid +"++++psw:+++"+wifi_psw);
		mAddDeviceMode = 3;
		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}
	
	/**
	 * Does nothing when the SSID extra is empty. The thread is recreated after Cancel or success
	 * has nulled it, and the mStarting flag keeps an already running thread from being started
	 * twice.
	 */
	private void startConfigInLan(){
		if(!wifi_ssid.equals("")){
			if(mBroadCastUdp == null){
				mBroadCastUdp = new BroadCastUdp();
			}
			if(!mBroadCastUdp.mStarting){
				mBroadCastUdp.mStarting = true;
				mBroadCastUdp.start();
			}
			mTryTimes = 0;
			mOperation = CONFIG_OPERATE_NONE;
			// The first send fires after 1 ms. mProgress is set to 5 so that this tick shows 10.
			timeoutHandler.sendEmptyMessageDelayed(CONFIG_SEND_SSID_PWD_IN_AP, 1);			
			mProgress = 5;
			ShowProgressDialog();	
		}		
	}
	
	/**
	 * 弹出对话框
	 */
	private void ShowProgressDialog() {
		// A new dialog is built on every call. The second setCancelable(false) wins, so only the
		// Cancel button closes it; that button removes messages 0 to 5 and closes the socket.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getText(R.string.configuring));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0); 
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				timeoutHandler.removeMessages(0);
				timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
				timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
				timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
				timeoutHandler.removeMessages(4);
				timeoutHandler.removeMessages(5);
				mOperation = CONFIG_OPERATE_NONE;
				dialog.dismiss();	
				if(mBroadCastUdp != null){
					mBroadCastUdp.closesocket();
					mBroadCastUdp = null;
				}
			}
		});
		
		progressDialog.show();
	} 
	
	/**
	 * startScan is asynchronous, so the results read here can come from an earlier scan. Returns
	 * true when any SSID begins with the device prefix.
	 */
	private boolean isIPCopened(){
		boolean ret = false;
		mWifiManager.startScan();
		List<ScanResult> scanResults = mWifiManager.getScanResults();
		for (ScanResult result : scanResults) {
			String ssid = result.SSID;
			if(ssid.startsWith(mConfigWiFiPrefix) || ssid.startsWith("\""+mConfigWiFiPrefix)){
				ret = true;
				break;
			}
		}
		return ret;
	}
		/**
		 * Up to API 21 the frequency comes from the scan result whose SSID matches the saved one
		 * with its first and last characters stripped; later APIs read it from the connection.
		 * Values strictly between 4900 and 5900 MHz count as 5 GHz: 5180 gives true, while 2437,
		 * or 0 when nothing matches, gives false.
		 */
		public static boolean isWifi5G(Context context) {
			boolean is5G = false;
			WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			int frequency = 0;
			if(Build.VERSION.SDK_INT <= 21){
				String ssid = info.getSSID();
				int nwid = info.getNetworkId();
				List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();    
				if(wifiConfigList != null)
				for(WifiConfiguration wifiConfiguration:wifiConfigList){    
					if(wifiConfiguration.networkId == nwid){    
						ssid = wifiConfiguration.SSID;
						break;
					}    
		        }
		        if(ssid != null && ssid.length() > 2){
		        	ssid = ssid.substring(1, ssid.length()-1);
		        	List<ScanResult> results = wifiManager.getScanResults();  
		        	for(ScanResult result:results){
		        		if(result.SSID.equals(ssid)){
		        			frequency = result.frequency;
		        			break;
		        		}
		        	}
		        }
			}else{
				frequency = info.getFrequency();
			}
			if(frequency > 4900 && frequency < 5900){
				is5G = true;
			}
			return is5G;
		}
				
	
	/**
	 * Removes the camera that the search tick may have added, then shows a timeout dialog whose OK
	 * cancels every pending tick and finishes the activity.
	 */
	private void timeoutNotice(){
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}			
		}
		if(mRecvUUID != null){
			mBridgeService.deleteCamera(mRecvUUID);
		}
		final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okdialogview);
		((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
		((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.smartlink_config_timeout);
		((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
		((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				cancelAllDelayMessage();
				finish();
				lDialog.dismiss();												
			}
		});
		lDialog.show();
	}
	/**
	 * Returns result code 201 with the uuid in "cameraid".
	 */
	private void configDevWifiSuccess(String uuid) {
		cancelAllDelayMessage();
		Intent intent = new Intent();
		intent.putExtra("cameraid", uuid);
		this.setResult(201, intent);
		finish();
	}
	@Override
	public void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void showToast(int msgId){
		Toast.makeText(this, getResources().getString(msgId), Toast.LENGTH_LONG).show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	private CameraParamsBean cameraParamsBean;
	WiFiConnector mWiFiConnector;
	int devType;
	int wifiStatus;
	private String mRecvUUID = null;

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the location-permission check on every start.
        ConfigWiFiAndAddDeviceActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(ConfigWiFiAndAddDeviceActivity.this);
    }

	@Override
	protected void onStop() {
		super.onStop();
        timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
        timeoutHandler.removeMessages(2);
        timeoutHandler.removeMessages(3);
        timeoutHandler.removeMessages(4);
        timeoutHandler.removeMessages(5);
        timeoutHandler.removeMessages(6);
	}

	@Override
	protected void onDestroy() {
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
		mOperation = CONFIG_OPERATE_NONE;
		if(mBroadCastUdp != null){
			mBroadCastUdp.mStarting = false;
			mBroadCastUdp.closesocket();
			mBroadCastUdp = null;
		}
		unregisterReceiver(mMyReceiver);
		mBridgeService.unbindSetNull(mServiceStub);
		super.onDestroy();
	}
	
	/**
	 * Tracks mNetworkConnected: false when no active network is connected, true otherwise. On a
	 * Wi-Fi connection in state NONE or ENABLE_WIFI it re-enables the start button and refreshes
	 * the SSID field.
	 */
	private class MyBroadCast extends BroadcastReceiver{
		 @Override
		    public void onReceive(Context context, Intent intent) {
		        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
		            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		            NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
		            if (networkInfo == null || !networkInfo.isConnected()) {
		            	mNetworkConnected = false;
		                return;
		            }
		            
		            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
		            	WifiInfo info = mWifiManager.getConnectionInfo();
		            	if(mOperation == CONFIG_OPERATE_ENABLE_WIFI || mOperation == CONFIG_OPERATE_NONE){
							start_config.setClickable(true);
							
							String ssid = info.getSSID();
							int nwid = info.getNetworkId();
							List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();    
							if(wifiConfigList != null)
							for(WifiConfiguration wifiConfiguration:wifiConfigList){    
								if(wifiConfiguration.networkId == nwid){    
									ssid = wifiConfiguration.SSID;
									break;    
								}    
							}		
							if(ssid != null){								
								if(ssid.charAt(0) == '"'){
									ssid = ssid.subSequence(1, ssid.length()-1).toString();
								}
								wifi_ssid_et.setText(ssid);
							}
						}
		            }
		            mNetworkConnected = true;
		        }
		 }  	
	}
	/**
	 * Listens on port 8601 for JSON with a SmLinkReport object. An "IpOk" status opens
	 * AddDeviceActivity with its DID and ends the loop; "IpSetting" is ignored.
	 */
	public class DeviceBroadCastUdp extends Thread{
		private int DEFAULT_PORT = 8601;
		private final int MAX_DATA_PACKET_LENGTH = 1024;
	    private byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
	    private DatagramSocket udpSocket;
	    public boolean mStarting = true;
	    public void closesocket(){
	    	if(udpSocket != null){
	    		udpSocket.close();
	    	}
	    }
	 	@Override
	    public void run() { 
	        DatagramPacket pack;
	        try {
	        	udpSocket = new DatagramSocket(DEFAULT_PORT);
	            pack = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
	        } catch (Exception e) {
	        	Log.e(TAG, e.toString());
	            return;
	        }
	        while(mStarting)
	        {
	        	try {
	            	udpSocket.receive(pack);
	            } catch (Exception e) {
	            	Log.e(TAG, e.toString());
	                continue;
	            }
	        	if(pack.getLength() == 0) {
                    continue; // an empty packet is not handled
                }	 
	        	// Decodes the received bytes with the platform default charset.
	        	String json = new String(buffer, 0, pack.getLength()); 
                Log.d(TAG, "json:"+json);
                
                try {
					JSONObject jo = new JSONObject(json);					
					JSONObject jo1 = jo.getJSONObject("SmLinkReport");
					String status = jo1.getString("Status");
					if(status.contentEquals("IpSetting")){					
					}else if(status.contentEquals("IpOk")){
						String ip = jo1.getString("IP");
						String did = jo1.getString("DID");
						Log.d(TAG, "status:"+status +" ip:"+ip+" did:"+did);
						Intent intent = new Intent(ConfigWiFiAndAddDeviceActivity.this, AddDeviceActivity.class);
						intent.putExtra("add_device_action", R.string.config_wifi_and_add_device);
						intent.putExtra("cameraid", did);
						startActivityForResult(intent, 201);
						if(!udpSocket.isClosed()){
							udpSocket.close();
						}
						mStarting = false;
						break;						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        if(udpSocket != null){
	        	udpSocket.close();
	        }
	 	}
	}
	/**
	 * Owns one socket on port 8600 that is shared by the receive loop in run and by the
	 * short-lived sender threads. Socket creation is synchronized on this object so that only one
	 * socket is opened.
	 */
	public  class BroadCastUdp extends Thread{
		private int DEFAULT_PORT = 8600;
		private final int MAX_DATA_PACKET_LENGTH = 1024;			//缓冲区大小
	    private byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];	//数据缓冲区
	 
	    private DatagramSocket udpSocket;
	    public volatile boolean mStarting = false;
	    private final int SET_CONFIG_WIFI_CMD = 0x111;
	    private final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
	    private final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
	    private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
	    private final int START_CODE = 0x4844;
	    
	    /**
	     * Builds a 132-byte packet on a new thread: 'D', 'H', 0x11 and 1 as the header, the SSID
	     * from byte 4 and the password from byte 68. Each value must fit in 64 bytes in the
	     * default encoding, or arraycopy throws. Send errors are swallowed.
	     */
	    public void searchDevice(final String ssid, final String pwd){
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					byte []searchData = new byte[132];
					for(int i = 0 ;i<132;i++){
						searchData[i] = 0;
					}
					searchData[0] = 'D';
				    searchData[1] = 'H';
				    searchData[2] = (byte)0x11;
				    searchData[3] = 1;
				    byte byteSsid[] = ssid.getBytes();
				    System.arraycopy(byteSsid, 0, searchData, 4, byteSsid.length);
				    byte t[] = pwd.getBytes();
				    System.arraycopy(t, 0, searchData, 68, t.length);
				    try {
				    	synchronized(BroadCastUdp.this){
				    	if(udpSocket == null){
				    		udpSocket = new DatagramSocket(DEFAULT_PORT);
				    		udpSocket.setBroadcast(true);
				    	}
				    	}
				    	DatagramPacket dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
						dataPacket.setAddress(InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255"))); 	// 此处比较特殊，需要发给对方
			    		dataPacket.setData(searchData);
			    		dataPacket.setLength(132);
			    		dataPacket.setPort(DEFAULT_PORT);
			    		udpSocket.send(dataPacket);
			    		Log.e("udpSocket", "udpSocket.send(searchData)++"+searchData.toString());
					} catch (Exception e) {
						
					}		
				}
			}).start();
	    }
	    /**
	     * Sends a 36-byte query with header byte 18 and the uuid bytes from offset 4. It is
	     * skipped while no uuid of at least 5 characters is known, and a uuid over 32 bytes makes
	     * arraycopy throw.
	     */
	    public void getConfigDevice(){
	    	new Thread(new Runnable() {			
				@Override
				public void run() {
					if(mRecvUUID == null){
						return;
					}
					if(mRecvUUID.length() < 5){
						return;
					}
					byte []searchData = new byte[36];
					for(int i = 0 ;i<36;i++){
						searchData[i] = 0;
					}
					searchData[0] = 'D';
				    searchData[1] = 'H';
				    searchData[2] = 18;
				    searchData[3] = 1;
				    byte uuid[] = mRecvUUID.getBytes();
				    System.arraycopy(uuid, 0, searchData, 4, uuid.length);
				    try {
				    	synchronized(BroadCastUdp.this){
				    	if(udpSocket == null){
				    		udpSocket = new DatagramSocket(DEFAULT_PORT);
				    		udpSocket.setBroadcast(true);
				    	}
				    	}
				    	DatagramPacket dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			    		dataPacket.setAddress(InetAddress.getByName(System.getProperty("s680.broadcast.address", "255.255.255.255"))); 	// 此处比较特殊，需要发给对方
			    		dataPacket.setData(searchData);
						dataPacket.setLength(36);
						dataPacket.setPort(DEFAULT_PORT);
			    		udpSocket.send(dataPacket);	
					} catch (Exception e) {
						
					}		
				}
			}).start();
	    }
	    /**
	     * Clears the loop flag, then closes the socket; the close makes a blocked receive in run
	     * throw, so the loop ends.
	     */
	    public void closesocket(){
	    	mStarting = false;
	    	if(udpSocket != null){
	    		udpSocket.close();
	    	}
	    }
	 	@Override
	    public void run() { 
	        DatagramPacket pack;
	        try {
	        	synchronized(BroadCastUdp.this){
	        	if(udpSocket == null){
	        		udpSocket = new DatagramSocket(DEFAULT_PORT);	        		
	        	}
	        	}
	            pack = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
	        } catch (Exception e) {
	        	mStarting = false;
	            return;
	        }
	        
	        mStarting = true;
	        int tryTimes = 0;
	        while(mStarting){
	        	tryTimes++;
	        	try {
	            	udpSocket.receive(pack);
	            } catch (Exception e) {
	                continue;
	            }
	        	if(pack.getLength() == 0) {
                    continue; // an empty packet is not handled
                }	        	
	        	byte recvPack[] = new byte[buffer.length - 8];	        		        	
	        	System.arraycopy(buffer, 8, recvPack, 0, recvPack.length);
	        	String jsonStr = "";
	        	try {
					jsonStr = new String(recvPack, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					continue;
				}	 
                Log.e(TAG, "Recv json:"+jsonStr);
                
                if(isLocalIP(pack.getAddress().getHostAddress())){
                	continue;
                }
                
                JSONObject switchObj = null;
                try {
					switchObj = new JSONObject(jsonStr);					
					
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
                if(switchObj == null){
                	continue;
                }
				// A reply that has "pwd" and "uuid" acknowledges the credentials: the uuid is
				// stored, sending stops and the search loop starts in mode 4. A reply without
				// "pwd" throws and is handled in the catch block as a status report.
				String pwd = null;
				String uuid = null;
				try {
					pwd = switchObj.getString("pwd");
	                uuid = switchObj.getString("uuid");
					mRecvUUID = uuid;
					mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;
					timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
					timeoutHandler.sendEmptyMessageDelayed(CONFIG_SEARCH_DEV, 1000);
					mAddDeviceMode = 4;
					        	        	
				} catch (JSONException e) {
					e.printStackTrace();
					{
						try{
			                uuid = switchObj.getString("uuid");
                            devType = switchObj.getInt("type");
                            wifiStatus = switchObj.getInt("wifiStatus");
                            // If no uuid was recorded yet, contentEquals throws, and the inner
                            // catch re-enters the search state.
                            if(!uuid.contentEquals(mRecvUUID)){
							    Log.e(TAG, "Recv different uuid in config progress!!!");
                            }
			            	Log.e(TAG, "wifiStatus:--------->"+wifiStatus+" tryTimes:"+tryTimes);	
			            	// A wifiStatus of 10 means the device is still in AP mode, for example
			            	// {"uuid":"X","type":1,"wifiStatus":10}, and the loop keeps listening.
			            	// Any other value closes the socket and returns, which skips the
			            	// cleanup below.
			            	if(wifiStatus != 10){//wifiStatus: Connect is Succeed!	
								mAddDeviceMode = 5;
								if(uuid != null){
									if(uuid.equals("")){
										Log.e(TAG, "protocol invalid!-->"+jsonStr);
									}else{
							            timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
										Message msg = new Message();
										msg.what = CONFIG_DEV_CONNECTED_TO_WIFI;
										msg.obj = uuid;
										timeoutHandler.sendMessageDelayed(msg, 1000);
									}
								}else{
									Log.e(TAG, "protocol invalid!-->"+jsonStr);
								}	
								if(!udpSocket.isClosed()){
						        	udpSocket.close();
						        }
								return;
			            	}else{
			            		Log.e(TAG, "Dev still in AP mode!");
			            	}
						}catch(Exception e1){
							// A report missing uuid, type or wifiStatus lands here and forces an
							// immediate search tick.
							mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;
							timeoutHandler.sendEmptyMessage(CONFIG_SEARCH_DEV);
							e1.printStackTrace();
						}
					}
				}          
	        }
	        Log.e(TAG, "------------mStarting:"+mStarting+" tryTimes:"+tryTimes);
	        // Reached when closesocket ends the loop. Pending ticks are cleared, the dialog is
	        // closed and the start button is disabled until the connectivity receiver sees Wi-Fi
	        // again in state ENABLE_WIFI.
	        runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        timeoutHandler.removeMessages(0);
			        timeoutHandler.removeMessages(CONFIG_SEND_SSID_PWD_IN_AP);
			        timeoutHandler.removeMessages(CONFIG_SEARCH_DEV);
			        timeoutHandler.removeMessages(CONFIG_DEV_CONNECTED_TO_WIFI);
			        timeoutHandler.removeMessages(4);
			        timeoutHandler.removeMessages(5);
			        progressDialog.dismiss();
			        mOperation = CONFIG_OPERATE_ENABLE_WIFI;
					start_config.setClickable(false);
					timeoutHandler.sendEmptyMessage(5);
				}
			});
	        mStarting = false;
	        if(!udpSocket.isClosed()){
	        	udpSocket.close();
	        }
	        udpSocket = null;
	 	}		 
	}
	
	/**
	 * Appends every non-loopback address to iplist, ignoring socket errors; it always returns
	 * null.
	 */
	private String getLocalIPAddress(){
		try {
		NetworkInterface intf;
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
		{
			intf = en.nextElement();	        
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
			{
				InetAddress inetAddress = enumIpAddr.nextElement();			
				if (!inetAddress.isLoopbackAddress()) 
				{
					iplist.add(inetAddress.getHostAddress().toString());
				}			
			}
		}
		} catch (SocketException ex) {
		}
		return null;
	}	
	private ArrayList<String> iplist = new ArrayList<String>();
	/**
	 * Stays true until the connectivity receiver reports otherwise, so sends are not blocked
	 * before the first broadcast arrives.
	 */
	private boolean mNetworkConnected = true;	
	private boolean isLocalIP(String ip){
		try {
		NetworkInterface intf;
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
		{
			intf = en.nextElement();	        
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
			{
				InetAddress inetAddress = enumIpAddr.nextElement();			
				if (!inetAddress.isLoopbackAddress()) 
				{
					String ipSingle = inetAddress.getHostAddress().toString();
					if(ipSingle.contentEquals(ip)){
						return true;
					}
				}			
			}
		}
		} catch (SocketException ex) {
		}
		return false;
	}	
	/**
	 * Removes every tick code from 0 to 6 before the activity closes.
	 */
	private void cancelAllDelayMessage(){
		timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
        timeoutHandler.removeMessages(2);
        timeoutHandler.removeMessages(3);
        timeoutHandler.removeMessages(4);
        timeoutHandler.removeMessages(5);
        timeoutHandler.removeMessages(6);
	}

    @NeedsPermission(value= Manifest.permission.ACCESS_COARSE_LOCATION)
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ConfigWiFiAndAddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void permissionShowRationable(PermissionRequest request){
        Log.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void permissionDenied(){
        Log.d(TAG, "permissionDenied");

    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void permissionAskAgain(){
        Log.d(TAG, "permissionAskAgain");
    }

    /**
     * Set on the bridge service in onCreate. It forwards each message to P2PMsgHandler with the
     * type as what and the JSON in the bundle.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, String json) {
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = type;
			bundle.putString("json", json);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	private Handler P2PMsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			JSONObject jsonObject = null;
			int type = msg.what;
			String json = bundle.getString("json");
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler P2PDataHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int type = msg.what;
			byte[] data = bundle.getByteArray("data");
		}
	};

}
