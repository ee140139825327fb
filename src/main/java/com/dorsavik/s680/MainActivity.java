/*
 * Runs the app's main screen: a bottom bar of four fragment tabs, plus the link between that
 * screen and the shared BridgeService. Device replies come in through mServiceStub and are
 * repackaged as Message objects, with the JSON text and device id in a Bundle. P2PMsgHandler then
 * handles them, and it finishes the password changes that changeCameraInfo starts. onCreate must
 * run first: it publishes mSelf and g_didInitMainActivity, registers the stub with BridgeService,
 * and may open a camera's video for a pending push through onMessage. The back key goes through a
 * confirm dialog that either sends the task to the background or kills the process.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.dorsavik.s680.LocalAlbum.LuLocalAlbumFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zxing.activity.ZXingLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import object.p2pipcam.adapter.SlidingMenuListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.HLCompViewPager;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private final String TAG = "MainActivity";
	/**
	 * Static handle to the live instance, set in onCreate so other classes can call into this
	 * activity; this class never resets it.
	 */
	public static MainActivity mSelf = null;
	private LayoutInflater layoutInflater;
	private Context mContext = null;
	private FragmentTabHost mTabHost;
	SlidingMenuListAdapter mSlidingMenuListAdapter;
	public HLCompViewPager mViewPager;

	/**
	 * Order matters: indexes 0 to 3 line up with the icon and title arrays below, and with the tab
	 * numbers used by showDeviceList and onMenuItemSelected.
	 */
	private Class[] mFragmentArray = { DeviceFragmentPage.class,
			NoticeFragmentPage.class, LuLocalAlbumFragment.class, MoreFragment.class,VideoFragmentPage.class};
	private AlarmInfoBroadCastReceiver alarmreceiver = null;
	/**
	 * Selected-state icons, indexed by tab position; onTabChanged picks from this array or
	 * mNormalImageViewArray for each indicator.
	 */
	private int[] mImageViewArray = { R.mipmap.tab_shipin_pressed,
			R.mipmap.tab_image_pressed, R.mipmap.tab_video_pressed,
			R.mipmap.tab_police_pressed };
	private int[] mNormalImageViewArray = { R.mipmap.tab_shipin_normal,
			R.mipmap.tab_image_normal, R.mipmap.tab_video_normal,
			R.mipmap.tab_police_normal };
	/**
	 * Five titles for four tabs; getTabItemView is only called with indexes 0 to 3.
	 */
	private int[] mTextIdArray = { R.string.device_list,
			R.string.alarm_record_list, R.string.record_and_picture_list,
			R.string.main_more,R.string.photo_record_list };
	/**
	 * Only ABOUT and EXIT are added to the options menu by onCreateOptionsMenu.
	 */
	private static final int MENU_ID_ADD = 100;
	private static final int MENU_ID_SEARCH = 101;
	private static final int MENU_ID_ABOUT = 102;
	private static final int MENU_ID_EXIT = 103;

	private View[] mTabIndicatorViewArr = null;

	private boolean bManualExit = false;

	private static final String STR_DID = "did";
	private static final String STR_MSG_PARAM = "msgparam";
	private static final String STR_DEVINFO = "devinfo";
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.MSG_LOGIN_t mMSG_LOGIN_t = mJSONStructProtocal.new MSG_LOGIN_t();

	/**
	 * Read when the activity object is constructed, so BridgeService.mSelf must already be set by
	 * then; onCreate calls into it without a null check.
	 */
	public BridgeService mBridgeService = BridgeService.mSelf;
	private boolean autoConnect = true;

	/**
	 * Receives device replies from BridgeService and forwards them to P2PMsgHandler, so the
	 * handling runs on the main thread that owns that Handler. P2PMsgHandler is read when a
	 * message arrives, not when this stub is built, so its later declaration does not matter.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String targetId, int messageId,
									 String result) {
			Log.d(TAG, "msg:"+messageId);
			Bundle bundle = new Bundle();
			// obtainMessage takes a pooled Message already targeted at P2PMsgHandler; the id
			// becomes msg.what and the payload goes under "json" and "uuid".
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = messageId;
			bundle.putString("json", result);
			bundle.putString("uuid", targetId);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	private int mOrientation = 0;

	@Override
	protected void onStop() {
		super.onStop();
		autoConnect = false;
	}

	/**
	 * True from onCreate (or a syncLocalDevice call) until onDestroy; onMessage only opens video
	 * while it is true.
	 */
	public static boolean g_didInitMainActivity=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕长亮
		mContext = this;
		mSelf = this;
		mOrientation = getResources().getConfiguration().orientation;
		setContentView(R.layout.activity_main);

		// API 19 is the first level with FLAG_TRANSLUCENT_STATUS; the tint manager then paints a
		// view in the top-bar colour behind the now see-through status bar.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(
					MainActivity.this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.color_top_bg);
		}

		// initView looks up the tab host in activity_main, so it must follow setContentView.
		initView();
		
		ZXingLibrary.initDisplayOpinion(mContext);
		// Once the stub is registered, replies that BridgeService passes to it reach
		// P2PMsgHandler.
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.MainActivityInitNativeCaller(this);

		Log.e(TAG, "onServiceConnected ----------- "+mBridgeService.getUserStatus());
		// The server device list is only requested for a logged-in user.
		if (mBridgeService.getUserStatus()) {
			//获取设备列表顺便获取在线状态全在这里面
			mBridgeService.pushServerGet("http://api.camera-cloud.example/device/list");
		}
		// Writes a report only when the launch intent carries a non-empty "content" extra.
		saveCrashToSDCasrd();
		prepairForFileShare();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel("alarm_id", "alarm");
		}
		g_didInitMainActivity = true;
		if (getIntent()!=null){
			// a push tapped before the main screen was up left its did in g_pushEventDid
			final String devid = getIntent().hasExtra("devid") ? getIntent().getStringExtra("devid") : DemoApplication.g_pushEventDid;
			// Cleared straight away so a later MainActivity does not replay the same push.
			DemoApplication.g_pushEventDid = null;
			if(devid!=null){
				Handler handler = new Handler(){
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						onMessage(devid,null);
					}};
				// The 50 ms delay runs onMessage after onCreate has returned, which gives the tab
				// fragments a chance to set DeviceFragmentPage.mSelf first.
				handler.sendEmptyMessageDelayed(0, 50);
			}
		}
	}

	/**
	 * Opens live view for device did. It does nothing while notifications are switched off
	 * app-wide. It only logs when the activity is not initialised, when did is not a known camera,
	 * or when the device tab has not set DeviceFragmentPage.mSelf.
	 */
	public void onMessage(String did,JSONObject params){
		if (!DemoApplication.g_enableNotification) return;

		if(g_didInitMainActivity){
			CameraParamsBean cpb = BridgeService.mSelf.getCamera(did);
			if (DeviceFragmentPage.mSelf!=null && cpb!=null){
				Log.d(TAG, "will open video by onMessage "+did);
				DeviceFragmentPage.mSelf.startCameraViewerActivity(cpb,0,true);
			}else{
				if (cpb==null){
					Log.e(TAG, "onMessage devid not exist");
				}else{
					Log.e(TAG, "onMessage DeviceFragmentPage not init");
				}
			}
		}else{
			Log.w(TAG,"判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
		}
	}

	//主动同步本地设备到服务器
	public void syncLocalDevice(){
		// Offers to upload local devices. It collects each locally stored camera that
		// mBridgeService.getCamera cannot find and lists them in a confirm dialog, and OK hands
		// them to doSyncLocalDevice. For example, with local A, B and C where only B is found, the
		// list is [A, C], the count is 2 and the names are "A\nC".
		g_didInitMainActivity=true;
		if (!mBridgeService.getUserStatus()){
			Log.d(TAG, "did not login, will not sync local devices.");
			return;
		}
		final ArrayList<CameraParamsBean> willAddList = new ArrayList<CameraParamsBean>();
		for (CameraParamsBean cpb:mBridgeService.getLocalCameraList()){
			if (mBridgeService.getCamera(cpb.did)==null){
				willAddList.add(cpb);
			}
		}
		// When nothing is missing, no dialog is shown.
		if (willAddList.size()==0) return;

		StringBuffer sbf = new StringBuffer();
		for (int ii=0;ii<willAddList.size();ii++){
			sbf.append(willAddList.get(ii).getName());
			// The separator goes only between names, so there is no trailing newline.
			if (ii < willAddList.size()-1) sbf.append('\n');
		}

		// The dialog is full-screen and translucent. FLAG_TRANSLUCENT_STATUS lets content draw
		// under the status bar, so a view of the status bar's height in the top colour is added to
		// the decor to keep that strip coloured.
		final Dialog lDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = lDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(mContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);

		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button ok = (Button)lDialog.findViewById(R.id.ok);
		TextView txt = ((TextView)lDialog.findViewById(R.id.dialog_message));
		// Fills the prompt with the device count and the newline-separated names.
		txt.setText(String.format("本地有%d个设备未同步到服务器，是否立即同步？\n%s",willAddList.size(),sbf));
		ok.setText(R.string.str_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSyncLocalDevice(willAddList);
				lDialog.dismiss();
			}
		});
		Button cancel = (Button)lDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}

	public void doSyncLocalDevice(final ArrayList<CameraParamsBean> willAddList){//这里进行异步同步操作
		// addCamera runs in doInBackground on a worker thread, between a loading dialog opened in
		// onPreExecute and closed in onPostExecute on the main thread.
		AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(MainActivity.this.mContext,null);
			}
			@Override
			protected Integer doInBackground(Void... unused) {
				for (CameraParamsBean cpb:willAddList){
					mBridgeService.addCamera(cpb.getName(), cpb.getDid(), cpb.getUser(), cpb.getPwd());
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer rr) {
				super.onPostExecute(rr);
				LuDialog.getInstance().close();
				// Refreshes the device tab's list, so DeviceFragmentPage.mSelf must be set by the
				// time the task finishes.
				DeviceFragmentPage.mSelf.getCameraList();
				Toast.makeText(mContext,"同步成功",Toast.LENGTH_SHORT).show();
			}
		};
		task.execute();
	}

	/**
	 * Registers a high-importance channel with lights, a badge, private lock-screen visibility and
	 * a Do Not Disturb bypass. It is only called on API 26 and above, where NotificationChannel
	 * exists. Creating a channel with an id that already exists does not add a second one.
	 */
	private void createNotificationChannel(String id, String name) {
		final NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.enableVibration(true);
		channel.setLightColor(Color.RED);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channel.setShowBadge(true);
		channel.setBypassDnd(true);
		// The pattern alternates off and on times: wait 100 ms, vibrate 200 ms, wait 300 ms,
		// vibrate 400 ms.
		channel.setVibrationPattern(new long[]{100, 200, 300, 400});
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

	/**
	 * Installs a VM policy from a fresh builder when both the device and the app's
	 * targetSdkVersion are at least API 23. It returns early if the app's own package info cannot
	 * be read.
	 */
	private void prepairForFileShare() {
		int sdkVersion = Build.VERSION.SDK_INT;
		int packageVersion;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			packageVersion = info.applicationInfo.targetSdkVersion;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		if (sdkVersion >= Build.VERSION_CODES.M && packageVersion >= Build.VERSION_CODES.M) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
	}

	private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();

	/**
	 * Asks device did for a snapshot of video channel 0; the reply arrives through mServiceStub.
	 */
	public void getSnapshot(String did)
	{
		// The struct is a shared field, so ViCh is set again on every call before it is
		// serialised.
		mIPCNetSnapShoot_st.ViCh = 0;
		Cmds.IPCNetSnapshot(mServiceStub, did, mIPCNetSnapShoot_st.toJSONString());
	}

	/**
	 * Prefixes the crash text with device model, device, product, maker and OS release, then
	 * writes it to a new file under the app's external files dir in applog. The file name joins
	 * the day, the current milliseconds and appLog.log, so each call makes a separate file. A
	 * write failure is shown as a toast.
	 */
	private void saveCrashToSDCasrd() {
		String strCrash = getIntent().getStringExtra("content");
		if ((strCrash != null) && !strCrash.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Model: ").append(Build.MODEL).append("\n");
			sb.append("Device: ").append(Build.DEVICE).append("\n");
			sb.append("Product: ").append(Build.PRODUCT).append("\n");
			sb.append("Manufacturer :").append(Build.MANUFACTURER)
					.append("\n");
			sb.append("Version: ").append(Build.VERSION.RELEASE).append("\n");
			sb.append(strCrash);
			Log.e("strCrash", strCrash.toString());

			final Date date = new Date();
			File file = new File(this.getExternalFilesDir(null),
					"/applog/"
							+ new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
							.format(date) + "-"
							+ System.currentTimeMillis() + "-"
							+ "appLog.log");
			if (!file.exists()) {
				// The applog directory may not exist yet, so it is created before createNewFile.
				File dir = file.getParentFile();
				dir.mkdirs();
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileWriter fw;
			try {
				fw = new FileWriter(file);
				fw.write(sb.toString());
				fw.close();
				Log.e("reportContent", sb.toString());
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), e.toString(),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Back-key state for showSureDialog: timeTag 0 means no press has been recorded yet, and 1
	 * means timeOne holds the first press in whole seconds.
	 */
	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;


	/**
	 * Sets or clears only the translucent-status bit and keeps every other window flag as it was.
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

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "IpcamClient onStart() 1");
		// onStart runs again after each onStop, but the receiver is only unregistered in
		// onDestroy, so the null check stops a second registration.
		if (alarmreceiver == null) {
			Log.i("info", "注册广播");
			alarmreceiver = new AlarmInfoBroadCastReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"com.intent.ALARM");
			registerReceiver(alarmreceiver, intentFilter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "MainActivity onDestroy()");
		// Cleared so that onMessage stops opening video once the screen is gone.
		g_didInitMainActivity=false;
		if (alarmreceiver != null) {
			unregisterReceiver(alarmreceiver);
		}

		super.onDestroy();
		Log.d(TAG, "MainActivity onDestroy() finish!");
	}

	/**
	 * Sets up the FragmentTabHost over R.id.realtabcontent. Each tab's tag is its class's
	 * toString(), such as "class com.dorsavik.s680.NoticeFragmentPage". onTabChanged recovers the
	 * index by checking which class name the tag contains, here index 1.
	 */
	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// A tag that matches none of the four names falls back to highlighting tab 0.
				int index = 0;
				if (tabId.contains(DeviceFragmentPage.class.getName())) {
					index = 0;
				} else if (tabId.contains(LuLocalAlbumFragment.class.getName())) {
					index = 2;
				} else if (tabId.contains(NoticeFragmentPage.class.getName())) {
					index = 1;
				} else if (tabId.contains(MoreFragment.class.getName())) {
					index = 3;
				}

				for (int i = 0; i < mTabIndicatorViewArr.length; i++) {
					View tabItemView = mTabIndicatorViewArr[i];
					// Indicators are built one by one in the loop below, and the tab host can fire
					// this listener while later slots are still null.
					if (tabItemView != null) {
						boolean selected = false;
						if (i == index) {
							selected = true;
						}
						Log.d(TAG, "" + i + " is selected " + selected);
						ImageView imageView = (ImageView) tabItemView
								.findViewById(R.id.ivIcon);
						imageView
								.setImageResource(selected ? mImageViewArray[i]
										: mNormalImageViewArray[i]);

						TextView textView = (TextView) tabItemView
								.findViewById(R.id.tvTitle);
						textView.setTextColor(ContextCompat
								.getColor(
										mContext,
										selected ? R.color.tabbar_selected_color
												: R.color.tabbar_normal_color));
					}
				}
			}
		});

		// Sized for all five classes; slot 4 is left null by the loop.
		mTabIndicatorViewArr = new View[mFragmentArray.length];
		// Only the first four classes get a tab, so VideoFragmentPage has none. The icon arrays
		// hold four entries each, which keeps getTabItemView in range; widening this bound needs
		// another pressed/normal icon pair.
		for (int i = 0; i < mFragmentArray.length - 1; i++) {
			mTabIndicatorViewArr[i] = getTabItemView(i);
			Log.d(TAG, "============= " + mTabIndicatorViewArr[i]);
			final TabHost.TabSpec spec = mTabHost.newTabSpec(
					mFragmentArray[i].toString()).setIndicator(
					mTabIndicatorViewArr[i]);
			mTabHost.addTab(spec, mFragmentArray[i], null);
		}

	}

	public void showDeviceList(){
		// Tab 0 is the DeviceFragmentPage tab.
		mTabHost.setCurrentTab(0);
	}

	private View getTabItemView(int index) {
		// Inflated with no parent because the tab host attaches the indicator itself. Each one
		// starts with the normal icon until onTabChanged highlights the current tab.
		View view = layoutInflater.inflate(R.layout.nav_tab_layout,
				null);

		ImageView ivIcon = (ImageView) view
				.findViewById(R.id.ivIcon);
		ivIcon.setImageResource(mNormalImageViewArray[index]);

		TextView textView = (TextView) view
				.findViewById(R.id.tvTitle);
		textView.setText(mTextIdArray[index]);
		return view;
	}

	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		// getIdentifier returns 0 when the platform has no such dimen, and getDimensionPixelOffset
		// then throws Resources.NotFoundException.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		Log.e("TAG", resourceId + " -> "
				+ resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * The last dialog built by showSureDialog; the dialog in syncLocalDevice is a separate local.
	 */
	private Dialog lDialog;

	/**
	 * Confirm-exit dialog. OK sends the task to the background when the "RunInBackgrnd" preference
	 * is true, and otherwise starts exitApp; Cancel only dismisses. Each call builds a new dialog
	 * and overwrites lDialog. The parameter hides the mContext field.
	 */
	private void showSureDialog(Context mContext) {
		lDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Same coloured status-bar strip as in syncLocalDevice.
		Window window = lDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);

		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button ok = (Button) lDialog.findViewById(R.id.ok);
		ok.setText(R.string.str_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (PrefUtils.getBoolean(MainActivity.this, "RunInBackgrnd",
						false)) {
					moveTaskToBack(true);
					timeTag = 0;
					lDialog.dismiss();
				} else {
					exitApp(null);
					lDialog.dismiss();
				}
			}
		});
		Button cancel = (Button) lDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				lDialog.dismiss();
			}
		});
		lDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				// Key events reach here without their action being checked. Example: a press at
				// second 100 sets timeTag to 1 and timeOne to 100. A press at 102 gives 2, which
				// is no more than 3, so the task goes to the background and the dialog closes. A
				// press at 105 gives 5, so another dialog is shown and timeOne stays 100.
				if (arg1 == KeyEvent.KEYCODE_BACK) {
					final Date date = new Date();
					if (timeTag == 0) {
						timeTag = 1;
						timeOne = (int) (date.getTime() / 1000);
					} else if (timeTag == 1) {
						timeTwo = (int) (date.getTime() / 1000);
						if (timeTwo - timeOne <= 3) {
							moveTaskToBack(true);
							timeTag = 0;
							lDialog.dismiss();
						} else {
							timeTag = 1;
							showSureDialog(MainActivity.this);
						}
					}
				}
				// Returning false lets the dialog's own key handling run as well.
				return false;
			}
		});
		lDialog.show();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown 1");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A fresh back press on the screen starts the double-press count over once a dialog
			// has existed.
			if (lDialog != null) {
				timeTag = 0;
			}
			showSureDialog(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Left empty so the default back action, which would finish this activity, never runs;
		// back is handled in onKeyDown through the confirm dialog instead.
		Log.d(TAG, "onBackPressed");
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			default:
				break;
		}
	}

	private ProgressDialog exitprogress = null;

	private void uninitApp(boolean isDestroy) {
		// Detaches this activity's tag and stub from BridgeService before the process is killed.
		mBridgeService.unbindSetNull(TAG);
		mBridgeService.unbindSetNull(mServiceStub);
		Log.d(TAG, "NativeCaller.Free");
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		if (exitprogress != null)
			exitprogress.dismiss();
		bManualExit = true;
	}

	/**
	 * Shows an exiting spinner and finishes LoginActivity, so LoginActivity.mSelf must be set. It
	 * then runs uninitApp on a new thread, which leaves the main thread free to draw the spinner.
	 */
	public void exitApp(View v) {
		exitprogress = new ProgressDialog(this);
		exitprogress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		exitprogress.setMessage(getString(R.string.str_exiting));
		exitprogress.show();
		LoginActivity.mSelf.finish();
		new Thread(new Runnable() {
			@Override
			public void run() {
				uninitApp(true);
			}
		}).start();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_ABOUT:
				// The More tab holds what the app tells about itself (version, policies, contact).
				mTabHost.setCurrentTab(3);
				break;
			case MENU_ID_EXIT:
				// Exit from the menu goes through the same confirm dialog as the back key.
				showSureDialog(this);
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_ABOUT, 0, R.string.str_about).setIcon(
				R.drawable.info);
		menu.add(0, MENU_ID_EXIT, 0, R.string.exit).setIcon(
				R.drawable.content_remove);
		return super.onCreateOptionsMenu(menu);
	}

	public void toggleMenu(View v) {
	}

	/**
	 * Looks the id up directly in BridgeService's camera list.
	 */
	public CameraParamsBean getCamera(String did) {
		return BridgeService.mSelf
				.getCamera(did);
	}

	public void showToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unlike the String version, this one resolves a resource id and shows the toast for the long
	 * duration.
	 */
	public void showToast(int id){
		Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG).show();
	}

	/**
	 * Shared with P2PMsgHandler, which reads Passwd back from this struct when the device
	 * confirms.
	 */
	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();
	private CameraParamsBean mPwdChangeCamera;
	/**
	 * The toast shows as soon as the change command is sent, not when the device replies. The
	 * stored record is updated on a background thread once the device accepts the change (1023
	 * with ret 0), keeping the did as both the old and the new id.
	 */
	public void changeCameraInfo(final CameraParamsBean cpb,final String newpwd)
	{
		// Until the 1023 reply arrives, a second call replaces both the camera and the password
		// that the handler will save.
		mIPCNetUserInfo_st.Op = "Change";
		mIPCNetUserInfo_st.Passwd = newpwd;
		mPwdChangeCamera = cpb;
		Cmds.setSetUserInfo(mServiceStub,cpb.did,mIPCNetUserInfo_st.toJSONString());
		showToast(R.string.setting_ok);
	}

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			int messageid = msg.what;
			String msgparam = bundle.getString("json");
			String did = bundle.getString("uuid");
			JSONObject json = null;
			try {
				json = new JSONObject(msgparam);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Acts only on id 1023 from the device in mPwdChangeCamera with ret 0; a missing "ret"
			// counts as -1. For example, {"ret":0} from that did saves the password, while
			// {"ret":-1} or another did does nothing. mPwdChangeCamera is not cleared, so a later
			// successful 1023 from the same device saves the password again.
			if (messageid == 1023 && json != null && json.optInt("ret", -1) == 0
					&& mPwdChangeCamera != null && mPwdChangeCamera.did.equals(did)) {
				final CameraParamsBean cpb = mPwdChangeCamera;
				final String newpwd = mIPCNetUserInfo_st.Passwd;
				// updataCamera runs on its own thread, away from the main thread.
				new Thread(new Runnable() {
							@Override
							public void run() {
								mBridgeService.updataCamera(cpb.getDid(),cpb.getName(),cpb.getDid(),cpb.getUser(),newpwd);
							}
						}
						).start();
			}
		}
	};

	/**
	 * Dumps this process's logcat lines to a file and then clears logcat. getExternalFilesDir
	 * receives the whole relative path and returns, and creates, a directory of that name. That
	 * entry is then deleted so FileWriter can create a file at the same path.
	 */
	public void extractLogToFile() {
		// Determine myPid
		int myPid = android.os.Process.myPid();

		final Date date = new Date();
		File file = this.getExternalFilesDir(
				"/applog/"
						+ new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
						.format(date) + "-"
						+ System.currentTimeMillis() + "-"
						+ "appLog.log");

		if (!file.exists()) {
			File dir = file.getParentFile();
			dir.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (file.exists()) {
			file.delete();
		}

		StringBuilder sb = new StringBuilder();
		// Create a command to get all the logs matching our myPid
		try {
			// -d dumps the buffer and exits, and -v process puts the pid on each line. grep keeps
			// only lines that contain myPid's digits. The pipe needs a shell, hence "sh -c" below.
			// String.format receives no arguments here.
			String command = String.format("logcat -d -v process '*'" + " | grep \"" + myPid + "\"");
			// Fetch the log
			Process p = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
			BufferedReader br = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				br.close();
				p.destroy();
			}

			FileWriter fw = new FileWriter(file);
			try {
				fw.write(sb.toString());
			} finally {
				fw.close();
			}

		} catch (IOException ex) {
			Toast.makeText(getApplicationContext(), ex.toString(),
					Toast.LENGTH_SHORT).show();
		}
		// clear logcat
		try {
			String command = "logcat -c";
			// A plain exec is enough without a pipe; the clear is started but not waited for.
			Runtime.getRuntime().exec(command);
		} catch (IOException ex) {
			Toast.makeText(getApplicationContext(), ex.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onCloudStorage(View view) {
		// The View parameter fits the signature a layout onClick attribute needs; it is not read.
		Intent intent = new Intent(MainActivity.this,
				CloudStorageActivity.class);
		startActivity(intent);
	}


	public void onCatchLog(View view) {
		Log.d(TAG, "onCatchLog");
		Toast.makeText(this, "Catch Log Now!", Toast.LENGTH_LONG).show();
		// Runs on the calling thread, so the logcat read and file write block it until they
		// finish.
		extractLogToFile();
	}
}
