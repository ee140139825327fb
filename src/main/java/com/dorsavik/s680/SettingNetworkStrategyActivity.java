/*
 * Shows and edits a camera's network strategy. onCreate reads the camera id from the launching
 * intent, registers mServiceStub with the shared BridgeService, shows a spinner and asks the
 * camera for its strategy. Each device reply arrives on the stub, which repackages the JSON into a
 * Message for P2PMsgHandler, so parsing and view updates run on that handler's thread. A get reply
 * is parsed into mIPCNetNetworkStrategy_st and drawn by updateUI. Clicks then toggle flags or swap
 * priority slots in that same object, and saving serializes it back to the camera, while a delayed
 * runnable hides the spinner if it is still showing.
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
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingNetworkStrategyActivity extends Activity implements
		View.OnClickListener {

	private String TAG = "SettingNetworkStrategy";
	private Button btnOk;
	private ImageButton btnCancel;
	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private final int END = 1;
	private final int WIFIPARAMS = 1;
	private final int SCANPARAMS = 2;
	private final int OVER = 3;
	private final int TIMEOUT = 4;
	/**
	 * Delay in milliseconds (9000, so 9 s) before runnable hides the spinner unless successFlag is
	 * set; used for both the initial get and the save.
	 */
	private final static int INITTIMEOUT = 9000;
	private int CAMERAPARAM = -1;
	private boolean changeWifiFlag = false;

	private String strDID;
	private String cameraName;
	private Button force_change_to_ap_btn;
	private Button route_to_wired_network_btn;
	private Button route_to_wifi_ap_btn;
	private Button wifi_ap_when_no_network_btn;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * The single working copy of the strategy: parseJSON fills it from the get reply, onClick
	 * mutates it in place, and toJSONString serializes it on save. It is an inner-class instance,
	 * so it is created through mJSONStructProtocal.
	 */
	private JSONStructProtocal.IPCNetNetworkStrategy_st mIPCNetNetworkStrategy_st = mJSONStructProtocal.new IPCNetNetworkStrategy_st();

	/**
	 * Read once, at construction, from the static BridgeService.mSelf; onCreate and onDestroy use
	 * it to attach and detach mServiceStub.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the Cmds call at the end of onCreate, which sends strDID.
		getDataFromOther();
		// full screen with a colored bar behind the translucent status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int statusBarHigh = getStatusBarHeight(this);
		View view = new View(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, statusBarHigh));
		view.setBackgroundColor(getResources().getColor(
				R.color.color_top_bg));
		ViewGroup decorViewGroup = (ViewGroup) this.getWindow()
				.getDecorView();
		decorViewGroup.addView(view);
		// Comes after requestWindowFeature, which Android requires to be called before the content
		// view is set.
		setContentView(R.layout.setting_network_strategy);
		progressDialog = new ProgressDialog(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));
		// The spinner is shown before the request goes out; runnable hides it after INITTIMEOUT
		// unless successFlag has been set.
		progressDialog.show();
		mHandler.postDelayed(runnable, INITTIMEOUT);

		findView();
		setListener();

		// Paired with unbindSetNull in onDestroy.
		mBridgeService.setServiceStub(mServiceStub);

		// The reply is handled as case 1534 in P2PMsgHandler, which fills the screen through
		// updateUI.
		Cmds.IPCNetGetNetworkStrategy(mServiceStub, strDID);
	}

	/**
	 * Looks up the platform dimen status_bar_height by name and returns it in pixels, reading it
	 * twice, once for the log line. If the platform has no such resource the id is 0 and
	 * getDimensionPixelOffset throws.
	 */
	static private int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		Log.e("TAG", "" + resourceId + " -> "
				+ resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	@Override
	protected void onPause() {
		// Sets the slide animation used as this screen is left or covered.
		this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	/**
	 * Either extra is null if the launching intent omitted it; strDID goes as-is to both Cmds
	 * calls.
	 */
	private void getDataFromOther() {
		Intent data = getIntent();
		strDID = data.getStringExtra("cameraid");
		cameraName = data.getStringExtra("camera_name");
	}

	private void setListener() {
		// set OK button action
		btnOk.setOnClickListener(this);

		// set cancel button action
		btnCancel.setOnClickListener(this);

		force_change_to_ap_btn.setOnClickListener(this);
		route_to_wired_network_btn.setOnClickListener(this);
		route_to_wifi_ap_btn.setOnClickListener(this);
		wifi_ap_when_no_network_btn.setOnClickListener(this);

		// swallow the back key while the progress dialog is shown
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming BACK means the spinner closes only through a reply or a timeout; other
				// keys keep default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {

					return false;
				}
			}
		});

		// The first row's down arrow and the second row's up arrow both swap slots 0 and 1; the
		// next pair swaps slots 1 and 2 (see onClick).
		findViewById(R.id.first_priority_down_lay).setOnClickListener(this);
		findViewById(R.id.second_priority_up_lay).setOnClickListener(this);

		findViewById(R.id.second_priority_down_lay).setOnClickListener(this);
		findViewById(R.id.third_priority_up_lay).setOnClickListener(this);

		// cancel_btn finishes like back; save_configuration sends the edited strategy.
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.save_configuration).setOnClickListener(this);

	}

	/**
	 * Must run after setContentView and before setListener, which dereferences these fields.
	 */
	private void findView() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.back);
		force_change_to_ap_btn = (Button) findViewById(R.id.force_change_to_ap_btn);
		route_to_wired_network_btn = (Button) findViewById(R.id.route_to_wired_network_btn);
		route_to_wifi_ap_btn = (Button) findViewById(R.id.route_to_wifi_ap_btn);
		wifi_ap_when_no_network_btn = (Button) findViewById(R.id.wifi_ap_when_no_network_btn);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes dismisses popupWindow if it exists and is showing.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Maps the camera's type names Wired, Mobile and WiFi to localized labels; any other value,
	 * including a case difference, leaves the text unchanged, and a null typeStr throws.
	 */
	private void SetNetworkTypeUI(TextView textView, String typeStr) {
		if (typeStr.contentEquals("Wired"))
			textView.setText(R.string.str_wired_network);
		else if (typeStr.contentEquals("Mobile"))
			textView.setText(R.string.str_mobile);
		else if (typeStr.contentEquals("WiFi"))
			textView.setText(R.string.str_wifi_network);
	}

	/**
	 * The routing buttons follow the sub-strategy matching CurNetwork, while the force-AP button,
	 * the three priority labels and the no-network AP button are drawn in every mode. A CurNetwork
	 * other than WiFi, Wired or Mobile hides the force-AP row and touches no routing button.
	 */
	public void updateUI() {
		if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
			if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork)
				route_to_wired_network_btn
						.setBackgroundResource(R.drawable.btn_enable);
			else
				route_to_wired_network_btn
						.setBackgroundResource(R.drawable.btn_disable);

			if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP) {
				((TextView) findViewById(R.id.current_network_tv))
						.setText(R.string.str_wifi_ap);
			} else {
				((TextView) findViewById(R.id.current_network_tv))
						.setText(R.string.str_wifi_sta);
			}

			// Hidden because a station cannot route to the AP, matching the WiFi branch in onClick
			// that refuses this toggle.
			findViewById(R.id.route_to_wifi_ap_lay).setVisibility(View.GONE);
		} else {// not wifi mode
			// Force-to-AP applies only in WiFi mode. In Wired mode the route-to-wired button is
			// left untouched.
			findViewById(R.id.force_chg_to_ap_lay).setVisibility(View.GONE);
			if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Wired")) {
				((TextView) findViewById(R.id.current_network_tv))
						.setText(R.string.str_wired_network);

				if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP)
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_disable);
			} else if (mIPCNetNetworkStrategy_st.CurNetwork
					.contentEquals("Mobile")) {
				((TextView) findViewById(R.id.current_network_tv))
						.setText(R.string.str_mobile);
				if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork)
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_disable);

				if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP)
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_disable);
			}
		}

		// Drawn in every mode, though its row is hidden outside WiFi.
		if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP)
			force_change_to_ap_btn
					.setBackgroundResource(R.drawable.btn_enable);
		else
			force_change_to_ap_btn
					.setBackgroundResource(R.drawable.btn_disable);

		// PrioSeq needs at least three entries or this throws; PrioSeq {WiFi, Wired, Mobile}
		// labels the rows wifi, wired, mobile from top to bottom.
		SetNetworkTypeUI(((TextView) findViewById(R.id.first_priority_tv)),
				mIPCNetNetworkStrategy_st.PrioSeq[0]);
		SetNetworkTypeUI(((TextView) findViewById(R.id.second_priority_tv)),
				mIPCNetNetworkStrategy_st.PrioSeq[1]);
		SetNetworkTypeUI(((TextView) findViewById(R.id.third_priority_tv)),
				mIPCNetNetworkStrategy_st.PrioSeq[2]);

		if (mIPCNetNetworkStrategy_st.NotNetworkAP)
			wifi_ap_when_no_network_btn
					.setBackgroundResource(R.drawable.btn_enable);
		else
			wifi_ap_when_no_network_btn
					.setBackgroundResource(R.drawable.btn_disable);
	}

	@Override
	public void onClick(View v) {
		// Holds one slot during the priority swaps below.
		String strPrio = null;
		switch (v.getId()) {
		case R.id.back:
		case R.id.cancel_btn:
			finish();
			break;

		case R.id.force_change_to_ap_btn:
			// Each toggle flips a flag in mIPCNetNetworkStrategy_st and repaints its button at
			// once; nothing reaches the camera until save_configuration.
			mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP = !mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP;
			if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP)
				force_change_to_ap_btn
						.setBackgroundResource(R.drawable.btn_enable);
			else
				force_change_to_ap_btn
						.setBackgroundResource(R.drawable.btn_disable);
			break;

		case R.id.route_to_wired_network_btn:
			if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
				mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork = !mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork;
				if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork)
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_disable);
			} else if (mIPCNetNetworkStrategy_st.CurNetwork
					.contentEquals("Wired")) {
				// Returns without changing anything.
				Log.e(TAG, "Wired mode not support wired to wired route");
				return;
			} else if (mIPCNetNetworkStrategy_st.CurNetwork
					.contentEquals("Mobile")) {
				mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork = !mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork;
				if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork)
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wired_network_btn
							.setBackgroundResource(R.drawable.btn_disable);
			}
			break;

		case R.id.route_to_wifi_ap_btn:
			if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
				// Returns without changing anything, as updateUI also hides this row in WiFi mode.
				Log.e(TAG, "Not support STA route to AP");
				return;
			} else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Wired")) {
				mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP = !mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP;
				if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP)
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_disable);
			} else if (mIPCNetNetworkStrategy_st.CurNetwork
					.contentEquals("Mobile")) {
				mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP = !mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP;
				if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP)
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_enable);
				else
					route_to_wifi_ap_btn
							.setBackgroundResource(R.drawable.btn_disable);
			}

			break;

		case R.id.wifi_ap_when_no_network_btn:
			mIPCNetNetworkStrategy_st.NotNetworkAP = !mIPCNetNetworkStrategy_st.NotNetworkAP;
			if (mIPCNetNetworkStrategy_st.NotNetworkAP)
				wifi_ap_when_no_network_btn
						.setBackgroundResource(R.drawable.btn_enable);
			else
				wifi_ap_when_no_network_btn
						.setBackgroundResource(R.drawable.btn_disable);
			break;

		// Swaps slots 0 and 1 and relabels both rows: {WiFi, Wired, Mobile} becomes {Wired, WiFi,
		// Mobile}, and pressing again restores it.
		case R.id.first_priority_down_lay:
		case R.id.second_priority_up_lay:
			strPrio = mIPCNetNetworkStrategy_st.PrioSeq[0];
			mIPCNetNetworkStrategy_st.PrioSeq[0] = mIPCNetNetworkStrategy_st.PrioSeq[1];
			mIPCNetNetworkStrategy_st.PrioSeq[1] = strPrio;
			SetNetworkTypeUI(((TextView) findViewById(R.id.first_priority_tv)),
					mIPCNetNetworkStrategy_st.PrioSeq[0]);
			SetNetworkTypeUI(
					((TextView) findViewById(R.id.second_priority_tv)),
					mIPCNetNetworkStrategy_st.PrioSeq[1]);
			break;

		case R.id.second_priority_down_lay:
		case R.id.third_priority_up_lay:
			// Same swap on slots 1 and 2: {Wired, WiFi, Mobile} becomes {Wired, Mobile, WiFi}.
			strPrio = mIPCNetNetworkStrategy_st.PrioSeq[1];
			mIPCNetNetworkStrategy_st.PrioSeq[1] = mIPCNetNetworkStrategy_st.PrioSeq[2];
			mIPCNetNetworkStrategy_st.PrioSeq[2] = strPrio;
			SetNetworkTypeUI(
					((TextView) findViewById(R.id.second_priority_tv)),
					mIPCNetNetworkStrategy_st.PrioSeq[1]);
			SetNetworkTypeUI((TextView) findViewById(R.id.third_priority_tv),
					mIPCNetNetworkStrategy_st.PrioSeq[2]);
			break;
		case R.id.save_configuration:
			progressDialog.setMessage(getString(R.string.str_set_network_strategy));
			progressDialog.show();
			// Removing the pending runnable first restarts the timeout window from this click, so
			// an earlier timer cannot hide the new spinner early.
			mHandler.removeCallbacks(runnable);
			mHandler.postDelayed(runnable, INITTIMEOUT);
			// Sends the whole edited structure; the reply is handled as case 1536.
			Cmds.IPCNetSetNetworkStrategy(mServiceStub, strDID,
					mIPCNetNetworkStrategy_st.toJSONString());
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

	private PopupWindow popupWindow;
	/**
	 * Besides carrying runnable, handles END, SCANPARAMS, OVER and TIMEOUT messages. END and OVER
	 * set successFlag, which stops runnable from hiding the spinner. SCANPARAMS and TIMEOUT
	 * dereference scanDialog, which must be non-null by then.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case END:
				successFlag = true;
				if (progressDialog.isShowing())
					progressDialog.cancel();
				break;
			case SCANPARAMS:
				if (scanDialog.isShowing()) {
					scanDialog.cancel();
				}
				break;
			case OVER:
				successFlag = true;
				// result 1 toasts success and closes the screen, 0 toasts failure, and any other
				// value shows nothing.
				if (result == 1) {
					Log.d("tag", "over");
					showToast(R.string.wifi_set_success);
					SettingNetworkStrategyActivity.this.finish();
				} else if (result == 0)
					showToast(R.string.wifi_set_failed);
				break;
			case TIMEOUT:
				if (scanDialog.isShowing()) {
					scanDialog.cancel();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};
	/**
	 * Set only in mHandler's END and OVER cases; runnable and settingRunnable read it to skip
	 * their timeout action.
	 */
	private boolean successFlag = false;
	private int result;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Timeout fallback. The P2P replies dismiss the spinner themselves without setting
	 * successFlag, so after a reply this usually finds the spinner hidden and does nothing.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!successFlag) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	};

	/**
	 * Receives what mServiceStub forwards: msg.what is the device message code and the Bundle
	 * holds the raw JSON. Unparseable JSON is logged and dropped, and codes other than the two
	 * below are ignored.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int what = msg.what;

			String _json = bd.getString("json");
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(_json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonObject == null) {
				return;
			}

			switch (what) {
			case 1536: // save config response
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				try {
					// getInt throws when ret is missing; the exception is then logged and the
					// screen stays open. 602 selects the toast saying the device will restart, and
					// any other code shows the plain success toast.
					int ret = jsonObject.getInt("ret");
					if (ret == 602) {
						showToast(R.string.eth_setparams_ok_and_restart_device);
					} else {
						showToast(R.string.eth_setparams_ok);
					}
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1534: // get network strategy response
				// On parse failure the spinner is still dismissed below, leaving the layout
				// defaults on screen.
				if (mIPCNetNetworkStrategy_st.parseJSON(jsonObject)) {
					updateUI();
				} else
					Log.e(TAG, "IPCNET_GET_NETWORK_STRATEGY_RESP parse error!");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}

		}
	};

	private Runnable settingRunnable = new Runnable() {

		@Override
		public void run() {
			// Shows the failure toast only if successFlag is still false when this runs.
			if (!successFlag)
				showToast(R.string.wifi_set_failed);

		}
	};

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the message code and JSON into a Message for P2PMsgHandler, so parsing and UI work
	 * run on that handler's thread; did is not forwarded.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msg, String json) {

			Log.d(TAG, "msg:" + msg);
			Bundle bd = new Bundle();
			Message m = P2PMsgHandler.obtainMessage();
			m.what = msg;
			bd.putString("json", json);
			m.setData(bd);
			P2PMsgHandler.sendMessage(m);
		}
	};

	/**
	 * Takes a string resource id and shows the toast for the long duration, while the String
	 * overload uses the short one.
	 */
	public void showToast(int id) {
		Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG)
				.show();
	}
}
