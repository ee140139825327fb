/*
 * Shows and edits a camera's wired network settings: IP, netmask, gateway, two DNS servers, and
 * DHCP on or off. onCreate registers mServiceStub with the bridge service and asks for the current
 * settings on a worker thread. Replies arrive in onMessageRecieve and are passed on to
 * P2PMsgHandler, which fills the form from reply 1043 and reports the result of a save from reply
 * 1041. The DHCP button and the save button both work on the one shared mIPCNetEthConfig_st. A
 * progress dialog covers each request, and a 9-second runnable closes it if it is still open.
 */
package com.dorsavik.s680;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.Timer;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEthernetActivity extends Activity implements
		View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	private String TAG = "SettingEthernetActivity";
	private EditText ip_addr_et;
	EditText netmask_et, gateway_et, dns1_et, dns2_et;
	Button save_configuration;

	private ImageButton btnCancel;
	private Button btnOk;
	private ProgressDialog scanDialog;
	/**
	 * Local handler for the ids WIFIPARAMS, SCANPARAMS, OVER and TIMEOUT; WIFIPARAMS and OVER set
	 * successFlag, which stops the timeout runnable from dismissing the dialog. The delayed
	 * runnable posted in onCreate and onClick also runs through this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WIFIPARAMS:
				successFlag = true;
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				break;
			case SCANPARAMS:
				if (scanDialog.isShowing()) {
					scanDialog.cancel();
					// The timer is cancelled only while isTimerOver is still false.
					if (!isTimerOver) {
						mTimerTimeOut.cancel();
					}
				}
				break;
			case OVER:
				successFlag = true;
				// A result of 1 shows success and closes the screen, 0 shows failure; any other
				// value shows nothing but still leaves successFlag set.
				if (result == 1) {
					Log.d("tag", "over");
					showToast(R.string.wifi_set_success);
					finish();
				} else if (result == 0) {
					showToast(R.string.wifi_set_failed);
				}
				break;
			case TIMEOUT:
				if (scanDialog.isShowing()) {
					scanDialog.cancel();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	private boolean changeWifiFlag = false;
	private boolean successFlag = false;
	private final int END = 1;
	private final int WIFIPARAMS = 1;
	private final int SCANPARAMS = 2;
	private final int OVER = 3;
	private final int TIMEOUT = 4;
	/**
	 * Delay in milliseconds, 9 seconds, before runnable closes a progress dialog that is still
	 * showing.
	 */
	private static final int INITTIMEOUT = 9000;
	private int result;
	private int CAMERAPARAM = -1;
	private boolean isTimerOver = false;
	private Timer mTimerTimeOut;
	private PopupWindow popupWindow;
	/**
	 * Camera id taken from the launching intent; both the read and the save requests send it.
	 */
	private String strDID;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Inner-class instance, so it is built through mJSONStructProtocal. It is filled by reply
	 * 1043, its DhcpEnble is flipped by the DHCP button, and it is overwritten from the text
	 * fields and serialised on save.
	 */
	private JSONStructProtocal.IPCNetEthConfig_st mIPCNetEthConfig_st = mJSONStructProtocal.new IPCNetEthConfig_st();

	private ProgressDialog progressDialog;
	/**
	 * Read from the static once, when the activity object is built, and used both to register
	 * mServiceStub and later to unbind it.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int nMsgId, String jsonString) {
			Log.d(TAG, "msg:" + nMsgId);
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = nMsgId;
			bundle.putString("json", jsonString);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so strDID, from the "cameraid" extra, is set before the worker thread below
		// sends the request.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//更改状态栏的颜色，改成跟标题栏一个颜色而已
		Window window = getWindow();
		// With a translucent status bar the content draws under it, so a plain view the height of
		// the status bar is added to the decor view to fill that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(this));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);

		setContentView(R.layout.setting_ethernet);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));
		progressDialog.show();
		// Starts the 9-second guard for the first read; if no reply has closed the dialog by then,
		// runnable closes it.
		mHandler.postDelayed(runnable, INITTIMEOUT);

		findView();
		setListener();

		// Registered before the request is sent so the reply can reach onMessageRecieve.
		mBridgeService.setServiceStub(mServiceStub);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the read request off the main thread; its reply comes back as id 1043.
				Cmds.IPCNetGetWiredNetwork(mServiceStub, strDID, "null");
			}
		}).start();
	}

	private static int getStatusBarHeight(Activity a) {
		Resources resources = a.getResources();
		// getIdentifier returns 0 when the platform has no such dimen, and getDimensionPixelOffset
		// then throws Resources.NotFoundException.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	@Override
	protected void onPause() {
		// Set before super.onPause so that leaving the screen uses these slide animations.
		overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
		super.onPause();
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
	}

	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		save_configuration.setOnClickListener(this);
		findViewById(R.id.dhcp_cb).setOnClickListener(this);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Returning true for the back key consumes it, so back cannot cancel the dialog while
			// a request runs; other keys are passed on.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 进度框显示时屏蔽返回键
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.back);

		ip_addr_et = (EditText) findViewById(R.id.ip_addr_et);
		netmask_et = (EditText) findViewById(R.id.netmask_et);
		gateway_et = (EditText) findViewById(R.id.gateway_et);
		dns1_et = (EditText) findViewById(R.id.dns1_et);
		dns2_et = (EditText) findViewById(R.id.dns2_et);
		save_configuration = (Button) findViewById(R.id.save_configuration);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity closes a showing popupWindow before normal handling.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_configuration:
			progressDialog.setMessage(getString(R.string.eth_setparams));
			progressDialog.show();
			// Removing the pending runnable first restarts the 9-second guard from this click, so
			// an earlier one cannot close the new dialog early.
			mHandler.removeCallbacks(runnable);
			mHandler.postDelayed(runnable, INITTIMEOUT);
			// The fields are copied even when DHCP is on; the DhcpEnble value already in the
			// struct is sent with them.
			mIPCNetEthConfig_st.IP = ip_addr_et.getText().toString();
			mIPCNetEthConfig_st.Netmask = netmask_et.getText().toString();
			mIPCNetEthConfig_st.Getway = gateway_et.getText().toString();
			mIPCNetEthConfig_st.DNS1 = dns1_et.getText().toString();
			mIPCNetEthConfig_st.DNS2 = dns2_et.getText().toString();
			String jsonString = mIPCNetEthConfig_st.toJSONString();
			// When serialisation gives null, nothing is sent and the dialog stays up until the
			// 9-second runnable runs.
			if (jsonString != null) {
				Cmds.IPCNetSetWiredNetwork(mServiceStub, strDID, jsonString);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.dhcp_cb:
			// Only flips the flag and the button's look and locks or unlocks the fields; nothing
			// is sent until save.
			if (mIPCNetEthConfig_st.DhcpEnble) {
				mIPCNetEthConfig_st.DhcpEnble = false;
				v.setBackgroundResource(R.drawable.btn_disable);
			} else {
				mIPCNetEthConfig_st.DhcpEnble = true;
				v.setBackgroundResource(R.drawable.btn_enable);
			}
			enableEditControls(mIPCNetEthConfig_st.DhcpEnble);
			break;
		default:
			break;
		}
	}

	/** 根据输入值来设置EditText的控件可不可以使用  **/
	private void enableEditControls(boolean bEnable) {
		// bEnable is the DHCP state, so true disables and greys all five fields and false restores
		// the editable, bordered look.
		if (bEnable) {
			ip_addr_et.setEnabled(false);
			ip_addr_et.setBackgroundResource(R.color.color_grey);
			netmask_et.setEnabled(false);
			netmask_et.setBackgroundResource(R.color.color_grey);
			gateway_et.setEnabled(false);
			gateway_et.setBackgroundResource(R.color.color_grey);
			dns1_et.setEnabled(false);
			dns1_et.setBackgroundResource(R.color.color_grey);
			dns2_et.setEnabled(false);
			dns2_et.setBackgroundResource(R.color.color_grey);
		} else {
			ip_addr_et.setEnabled(true);
			ip_addr_et.setBackgroundResource(R.drawable.edit_text_border);
			netmask_et.setEnabled(true);
			netmask_et.setBackgroundResource(R.drawable.edit_text_border);
			gateway_et.setEnabled(true);
			gateway_et.setBackgroundResource(R.drawable.edit_text_border);
			dns1_et.setEnabled(true);
			dns1_et.setBackgroundResource(R.drawable.edit_text_border);
			dns2_et.setEnabled(true);
			dns2_et.setBackgroundResource(R.drawable.edit_text_border);
		}

	}
	/** 网络请求过久（9s）时关闭进度框 **/
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Does nothing once successFlag is set; only mHandler's WIFIPARAMS and OVER cases set
			// it.
			if (!successFlag) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
	/**
	 * Its handleMessage is empty, so any message sent to it is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Shows the setting-failed toast if successFlag is still false when it runs.
	 */
	private Runnable settingRunnable = new Runnable() {

		@Override
		public void run() {
			if (!successFlag) {
				showToast(R.string.wifi_set_failed);
			}
		}
	};

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what holds the reply id set in onMessageRecieve, and the bundle's "json" entry
			// holds the reply text.
			Bundle bundle = msg.getData();
			int nMsgId = msg.what;
			JSONObject jsonobj = null;
			String jsonString = bundle.getString("json");
			try {
				jsonobj = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Replies that are not valid JSON stop here, which leaves any open dialog to the
			// timeout runnable.
			if (jsonobj == null){
				return;
			}
			//====  以下展开分别对应协议命令=====
			switch (nMsgId) {
				case 1043:	//  有线网络获取
					// Only the IP depends on the parse result; the DHCP look and the other fields
					// are set from whatever the struct holds either way.
					if (mIPCNetEthConfig_st.parseJSON(jsonobj)){
						ip_addr_et.setText(mIPCNetEthConfig_st.IP);
					}
					if (mIPCNetEthConfig_st.DhcpEnble) {
						findViewById(R.id.dhcp_cb).setBackgroundResource(R.drawable.btn_enable);
					} else {
						findViewById(R.id.dhcp_cb).setBackgroundResource(R.drawable.btn_disable);
					}
					netmask_et.setText(mIPCNetEthConfig_st.Netmask);
					gateway_et.setText(mIPCNetEthConfig_st.Getway);
					dns1_et.setText(mIPCNetEthConfig_st.DNS1);
					dns2_et.setText(mIPCNetEthConfig_st.DNS2);

					// Applies the received DHCP state, so the fields are locked when the camera
					// uses DHCP.
					enableEditControls(mIPCNetEthConfig_st.DhcpEnble);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case 1041:	//  有线网络设置反馈
					// The save dialog closes as soon as any 1041 reply arrives, before ret is
					// read.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						int ret = jsonobj.getInt("ret");
						// ret 602 selects the message asking for a device restart, ret 0 or 100 plain
						// success; any other ret is a failure. A missing "ret" shows no toast.
						if (ret == 602){
							showToast(R.string.eth_setparams_ok_and_restart_device);
						} else if (ret == 0 || ret == 100) {
							showToast(R.string.eth_setparams_ok);
						} else {
							showToast(R.string.eth_setparams_failed);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	public void showToast(int stringId) {
		// Long toast for a string resource; the String overload below uses a short one.
		Toast.makeText(SettingEthernetActivity.this, getResources().getString(stringId), Toast.LENGTH_LONG).show();
	}
	public void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isChecked is taken as the DHCP state, so checked locks the fields.
		enableEditControls(isChecked);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands the same stub back to the bridge service as the screen is destroyed.
		mBridgeService.unbindSetNull(mServiceStub);
	}
}
