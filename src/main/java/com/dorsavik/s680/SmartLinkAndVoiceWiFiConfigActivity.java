/*
 * Takes a Wi-Fi SSID and password from the launching intent, shows them as a 180-degree-rotated QR
 * code and plays them as an acoustic tone sequence so a nearby device can receive the network
 * credentials. A background thread listens on UDP port 8601 for a JSON report. When that report's
 * status is "IpOk", the thread stops the tones, adds the reported DID to the bridge service and
 * shows a success dialog whose OK button returns the DID to the caller. A main-thread handler
 * steps a percentage progress bar every 1.5 s, switches to 10 ms steps once success is flagged,
 * and shows a timeout dialog at 100 without success. A receiver, registered between onResume and
 * onPause, compares Wi-Fi state changes against the BSSID saved in SCParams and shortens the
 * SCLibrary time budgets when the target AP reconnects during a pending run.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tordalia.simpleconfig.SCParams;
import com.tordalia.simpleconfiglib.SCLibrary;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import voice.SSIDWiFiInfo;
import voice.StringEncoder;
import voice.WiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class SmartLinkAndVoiceWiFiConfigActivity extends Activity {
	private final static String TAG = "SmartLinkActivity";
	private EditText wifi_ssid_et;
	private EditText wifi_pwd_et;
	private CheckBox wifi_pwd_show_chb;
	private CheckBox wifi_show_more_chb;
	private Button start_config;
	private Button next_btn;
	
	/**
	 * Holds the name of the last NetworkInfo state seen by the receiver; it is overwritten with
	 * "DISCONNECTED" when the connected AP is not the target one.
	 */
	private String WifiConnectStat = new String();
	private boolean mConfigSuccess = false;
	private String mUUID;
	private String wifi_ssid;
	private String wifi_pwd;
	/**
	 * Built by getDateFromIntent; it stays null when the intent is rejected, and
	 * setQRcodeImageAndVoiceConfig checks for that.
	 */
	private String QrecodeString;
	private String PINSet;
	/**
	 * Set by StartConfig when a run begins; the receiver subtracts it from the current time to
	 * shrink the remaining SCLibrary budgets.
	 */
	private long startConfigTime =0;
	private long currentTime=0;
	private long timeElasped=0;
	/**
	 * True means no configuration run is pending. It starts true so StartConfig can begin a run,
	 * and it is set back to true by the cancel button, the next button and every non-empty UDP
	 * packet.
	 */
	private boolean configFinished =true;
	private ProgressDialog cfgProgressDialog;
	private AlertDialog CfgResultDialog;
	private BridgeService mBridgeService;
	private View view;
	private final static int BLACK = 0xff000000;
	private final static int WHITE = 0xffffffff;
	private boolean isActivityAlive;
	private TextView conneted_time_tv;
	private TextView show_wifi_config_tips_tv;
	private TextView please_send_message_again_if_no_notice_tv;			
	ImageButton btn_back;
	/**
	 * When true, createQRCode writes each module at the opposite corner on both axes, so the
	 * bitmap is rotated by 180 degrees.
	 */
	private static boolean mMirror=true;
	private TextView progress_tv;
	private ProgressBar connect_progress_bar;
	private View connecting_lay;
    /**
     * Created with the activity and released in onDestroy.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
    
    private WifiManager mWifiManager = null;
    
	/**
	 * Reacts only to NETWORK_STATE_CHANGED_ACTION; it runs on the main thread, so it may touch
	 * views and dialogs directly.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		public void onReceive(Context arg0, Intent intent) {

			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				String bssid;
				boolean isTargetAp =false;
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);

				WifiConnectStat = info.getState().toString();
				bssid = getConnectedWifiBSSID();
				// The saved BSSID is matched both bare and wrapped in double quotes; with no saved
				// BSSID, isTargetAp stays false and the disconnect branch below runs.
				if (SCParams.ConnectedBSSID != null && SCParams.ConnectedBSSID.length()!=0 && bssid != null)
				{
					if (bssid.equals(new String("\""+SCParams.ConnectedBSSID+"\"")) ||
						bssid.equals(new String(SCParams.ConnectedBSSID))){
						
						isTargetAp =true;
					}
				}

				if (info.getState().equals(NetworkInfo.State.CONNECTED))
				{	
					WifiInfo mWifiInfo =null;
					mWifiInfo = mWifiManager.getConnectionInfo();
					if( mWifiInfo != null && wifi_ssid_et != null){
						String ssid = mWifiInfo.getSSID();
						// getSSID returns quoted names for UTF-8 SSIDs, so the quotes are stripped
						// before the name is shown in the field.
						if( ssid != null && ssid.charAt(0) =='"') {
							wifi_ssid_et.setText(ssid.subSequence(1, ssid.length()-1).toString());
						}
					}

					if (isTargetAp)
					{
						Toast.makeText(SmartLinkAndVoiceWiFiConfigActivity.this, "Wi-Fi network is connected.", Toast.LENGTH_LONG).show();
						
						// Shrinks the budgets by the time already spent. Example: 3000 ms elapsed,
						// OldModeConfigTimeMs 10000 and TotalConfigTimeMs 120000 give 7000 and
						// 117000. With the default old-mode time of 0 the first branch cannot
						// match, so the third one keeps it at 0 and cuts the total to 117000.
						if(!configFinished){
							boolean change=false;
							currentTime = System.currentTimeMillis();
							timeElasped = currentTime - startConfigTime;
							if(timeElasped < SCLibrary.OldModeConfigTimeMs)
							{
								SCLibrary.OldModeConfigTimeMs -= timeElasped;
								SCLibrary.TotalConfigTimeMs -= timeElasped;
								change = true;
							}
							else if(timeElasped >= SCLibrary.TotalConfigTimeMs)
							{
								configFinished =true;
							}
							else
							{
								SCLibrary.OldModeConfigTimeMs =0;
								SCLibrary.TotalConfigTimeMs -= timeElasped;
								change = true;
							}

							if(change) {
								if(CfgResultDialog != null){
									if(CfgResultDialog.isShowing()) CfgResultDialog.dismiss();
								}
				
								StartConfigPopUp();
							}
							
						}
					}
					else
					{
						// if SSID is not the selected one
						WifiConnectStat = "DISCONNECTED";
					}
				}
				// Runs for a real disconnect and also for any state of a non-target AP; a showing
				// progress dialog is closed with a notice.
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED) || isTargetAp==false)
				{
					if(cfgProgressDialog.isShowing()){
						Toast.makeText(SmartLinkAndVoiceWiFiConfigActivity.this, "The selected AP is disconnected.", Toast.LENGTH_LONG).show();
						Log.w(TAG, "The selected AP is disconnected.");
						cfgProgressDialog.dismiss();
					}
				}
				
			}
		}
	};

	/**
	 * True while the tone replay loop is active; onPlayEnd reschedules playback only while this is
	 * set.
	 */
	private boolean mVoiceWaveConfig =false;

	/**
	 * Percentage counter shared by the handler loop and the next button.
	 */
	private int mConnectingProgress = 0;
	/**
	 * Created on the main thread, so every message, and every runnable posted here, runs there.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// The text comes from the recognizer listener; empty strings, which are sent for
			// non-zero offsets, are ignored.
			case MSG_RECG_TEXT:
				String text = (String) msg.obj;
				if(text != null && text.length() > 0){
					toneGenerator.startTone(24);
					Toast.makeText(SmartLinkAndVoiceWiFiConfigActivity.this, text, Toast.LENGTH_SHORT).show();
				}
				break;
			// Sent after the replay limit is reached; clearing the flag ends the replay loop and
			// lets a later start call play again.
			case MSG_PLAY_AGAIN:
				mVoiceWaveConfig=false;
				break;
			// Each step adds 1 and reschedules itself. Without success a step takes 1.5 s, so 0 to
			// 100 takes about 150 s; after mConfigSuccess steps take 10 ms. At 100 the chain is
			// not rescheduled, and without success the timeout dialog appears.
			case MSG_RECG_UPDATE_PROGRESS:
				mConnectingProgress+=1;
				if(mConnectingProgress < 100)
				{
					connect_progress_bar.setProgress(mConnectingProgress);
					progress_tv.setText(mConnectingProgress+"%");
					if(mConfigSuccess){
						handler.sendEmptyMessageDelayed(MSG_RECG_UPDATE_PROGRESS, 10);
					}
					else{
						handler.sendEmptyMessageDelayed(MSG_RECG_UPDATE_PROGRESS, 1500);
					}
				}
				else{
					if(mConfigSuccess){
						progress_tv.setText(mConnectingProgress+"%");
						connect_progress_bar.setProgress(100);
					}
					else{
						final Dialog okDialog = new Dialog(SmartLinkAndVoiceWiFiConfigActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
						okDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						okDialog.setContentView(R.layout.r_okdialogview);
						((TextView)okDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
						((TextView)okDialog.findViewById(R.id.dialog_message)).setText(R.string.smartlink_config_timeout);
						((Button)okDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
						((Button)okDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Finishing the activity also closes the flow; the dialog is
								// dismissed afterwards.
								SmartLinkAndVoiceWiFiConfigActivity.this.finish();
								okDialog.dismiss();
							}
						});
						okDialog.show();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	private static final int MSG_RECG_TEXT = 1;
	/**
	 * Sent by the recognizer listener but has no case in handleMessage, so only the superclass
	 * sees it.
	 */
	private static final int MSG_RECG_START = 2;
	private static final int MSG_PLAY_AGAIN = 3;
	private static final int MSG_RECG_UPDATE_PROGRESS = 4;
	/**
	 * Counts tone replays; onPlayEnd schedules at most 20 before it switches to MSG_PLAY_AGAIN.
	 */
	private int index =0;
	VoicePlayer player ;
	VoiceRecognizer recognizer;
	/**
	 * Encodes the credentials again on each replay and plays them once more; onPlayEnd posts it
	 * 2.5 s after a playback ends.
	 */
	private final Runnable mReplayRunnable = new Runnable() {
		public void run() {
			SmartLinkAndVoiceWiFiConfigActivity.this.player.play( DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd),1, 1000 );
		}
	};
    /**
     * init must run before setQRcodeImageAndVoiceConfig because it creates the player used there.
     * getDateFromIntent may call finish, but setup keeps going, so the null QR string guards the
     * rest.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the tones play and the progress runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
// 这句是透明状态栏的关键代码
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// 获取DecorView
        ViewGroup decorView = (ViewGroup) window.getDecorView();
// 创建一个和状态栏一样大小的矩形条
        view = new View(this);
        // A bar of status-bar height in the header colour is added to the decor view so the
        // translucent status bar shows that colour.
        ViewGroup.LayoutParams layoutParams = new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.add_device_by_config_wifi);

        // Used when the UDP report arrives, to add the configured device.
        mBridgeService = BridgeService.mSelf;

        connecting_lay = (View) findViewById(R.id.connecting_lay);
        connect_progress_bar = (ProgressBar) findViewById(R.id.connect_progress_bar);
        next_btn = (Button) findViewById(R.id.next_btn);
        
        conneted_time_tv = (TextView) findViewById(R.id.conneted_time_tv);
        
        wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
        wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
        wifi_pwd_et.setTypeface(Typeface.DEFAULT); 
        wifi_pwd_show_chb = (CheckBox) findViewById(R.id.wifi_pwd_show_chb);
        // Switches between masked and visible password input without clearing the text.
        wifi_pwd_show_chb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if( isChecked ){
					wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
        
        show_wifi_config_tips_tv = (TextView) findViewById(R.id.show_wifi_config_tips_tv);
        please_send_message_again_if_no_notice_tv= (TextView) findViewById(R.id.please_send_message_again_if_no_notice_tv);
	      btn_back = (ImageButton) findViewById(R.id.back);
	      btn_back.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
				   SmartLinkAndVoiceWiFiConfigActivity.this.finish();
				}
	      });
	      
	      progress_tv=(TextView) findViewById(R.id.progress_tv);
	      
        next_btn.setOnClickListener(new ButtonListener());
        // Created before onResume registers the receiver, which calls isShowing on it without a
        // null check.
        cfgProgressDialog = new ProgressDialog(SmartLinkAndVoiceWiFiConfigActivity.this);

        init();
        
		//detect OS information
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		Log.d(TAG, "Build.MANUFACTURER: " + manufacturer);
		Log.d(TAG, "Build.MODEL: " + model);
		
		// Starts listening on UDP port 8601 for the device report right away; onDestroy stops the
		// thread.
		mBroadcastReciever = new BroadCastUdp();
		mBroadcastReciever.start();

		getDateFromIntent();
		setQRcodeImageAndVoiceConfig();
		
		connect_progress_bar.setMax(100);
        // Starts the progress chain 10 ms after creation.
        handler.sendEmptyMessageDelayed(MSG_RECG_UPDATE_PROGRESS, 10);
    }

	/**
	 * Needs both extras and an add_device_action equal to the resource id
	 * config_wifi_and_add_device; otherwise it finishes and leaves QrecodeString null. Each value
	 * gets a two-hex-digit UTF-16 length prefix. Example: SSID "home" and a 12-character password
	 * give "011" + "04home" + "0c" + password. A length of 256 or more gives three digits.
	 */
	private void getDateFromIntent() {
		Intent intent = getIntent();
		int add_device_mode = 0;
		add_device_mode = intent.getIntExtra("add_device_action",-1);
		// The SSID arrives in the extra named "cameraid".
		wifi_ssid = intent.getStringExtra("cameraid");
		wifi_pwd = intent.getStringExtra("camera_pwd");
		if(wifi_pwd == null || wifi_ssid == null || add_device_mode != R.string.config_wifi_and_add_device) {
			Log.e(TAG, "wifi_pwd == " + (wifi_pwd == null ? "null" : "set") + " wifi_ssid == " + wifi_ssid + " adddevicemode==" + add_device_mode);
			SmartLinkAndVoiceWiFiConfigActivity.this.finish();
			return;
		}
		wifi_ssid_et.setText(wifi_ssid);
		String heixStr_ssid = Integer.toHexString(wifi_ssid.length());//以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式
		if(("" + heixStr_ssid).length()==1) {
			heixStr_ssid = "0"+heixStr_ssid+wifi_ssid;
		}else{
			heixStr_ssid = Integer.toHexString(wifi_ssid.length())+wifi_ssid;
		}
		String heixStr_pwd = Integer.toHexString(wifi_pwd.length());//以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式
		if(("" + heixStr_pwd).length()==1) {
			heixStr_pwd = "0"+heixStr_pwd+wifi_pwd;
		}else{
			heixStr_pwd = Integer.toHexString(wifi_pwd.length())+wifi_pwd;
		}
		QrecodeString = "011"+heixStr_ssid+heixStr_pwd;
	}
    /**
     * A WriterException from the QR encoder also skips the tone playback, because both are in the
     * same try block.
     */
    private void  setQRcodeImageAndVoiceConfig()
	{
		// nothing to show when the intent data was rejected
		if (QrecodeString == null) {
			return;
		}

		Bitmap qrCodeBitmap = null;
		try {
			qrCodeBitmap = createQRCode(QrecodeString, 200);
			((ImageView)findViewById(R.id.qrcode_img)).setBackgroundDrawable(new BitmapDrawable(qrCodeBitmap));
			startVoiceWaveConfig();
			
		} catch (WriterException e1) {
			e1.printStackTrace();
		}

	}
	/**
	 * Reads the framework's status_bar_height dimension in pixels for the header bar.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		// 获取status_bar_height资源的ID
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	public void onStart() {
	super.onStart();
	}

	public void onRestart() {
	super.onRestart();
	}

	/**
	 * The receiver is registered here and unregistered in onPause, so Wi-Fi state changes are
	 * handled only while the activity is in the foreground.
	 */
	public void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.registerReceiver(mReceiver, filter);
		
		isActivityAlive=true;
		
		super.onResume();
	}

	public void onPause() {
		this.unregisterReceiver(mReceiver);
		super.onPause();
	}

	public void onStop() {
	super.onStop();
	}

    /**
     * Pending progress messages are removed so the handler does not touch views after destroy. The
     * SCParams fields are cleared so the next run starts without a saved target AP.
     */
    public void onDestroy() {
        super.onDestroy();
		Log.d(TAG, "onDestroy ");

        handler.removeMessages(MSG_RECG_UPDATE_PROGRESS);
		stopVoiceWaveConfig();
		stopSocketThread();
		
		SCParams.ConnectedSSID = null;
		SCParams.ConnectedBSSID = null;
		SCParams.ConnectedPasswd = null;
		SCParams.PasswdText = null;

		toneGenerator.release();
		isActivityAlive = false;
	}

	public boolean onKeyDown( int keyCode , KeyEvent event ) {
		return super.onKeyDown( keyCode , event );
	}
 
	/**
	 * The home item is consumed without any action.
	 */
	public boolean onOptionsItemSelected( MenuItem item ){
		switch ( item.getItemId() ){
			case android.R.id.home:
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	/**
	 * Looks up the saved network whose networkId matches the current connection and returns that
	 * configuration's BSSID field. It returns null when Wi-Fi is off (with a toast on each call),
	 * when no connection info exists or when no configured network matches.
	 */
	private String getConnectedWifiBSSID(){

		String bssid = null;
		int id=0;

		if (mWifiManager == null)
			mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if (mWifiManager.isWifiEnabled() == false)
		{
			Toast.makeText(SmartLinkAndVoiceWiFiConfigActivity.this, R.string.no_wifi, Toast.LENGTH_LONG).show();
			return null;
		}
		else
		{
			WifiInfo currentWifi =null;
			WifiConfiguration connectConf = null;

			// sanity check
			if(mWifiManager == null){
				Log.e(TAG,"mWifiManager is null");
				return null;
			}
			currentWifi = mWifiManager.getConnectionInfo();
			if( currentWifi == null ){
				Log.e(TAG,"mWifiManager.getConnectionInfo() failed!");
				return null;
			}

			currentWifi.getSSID();
			id = currentWifi.getNetworkId();
			List<WifiConfiguration> configuredWifis = mWifiManager.getConfiguredNetworks();
			if (configuredWifis != null)
			for (WifiConfiguration conf : configuredWifis)
			{
				if (conf.networkId == id)
				{
					connectConf = conf;
					bssid = connectConf.BSSID;
					
					break;
				}
			}

		}
		return bssid;
	}

	/**
	 * Starts from the live connection's SSID and replaces it with the matching saved
	 * configuration's SSID; either form may be quoted. It returns null when Wi-Fi is off or no
	 * connection info exists.
	 */
	private String getConnectedWifiSSID(){

		String ssid = null;
		int id=0;

		if (mWifiManager == null)
			mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if (mWifiManager.isWifiEnabled() == false)
		{
			Toast.makeText(SmartLinkAndVoiceWiFiConfigActivity.this, R.string.no_wifi, Toast.LENGTH_LONG).show();
			return null;
		}
		else
		{
			WifiInfo currentWifi =null;
			WifiConfiguration connectConf = null;

			// sanity check
			if(mWifiManager == null){
				Log.e(TAG,"mWifiManager is null");
				return null;
			}
			currentWifi = mWifiManager.getConnectionInfo();
			if( currentWifi == null ){
				Log.e(TAG,"mWifiManager.getConnectionInfo() failed!");
				return null;
			}

			ssid = currentWifi.getSSID();
			id = currentWifi.getNetworkId();
			List<WifiConfiguration> configuredWifis = mWifiManager.getConfiguredNetworks();
			if (configuredWifis != null)
			for (WifiConfiguration conf : configuredWifis)
			{
				if (conf.networkId == id)
				{
					connectConf = conf;
					ssid = connectConf.SSID;
					
					break;
				}
			}

		}
		
		return ssid;
	}
	
	/**
	 * The dialog cannot be cancelled; the turn-on button's handler is empty, so it only closes the
	 * dialog, while exit finishes the activity.
	 */
	public void OpenWifiPopUp()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning: Wi-Fi Disabled!")
        .setIcon(R.drawable.ic_dialog_icon)
        .setCancelable(false)
		.setPositiveButton(R.string.wifi_turn_on_wifi,
                new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
                }
            )
		.setNegativeButton(R.string.exit,
                new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		SmartLinkAndVoiceWiFiConfigActivity.this.finish();
		        	}
				}
            );

		builder.show();
	}
	
	/**
	 * Sets the title to the current SSID, a spinner style and a cancel button that marks the run
	 * finished and stops tone playback.
	 */
	public void StartConfigPopUp()
	{
		cfgProgressDialog.setTitle("Wi-Fi: "+ getConnectedWifiSSID());
		cfgProgressDialog.setMessage((CharSequence) getResources().getString(R.string.wifi_configuring));

		cfgProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		cfgProgressDialog.setCancelable(false);
		cfgProgressDialog.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				configFinished = true;
				stopVoiceWaveConfig();
				dialog.cancel();
			}
		});
	}

	/**
	 * Returns the IPv4 address as an int, or 0 when Wi-Fi is off, no connection info exists or no
	 * address is assigned yet; StartConfig treats 0 as still waiting for an address.
	 */
	private int WifiGetIpInt() {

		int wifiIp=0;

		if (mWifiManager == null)
			mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if (mWifiManager.isWifiEnabled() == false)
		{
			Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			WifiInfo info = null;
			if( mWifiManager == null ){
				Log.e(TAG,"mWifiManager is null");
				return 0;
			}
			info = mWifiManager.getConnectionInfo();
			if( info == null ){
				Log.e(TAG,"mWifiManager.getConnectionInfo() failed!");
				return 0;
			}
			wifiIp = info.getIpAddress();
		}
		return wifiIp;
	}
	
	/**
	 * Copies tuning values from preferences into SCLibrary statics, with defaults of 120000 ms
	 * total, 0 ms old mode, 1 round, 1000 ms profile interval, 0 ms packet interval and 1 packet
	 * count. Values that are not numbers throw NumberFormatException. Rounds and counts are cast
	 * to byte, so 200 becomes -56.
	 */
	public void StartConfig()
	{
		String userSet;
		boolean NotSendBeaconSSID;
		boolean PacketTypePurePRB; 
		SharedPreferences preferences= getSharedPreferences("com.tordalia.simpleconfig_preferences", Context.MODE_PRIVATE);
		
		NotSendBeaconSSID = preferences.getBoolean("not_send_bcast_ssid", false);
		Log.d(TAG, "noSendSsid: " + NotSendBeaconSSID);
		PacketTypePurePRB = preferences.getBoolean("pack_type", false);
		Log.d(TAG, "pack_type: " + PacketTypePurePRB);

		userSet = preferences.getString("config_max_time", "120000");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.TotalConfigTimeMs = Integer.parseInt(userSet);
		}
		
		userSet = preferences.getString("old_mode_config_time", "0");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.OldModeConfigTimeMs = Integer.parseInt(userSet);
		}
		
		userSet = preferences.getString("profile_rounds_val", "1");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.ProfileSendRounds = (byte) Integer.parseInt(userSet);
		}
		
		userSet = preferences.getString("profile_inteval_val", "1000");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.ProfileSendTimeIntervalMs = Integer.parseInt(userSet);
		}
		
		userSet = preferences.getString("packet_inteval_val", "0");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.PacketSendTimeIntervalMs = Integer.parseInt(userSet);
		}
		
		// One manufacturer and model pair gets a fixed 10 ms packet interval, which overrides the
		// preference.
		if(Build.MANUFACTURER.equalsIgnoreCase("Samsung")
		&& Build.MODEL.equalsIgnoreCase("G9008")){
			SCLibrary.PacketSendTimeIntervalMs = 10;
		}
		
		userSet = preferences.getString("packet_counts_val", "1");
		if(userSet != null && userSet.length() > 0){
			SCLibrary.EachPacketSendCounts = (byte) Integer.parseInt(userSet);
		}

		{
			WifiInfo currentWifi =null;
			int WifiIp=0;
			String ssid_for_config=null;

			currentWifi = mWifiManager.getConnectionInfo();
			if( currentWifi == null ){
				return;
			}

			ssid_for_config = currentWifi.getSSID();
			// Quotes are stripped so the name can be compared with the plain text in the SSID
			// field.
			if(ssid_for_config != null && ssid_for_config.charAt(0) == '"'){
				ssid_for_config = ssid_for_config.subSequence(1, ssid_for_config.length()-1).toString();
			}
			String wifiSsid = wifi_ssid_et.getText().toString();

			// Returns silently when the field is empty or names a network other than the connected
			// one.
			if( wifiSsid.length()<1  || wifiSsid.contentEquals(ssid_for_config) == false ){
				return;
			}
			SCParams.ConnectedSSID = wifiSsid;
			SCParams.ConnectedPasswd = wifi_pwd_et.getText().toString();
			// The receiver later compares incoming states against this BSSID.
			SCParams.ConnectedBSSID = currentWifi.getBSSID();
			Log.d(TAG, "Simple config ssid:" + SCParams.ConnectedSSID);
			
			// Polls up to 10 more times with 300 ms sleeps, about 3 s, on the calling thread until
			// an address appears.
			int count = 10;
			WifiIp = WifiGetIpInt();
			while(count > 0 && WifiIp == 0) {    // if disconnect, keep trying 
				WifiIp = WifiGetIpInt();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}
			if(WifiIp == 0){
				Log.e(TAG, "Allocating IP");
				Toast.makeText(this, "Allocating IP, please wait a moment", Toast.LENGTH_SHORT).show();
				return ;
			}

			// Marks a run as pending from this moment; the receiver's budget arithmetic starts
			// here.
			startConfigTime = System.currentTimeMillis();
			configFinished = false;

			Log.d(TAG, "rtk_sc_start");
			Log.d(TAG, "rtk_sc_start --- ");
			
			StartConfigPopUp();
		}
	
	}
	/**
	 * The flag is set before play so onPlayEnd sees it and schedules the replays.
	 */
	private void startVoiceWaveConfig(){
		Log.d(TAG, "VoiceWaveConfig ssid:" + wifi_ssid);
		mVoiceWaveConfig=true;
		player.play(DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd), 1, 1000 );
	}
	
	/**
	 * Does nothing unless the loop is active; both the MSG_PLAY_AGAIN message and the pending
	 * replay runnable are removed so playback cannot restart after the stop.
	 */
	private void stopVoiceWaveConfig() {
		if (mVoiceWaveConfig)
		{
			mVoiceWaveConfig = false;
			player.stop();
			handler.removeMessages(MSG_PLAY_AGAIN);
			handler.removeCallbacks(mReplayRunnable);
		}
	}

	/**
	 * Sets the music stream to 70% of its maximum, rounded down; for a maximum of 15 that is (int)
	 * 10.5 = 10. Flags 0 show no volume UI.
	 */
	public void autoSetAudioVolumn(){
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.7), 0);
	}
	/**
	 * One UTF-8 codec is shared by encoder and decoder so both sides turn text into bytes the same
	 * way.
	 */
	private void init() {
		StringEncoder coder = new StringEncoder() {
			public byte[] string2Bytes(String string) {
				byte[] bytes =null;
				try {
					bytes = string.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return bytes;
			}
			public String bytes2String(byte[] bytes, int offset, int length) {
				String s=null;
				try {
					s = new String(bytes, offset, length, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return s;
			}
		};
		DataEncoder.setStringEncoder(coder);
		DataDecoder.setStringDecoder(coder);
		autoSetAudioVolumn();

		// 19 tone frequencies from 4000 Hz to 6700 Hz in 150 Hz steps, shared by player and
		// recognizer so both use the same tone set.
		int[] freqs = new int[19];
		for( int i=0; i<freqs.length; i++ ){
			freqs[i]=4000+i*150;
		}
		player  = new VoicePlayer();
		player.setFreqs( freqs );
		player.setListener(new VoicePlayerListener() {
			public void onPlayStart(VoicePlayer player) {
			}
			// While the loop is active, a finished playback schedules a replay 2.5 s later, 20
			// times at most. After that, MSG_PLAY_AGAIN 5 s later clears the flag and the loop
			// stops.
			public void onPlayEnd(VoicePlayer player) {
				if(mVoiceWaveConfig) {
					if(index < 20){
						index++;
						handler.postDelayed(mReplayRunnable, 2500);
					} else {
						handler.sendEmptyMessageDelayed( MSG_PLAY_AGAIN, 5000 );
					}
				}
			}
		});

		// Samples at 44100 Hz with the same frequencies as the player.
		recognizer = new VoiceRecognizer( 44100 );
		recognizer.setFreqs( freqs );
		recognizer.setListener(new VoiceRecognizerListener() {
			public void onRecognizeStart(float threshold) {
				handler.sendMessage(handler.obtainMessage(MSG_RECG_START));
			}
			// Only offset 0 is decoded. Type 3 is plain text, 1 is SSID and password, 0 is MAC and
			// password, and any other type gets a fixed label. The result goes to the handler
			// because this callback may run off the main thread.
			public void onRecognizeEnd(float threshold, int offset, String text) {
				String msg="";
				if (offset == 0){
					byte[] bytes = text.getBytes();
					int infoType = DataDecoder.decodeInfoType(bytes);
					if (infoType == 3) {
						msg = DataDecoder.decodeString(offset, bytes);
					} else if (infoType == 1) {
						SSIDWiFiInfo wiFiInfo = DataDecoder.decodeSSIDWiFi(offset, bytes);
						msg = "ssid:" + wiFiInfo.ssid + ",pwd:" + wiFiInfo.pwd;
					} else if (infoType == 0) {
						WiFiInfo wiFiInfo = DataDecoder.decodeWiFi(offset, bytes);
						msg = "mac:" + wiFiInfo.mac + ",pwd:" + wiFiInfo.pwd;
					} else {
						msg = "未知数据";
					}
				}
				handler.sendMessage(handler.obtainMessage(MSG_RECG_TEXT, msg));
			}
		});

	}
	/**
	 * Closing the socket makes the blocked receive throw; the loop then continues to its check of
	 * mStarting, which is already false, and exits. The join waits at most 100 ms.
	 */
	private void stopSocketThread() {
		if( mBroadcastReciever != null ){
			mBroadcastReciever.mStarting = false;
			mBroadcastReciever.closesocket();
			mBroadcastReciever.interrupt();
			try {
				mBroadcastReciever.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBroadcastReciever = null;
		}
	}

	/**
	 * Used both as the result code sent back and as the request code checked in onActivityResult.
	 */
	private static final int ValueRunBySimpleConfigManageActivity = 201;
	/**
	 * Returns the device id to the caller in the "cameraid" extra and closes the screen.
	 */
	private void configDevWifiSuccess(String cameraId) {
		Intent intent = new Intent();
		intent.putExtra("cameraid", cameraId);
		setResult(ValueRunBySimpleConfigManageActivity, intent);
		finish();
	}
	/**
	 * For request 201, a non-null result is passed up unchanged and the activity finishes even
	 * when data is null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch( requestCode ) {

		case ValueRunBySimpleConfigManageActivity:
			if (data != null) {
				setResult(ValueRunBySimpleConfigManageActivity, data);
			}
			finish();
		}
	}
	private boolean mSimpleConfigStarted=false;
	BroadCastUdp mBroadcastReciever=null;
	/**
	 * Runs on its own thread and writes activity fields directly (configFinished, mUUID,
	 * mConfigSuccess); the success dialog is built on the main thread through runOnUiThread.
	 */
	public class BroadCastUdp extends java.lang.Thread {
		private DatagramSocket udpSocket;
		private int DEFAULT_PORT = 8601;
		private final int MAX_DATA_PACKET_LENGTH = 1024;
		private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		/**
		 * Loop flag, cleared by stopSocketThread or after an "IpOk" report.
		 */
		public boolean mStarting = true;
		 
		public BroadCastUdp() {
		}

		public void closesocket() {
			if (udpSocket != null)
			{
				udpSocket.close();
			}
		}

		/**
		 * Binds port 8601; if binding fails, the thread logs the error and ends without retrying.
		 */
		public void run() {
			DatagramPacket dp;

			try {
				udpSocket = new DatagramSocket(DEFAULT_PORT);
				dp = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return;
			}
			while (mStarting) {
				try {
					// A receive error, including the one caused by closing the socket, is logged
					// and the loop goes back to its check of the flag.
					udpSocket.receive(dp);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					continue;
				}

				// Every non-empty packet ends the pending run, even one that fails to parse as
				// JSON.
				if (dp.getLength() != 0) {
					String msg = new String(buffer, 0, dp.getLength());
					Log.d(TAG, "Broadcast recieve " + dp.getLength() + " bytes");
					
					configFinished = true;

					Log.d(TAG, "json:" + msg);				
					// process Json
					try {
						JSONObject obj = new JSONObject(msg);

						// The expected shape is
						// {"SmLinkReport":{"Status":...,"IP":...,"DID":...}}. "IpSetting" and any
						// other status are ignored, and a missing key throws JSONException, which
						// is logged before the loop waits again.
						JSONObject smlink = obj.getJSONObject("SmLinkReport");
						String stat = smlink.getString("Status");
						if ( stat.contentEquals("IpSetting") ){}
						else if ( stat.contentEquals("IpOk") ){
							
							if(cfgProgressDialog != null && cfgProgressDialog.isShowing()){
								cfgProgressDialog.dismiss();
							}
							
							String ip = smlink.getString("IP");
							String did = smlink.getString("DID");
							
							Log.d(TAG, "status:" + stat + " ip:" + ip + " did:" + did);
							
							// Stops the tones, closes the socket and leaves the loop, so only the
							// first "IpOk" report is acted on.
							stopVoiceWaveConfig();
							if (!udpSocket.isClosed()) {
								udpSocket.close();
							}
							mStarting = false;

							mUUID = did;
							// The DID serves as both id and name; it is added only if the bridge
							// service does not already hold it.
							if( mBridgeService.getCamera(did) == null )
								mBridgeService.addCamera( did, did, "admin", "admin" );
							// Makes the progress handler step in 10 ms, so the bar reaches 100 in
							// about a second.
							mConfigSuccess = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final Dialog okDialog = new Dialog(SmartLinkAndVoiceWiFiConfigActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
									okDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									okDialog.setContentView(R.layout.r_okdialogview);
									((TextView)okDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
									((TextView)okDialog.findViewById(R.id.dialog_message)).setText(R.string.str_add_dev_success);
									((Button)okDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
									((Button)okDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											configDevWifiSuccess(mUUID);
											okDialog.dismiss();
										}
									});
									okDialog.show();
								}
							});
							break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			// Closing an already closed DatagramSocket has no effect, so this is harmless after
			// the success path.
			if (udpSocket != null) {
				udpSocket.close();
			}
		}
	} // end of UdpSocketForRecv

	/**
	 * The UTF-8 bytes are reread as ISO-8859-1 so that each byte becomes one character, and the
	 * writer encodes the raw UTF-8 bytes. Set modules become black and the rest white. With
	 * mMirror set, module (0,0) of a 200 by 200 matrix lands at index 39999. Returns null if UTF-8
	 * is reported unsupported.
	 */
	public static Bitmap createQRCode(String str, int widthAndHeight)throws WriterException 
	{
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(new String(str.getBytes("UTF-8"),"ISO-8859-1"),BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int color = WHITE;
					if(matrix.get(x, y))
					{
						color = BLACK;
					}
					if(mMirror){		// mirror
						pixels[(height-y-1)*width+width-x-1] = color;
					}
					else{
						pixels[y * width + x] = color;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
    
	/**
	 * Handles clicks for the start_config and next_btn ids.
	 */
	private class ButtonListener implements OnClickListener {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.start_config:
				// A new run starts only when none is pending, and tone playback restarts only when
				// it is not already looping.
				if(configFinished){
					StartConfig();
				}
				if(!mVoiceWaveConfig){
					startVoiceWaveConfig();
				}
				break;
				
			// Ends the run, stops the tones and switches the screen to its connecting state.
			case R.id.next_btn:
				configFinished = true;
				stopVoiceWaveConfig();
				
				next_btn.setVisibility(View.GONE);
				connecting_lay.setVisibility(View.VISIBLE);
				
				please_send_message_again_if_no_notice_tv.setText(R.string.str_2_minute_wait_for_connecting);
				please_send_message_again_if_no_notice_tv.setTextSize(12.0f);
				show_wifi_config_tips_tv.setText(R.string.str_device_is_connecting);
				show_wifi_config_tips_tv.setTextSize(22.0f);
		        connect_progress_bar.setMax(120);
		        // Post-increment: with the counter at 30, the bar shows 30, the counter becomes 31
		        // and the tick text shows 120 - 31 = 89.
		        connect_progress_bar.setProgress(mConnectingProgress ++);

				conneted_time_tv.setVisibility(View.VISIBLE);
		        String show_connected_time = getResources().getString(R.string.str_connecting_wait_tick);
		        show_connected_time = String.format(show_connected_time, (connect_progress_bar.getMax() - mConnectingProgress));
				conneted_time_tv.setText(show_connected_time);
		        // Pending steps are removed first so only one progress chain runs, which resumes 1
		        // s later.
		        handler.removeMessages(MSG_RECG_UPDATE_PROGRESS);
		        handler.sendEmptyMessageDelayed(MSG_RECG_UPDATE_PROGRESS, 1000);
				break;
			}
		}
		
	}
}
