/*
 * Shows a camera's current firmware version, checks a download server for a newer one, and lets
 * the user toggle auto-upgrade or start an upgrade. onCreate looks up the camera bean, shows a
 * spinner and asks the device for its upgrade config through Cmds. Device replies reach
 * mServiceStub and are forwarded to P2PMsgHandler on the UI thread. On a config reply, a
 * background thread fetches update.json, fills mIPCNetUpgradeInfo_st and posts the server version
 * to sysVerhander, which compares it with the device version. startUpdate then sends that info
 * back to the device, and progress replies drive the progress bar.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.ServiceStub;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersionActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "OthersSettingActivity";
	/**
	 * Declared here but not read or written by any method in this class.
	 */
	String UserMinReq;
	/**
	 * Only read by hander, which puts it into the server version text.
	 */
	String HardVersion;
	private ImageButton back;
	private TextView tvsysver, tv_service_sysver;
	private ImageView sys_new;
	private Button updateButton;
	private CheckBox auto_update;
	private RelativeLayout service_sysver;
	private String did;
	private String language;
	private CameraParamsBean mDeviceData;

	private BridgeService bridgeService = BridgeService.mSelf;
	/**
	 * Only read by checkversion.
	 */
	private String LocalSysver = "noinfo";
	private ProgressDialog progressDialog = null;

	/**
	 * Milliseconds after onCreate before runnable closes the spinner, so a device that never
	 * answers does not leave it showing.
	 */
	private final int TIMEOUT = 5000;
	private final int GetDatasuccess = 1;

	private final int FT_CUSTOM = 1;
	/** 厂商固件 */
	private final int FT_VENDOR = 2;
	/** 系统固件 */
	public static final int FT_SYSTEM = 0;

	/**
	 * Base URL for update.json and for the firmware files that startUpdate names, each placed
	 * under /ipc_firmware/<pid>/.
	 */
	public static final String updateServer = "https://downloads.example/comdownload";

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Filled by the 1099 config reply; sysVerhander reads its AutoUpgrade flag to set the
	 * checkbox.
	 */
	private JSONStructProtocal.IPCNetUpgradeCfg_st mIPCNetUpgradeCfg_st = mJSONStructProtocal.new IPCNetUpgradeCfg_st();
	/**
	 * Filled by getFirmwareVersion on a worker thread, then read on the UI thread by sysVerhander
	 * and startUpdate, so it is shared between threads.
	 */
	private JSONStructProtocal.IPCNetUpgradeInfo_st mIPCNetUpgradeInfo_st = mJSONStructProtocal.new IPCNetUpgradeInfo_st();

	private ProgressBar update_progress;
	private TextView setting_upgrade_progress_tv;
	private LinearLayout update_progress_layout;
	private TextView dev_model_tv;

	/**
	 * Device callbacks do not touch views; each one packs the action code and JSON text into a
	 * Message for P2PMsgHandler.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int action, String JsonText) {
			Log.d(TAG, "msg:" + action);
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = action;
			bundle.putString("json", JsonText);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = FirmwareVersionActivity.this.getWindow();
		// 设置透明状态栏，并用自定义 View 填充状态栏颜色
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams contentLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(FirmwareVersionActivity.this));
		statusBarView.setLayoutParams(contentLayout);
		// The added view only sets its height, so it sits at the top of the decor view and colours
		// the translucent status bar area.
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(statusBarView);

		setContentView(R.layout.setting_others);
		// Must run before initView, which reads mDeviceData, and before the Cmds call, which needs
		// did.
		getData();
		language = Locale.getDefault().getCountry();

		showDiglog();

		initView();

		hander.postDelayed(runnable, TIMEOUT);

		// The stub is registered before the config request so the device's 1099 reply has
		// somewhere to go.
		bridgeService.setServiceStub(mServiceStub);

		Cmds.getGetUpgradeCfg(mServiceStub, did);

	}

	private static int getStatusBarHeight(Activity mActivity) {
		Resources resources = mActivity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getDimensionPixelOffset returns whole pixels with the fraction dropped, so 24.75 px
		// becomes 24.
		int height = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG", resourceId + " -> " + height);
		return height;
	}

	private void initView() {
		tv_service_sysver = (TextView) findViewById(R.id.new_firmware_version_tv);
		tv_service_sysver.setOnClickListener(this);

		dev_model_tv = (TextView) findViewById(R.id.dev_model_tv);
		dev_model_tv.setText(mDeviceData.mDevModel);

		updateButton = (Button) findViewById(R.id.btn_update);
		updateButton.setOnClickListener(this);

		setting_upgrade_progress_tv = (TextView) findViewById(R.id.setting_upgrade_progress_tv);

		update_progress_layout = (LinearLayout) findViewById(R.id.update_progress_layout);

		update_progress = (ProgressBar) findViewById(R.id.update_progress);
		update_progress.setMax(100);

		service_sysver = (RelativeLayout) findViewById(R.id.service_sysver);
		service_sysver.setOnClickListener(this);
		sys_new = (ImageView) findViewById(R.id.issysnew);
		tvsysver = (TextView) findViewById(R.id.current_firmware_version_tv);

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		auto_update = (CheckBox) findViewById(R.id.auto_update);
		// A change to the box sends the new AutoUpgrade value to the device, unless just_update
		// shows the change came from sysVerhander.
		auto_update.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 程序设置勾选状态时不向设备下发
				if (just_update != true) {
					JSONStructProtocal.IPCNetAutoUpgrade_st mIPCNetAutoUpgrade_st = mJSONStructProtocal.new IPCNetAutoUpgrade_st();
					mIPCNetAutoUpgrade_st.AutoUpgrade = isChecked;
					Cmds.setDevAutoUpdate(mServiceStub, did, mIPCNetAutoUpgrade_st.toJSONString());
				}
				// Reset on every call so that only the one programmatic change is skipped and the
				// user's next tap is sent.
				just_update = false;
			}
		});

		Log.d(TAG, "DevVer:" + mDeviceData.mIPCNetSysInfo.app_ver);
		tvsysver.setText(mDeviceData.mIPCNetSysInfo.app_ver); 
	}

	/**
	 * True only between sysVerhander computing it and the listener call that setChecked triggers.
	 */
	private boolean just_update = false;

	private void showDiglog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.others_status));
		progressDialog.show();
	}

	/**
	 * Upgrade watchdog: 15 * 60 * 1000 = 900000 ms after startUpdate, timeOutHander closes the
	 * screen.
	 */
	private int TimeOut = 15 * 60 * 1000;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};

	/**
	 * Handles only what == GetDatasuccess (1): it starts the raw update.json fetch, shows
	 * HardVersion and closes the spinner. Other codes are ignored.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == GetDatasuccess) {
				getFirmware();
				tv_service_sysver.setText(HardVersion);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
	};   

	/**
	 * msg.obj is the server's app_ver string posted by a worker thread. The text first shows it
	 * and is set back to the device version unless the server is newer.
	 */
	private Handler sysVerhander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String sysVer = (String) msg.obj;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Log.e("info", "sys:" + sysVer);
			tv_service_sysver.setText(sysVer);
			// set while the listener hears this programmatic change, which is not sent
			just_update = auto_update.isChecked() != mIPCNetUpgradeCfg_st.AutoUpgrade.AutoUpgrade;
			auto_update.setChecked(mIPCNetUpgradeCfg_st.AutoUpgrade.AutoUpgrade);
			// Example: server V2.10.0 vs device V2.9.1 gives a positive result, so the new-version
			// icon and update button are shown.
			int newer = compareVersion(sysVer, mDeviceData.mIPCNetSysInfo.app_ver);
			if (newer < 0) {
				tv_service_sysver.setText(mDeviceData.mIPCNetSysInfo.app_ver);
			} else if (newer == 0) {
				tv_service_sysver.setText(mDeviceData.mIPCNetSysInfo.app_ver);
			} else {
				sys_new.setVisibility(View.VISIBLE);
				updateButton.setVisibility(View.VISIBLE);
			}
		};
	};

	/**
	 * Any message closes the activity. onDestroy removes what 0, the code startUpdate sends.
	 */
	private Handler timeOutHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	/**
	 * Plain holder for a firmware entry's name, version, URL and check string.
	 */
	public class FirmwareUpateInfo {
		public String name;
		public String ver;
		public String url;
		public String check;

		public FirmwareUpateInfo(String name, String ver, String url, String check) {
			this.name = name;
			this.ver = ver;
			this.url = url;
			this.check = check;
		}
	}

	/**
	 * A reply whose text is not valid JSON is logged and dropped before the switch.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int action = msg.what;
			String strJSON = b.getString("json");
			JSONObject json = null;
			try {
				json = new JSONObject(strJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null)
				return;
			switch (action) {
			case 1099: // upgrade config response
				// Only a config that parses starts the server check. The pid must be non-null and
				// at least 8 characters before it is used in the URL.
				if (mIPCNetUpgradeCfg_st.parseJSON(json)) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Log.d(TAG, "parse mIPCNetUpgradeCfg_st successfully!");
					new Thread() {
						@Override
						public void run() {
							if (mDeviceData.mIPCNetSysInfo.pid != null && mDeviceData.mIPCNetSysInfo.pid.length() >= 8) {
								String url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid
										+ "/update.json";
								if (getFirmwareVersion(url, FT_SYSTEM)) {
									Message msg = new Message();
									msg.obj = mIPCNetUpgradeInfo_st.app_ver;
									sysVerhander.sendMessage(msg);
								}
							} else {
								Log.e(TAG, "dev " + mDeviceData.did + " pid invalid:" + mDeviceData.mIPCNetSysInfo.pid);
							}
						}
					}.start();
				}
				break;
			case 1081: // upgrade progress response
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					int ret = json.getInt("ret");
					// ret 0 or 100 means the upgrade began; the layout and the 0% label are set
					// only the first time, so repeats do not reset shown progress.
					if (ret == 0 || ret == 100) {
						if (update_progress_layout.getVisibility() != View.VISIBLE) {
							update_progress_layout.setVisibility(View.VISIBLE);
							setting_upgrade_progress_tv.setText(getResources().getString(
									R.string.setting_upgrade_progress)
									+ " " + 0 + "%");
							Toast.makeText(FirmwareVersionActivity.this,
									getResources().getString(R.string.others_updateing), Toast.LENGTH_LONG).show();
						}
					} else if (ret == 610) {
						int pro = json.getInt("p");
						update_progress.setProgress(pro);
						setting_upgrade_progress_tv.setText(getResources().getString(
								R.string.setting_upgrade_progress)
								+ " " + pro + "%");
						if (pro >= 100) {
							mDeviceData.isUpdateing = false;
							Toast.makeText(FirmwareVersionActivity.this,
									getResources().getString(R.string.rebooting_now), Toast.LENGTH_LONG).show();
							update_progress.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 1101: // setting response
				try {
					int ret = json.getInt("ret");
					// Only success codes 0 and 100 give feedback; other codes from the
					// auto-upgrade setting are silent.
					if (ret == 100 || ret == 0) {
						Toast.makeText(FirmwareVersionActivity.this,
								getResources().getString(R.string.setting_ok), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	};

	private void getData() {
		Intent intent = getIntent();
		// The caller passes the device id under the "cameraid" extra; BridgeService maps it to the
		// shared camera bean.
		did = intent.getStringExtra("cameraid");
		Log.i("info", "language:" + language);
		mDeviceData = BridgeService.mSelf.getCamera(did);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending upgrade watchdog from calling finish after the activity is gone.
		timeOutHander.removeMessages(0);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	/** Compares versions such as V2.1.0.20250115 part by part, each part's digits as a number. */
	private static int compareVersion(String a, String b) {
		// Non-digit, non-dot characters are removed first, so V2.1.0 becomes 2.1.0 and splits into
		// 2, 1, 0.
		String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < x.length && i < y.length; i++) {
			// A part with more digits counts as larger. For equal lengths, string order matches
			// numeric order, so 10 beats 9 without parsing.
			int c = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
			if (c != 0)
				return c;
		}
		return x.length - y.length;
	}

	private int checkversion() {
		int size = 0;
		// Returns the fourth dot-separated part as an int, for example 45 from 1.2.3.45.
		String[] number = LocalSysver.split("\\.");
		String a = null;
		for (int i = 0; i < number.length; i++) {
			System.out.print(number[i] + "\n");
			a = number[3];
		}
		size = Integer.parseInt(a);
		return size;
	}

	/**
	 * Returns true only for an HTTP 200 reply with a non-empty body that parses into
	 * mIPCNetUpgradeInfo_st. Any URL, I/O or JSON failure returns false. It blocks on the network,
	 * so callers run it off the UI thread.
	 */
	private boolean getFirmwareVersion(String address, int id) {
		boolean res = false;
		try {
			Log.i(TAG, "url:" + address);
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(6000);
			int code = conn.getResponseCode();
			if (code == 200) {
				InputStream inputStream = conn.getInputStream();
				String json_str = HttpUtils.dealResponseResult(inputStream);
				if (json_str.length() > 0) {
					Log.d(TAG, "Read json from server:" + json_str);
					try {
						JSONObject json = new JSONObject(json_str);
						res = mIPCNetUpgradeInfo_st.parseJSON(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Fetches the URL with the Apache client and only logs the body; it does not change any state
	 * of the activity.
	 */
	class getFirmwareData implements Runnable {
		public String url = "";

		@Override
		public void run() {
			Log.d(TAG, "url:" + url);
			try {
				HttpGet request = new HttpGet(url);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
				InputStream in = bufferedEntity.getContent();
				byte[] buffer = new byte[4096];
				Log.d(TAG, "availabe:" + in.available());
				// Each read fills the same 4096-byte buffer from its start, and the loop runs
				// until end of stream.
				while (in.read(buffer) != -1) {
				}
				in.close();
				Log.d(TAG, "content:" + new String(buffer, "utf-8"));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the spinner and starts the raw update.json fetch on a new thread when the pid is
	 * usable, otherwise only logs it.
	 */
	private void getFirmware() {

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (mDeviceData.mIPCNetSysInfo.pid != null && mDeviceData.mIPCNetSysInfo.pid.length() >= 8) {
			String url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid
					+ "/update.json";
			getFirmwareData getData = new getFirmwareData();
			getData.url = url;
			new Thread(getData).start();
		} else {
			Log.e(TAG, "dev " + mDeviceData.did + " pid invalid:" + mDeviceData.mIPCNetSysInfo.pid);
		}
	}

	private void startUpdate() throws JSONException {
		Log.d(TAG, "startUpdate");
		// The upgrade is sent only when the bean's status is 2; any other status shows the failure
		// toast.
		if (mDeviceData.getStatus() == 2) {
			// The firmware file names come from update.json, so the app and system URLs point
			// beside it in the same pid folder.
			mIPCNetUpgradeInfo_st.app_url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/"
					+ mIPCNetUpgradeInfo_st.app_name;
			mIPCNetUpgradeInfo_st.sys_url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid + "/"
					+ mIPCNetUpgradeInfo_st.sys_name;

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}

			if (update_progress_layout.getVisibility() != View.VISIBLE) {
				update_progress_layout.setVisibility(View.VISIBLE);
			}
			setting_upgrade_progress_tv.setText(R.string.setting_upgrading_tips);

			Cmds.startUpdate(mServiceStub, did, mIPCNetUpgradeInfo_st.toJSONString());
			mDeviceData.isUpdateing = true;

			// Started after the command is sent; if the 15-minute watchdog fires, the screen
			// closes even if progress replies stopped.
			timeOutHander.sendEmptyMessageDelayed(0, TimeOut);
		} else {
			Toast.makeText(FirmwareVersionActivity.this, getResources().getString(R.string.eth_setparams_failed),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.btn_update:
			try {
				startUpdate();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.service_sysver:
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			Log.d(TAG,"------");
			// Repeats the server check from the 1099 reply on a worker thread. If it fails,
			// nothing is posted and the spinner stays until its timeout or a later dismiss.
			new Thread() {
				@Override
				public void run() {
					if (mDeviceData.mIPCNetSysInfo.pid != null && mDeviceData.mIPCNetSysInfo.pid.length() >= 8) {
						String url = updateServer + "/ipc_firmware/" + mDeviceData.mIPCNetSysInfo.pid
								+ "/update.json";
						if (getFirmwareVersion(url, FT_SYSTEM)) {
							Message msg = new Message();
							msg.obj = mIPCNetUpgradeInfo_st.app_ver;
							sysVerhander.sendMessage(msg);
						}
					} else {
						Log.e(TAG, "dev " + mDeviceData.did + " pid invalid:" + mDeviceData.mIPCNetSysInfo.pid);
					}
				}
			}.start();
			break;
		}
	}

}
