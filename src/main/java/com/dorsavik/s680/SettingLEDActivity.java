/*
 * Shows and saves a camera's status-LED on/off setting through the P2P bridge service. onCreate
 * registers a ServiceStub and asks for the LED setting. Replies are forwarded as Messages to
 * P2PMsgHandler, which parses them into mIPCNetStatusLedCfg_st and ticks the check box when onoff
 * is 1. OK copies the check box into onoff and sends the whole structure as JSON. A save reply
 * shows a toast while the screen stays open.
 */
package com.dorsavik.s680;

import android.app.Activity;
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
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLEDActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ImageButton back;
	private CheckBox setting_led_info_check;
	private Button ok_btn, cancel_btn;
	private String strDID;
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Only packs the message type and JSON text into a Message for P2PMsgHandler; it does no
	 * parsing here.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {

		@Override
		public void onMessageRecieve(String did, int msgtype, String status) {
			Bundle bd = new Bundle();
			Message message = P2PMsgHandler.obtainMessage();
			message.what = msgtype;
			bd.putString("json", status);
			message.setData(bd);
			P2PMsgHandler.sendMessage(message);

		}

	};
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Filled by parseJSON on reply 1520 and serialised whole on OK, so whatever was parsed is sent
	 * back with only onoff set from the check box.
	 */
	private JSONStructProtocal.IPCNetStatusLedCfg_st mIPCNetStatusLedCfg_st = mJSONStructProtocal.new IPCNetStatusLedCfg_st();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs only the intent, so it can run before the window is set up; requestWindowFeature
		// still has to come before setContentView.
		getDataFromOther();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusBarView.setLayoutParams(lparams);
		statusBarView.setBackgroundColor(getResources().getColor(
				R.color.color_top_bg));
		decorView.addView(statusBarView);
		setContentView(R.layout.activity_setting_led);
		findview();
		setListner();
		// Registering the stub before sending the request means the reply has somewhere to go.
		mBridgeService.setServiceStub(mServiceStub);

		Cmds.getDevLEDInfo(mServiceStub, strDID);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

	private void findview() {
		back = (ImageButton) findViewById(R.id.back);
		setting_led_info_check = (CheckBox) findViewById(R.id.setting_led_info_check);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);

	}

	/**
	 * Only the three buttons get listeners here; the check box state is read when OK is pressed.
	 */
	private void setListner() {
		back.setOnClickListener(this);
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");

	}

	/**
	 * Looks up the platform "status_bar_height" dimension by name and returns it in pixels.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		Log.e("TAG",
				resourceId + " -> "
						+ resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}

	/**
	 * Created with the activity, so it runs on the main thread; a body that does not parse as JSON
	 * is logged and ignored.
	 */
	private Handler P2PMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int mtype = msg.what;
			String status = bd.getString("json");

			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(status);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			if (jsonObj == null) {
				return;
			}
			switch (mtype) {
			case 1520: // LED settings received
				
				mIPCNetStatusLedCfg_st.parseJSON(jsonObj);
				// Any onoff value other than 1 shows as unchecked.
				if(mIPCNetStatusLedCfg_st.onoff==1){
					setting_led_info_check.setChecked(true);
				}
				else{
					setting_led_info_check.setChecked(false);
				}
				break;
			case 1522: // LED settings saved
			
				// Shown for any 1522 reply; the body is parsed only to confirm it is JSON, and its
				// content is not checked.
				Toast.makeText(SettingLEDActivity.this,
						SettingLEDActivity.this.getResources().getText(R.string.eth_setparams_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			}

		}
	};

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok_btn:
			// 保存数据

			if (setting_led_info_check.isChecked()) {
				mIPCNetStatusLedCfg_st.onoff = 1;
			} else {
				mIPCNetStatusLedCfg_st.onoff = 0;
			}
			Log.i("mIPCNetStatusLedCf", mIPCNetStatusLedCfg_st.toJSONString());

			Cmds.setDevLEDInfo(mServiceStub, strDID,
					mIPCNetStatusLedCfg_st.toJSONString());

			break;
		case R.id.cancel_btn:
			finish();
			break;

		}

	}

	/**
	 * Mirrors the check box into onoff by the same 1/0 rule that OK uses.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_led_info_check:
			if (isChecked) {
				mIPCNetStatusLedCfg_st.onoff = 1;
			} else {
				mIPCNetStatusLedCfg_st.onoff = 0;
			}

			break;

		}
	}

}
