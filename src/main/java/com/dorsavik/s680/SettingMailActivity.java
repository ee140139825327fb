/*
 * A form that maps JSON keys to views by index. A subclass, as the FTP screen does, replaces the
 * layout, title, root key, keys, view ids, reply codes and the get and set commands in its
 * constructor, before onCreate reads them. onCreate registers the stub and asks for the
 * configuration, and the get reply fills each view. OK builds the object back from the views and
 * sends it, and the set reply shows a toast and closes the screen on success. Replies reach the
 * stub and are re-posted to P2PMsgHandler, which handles them.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's alarm mail account: read with 1488 (reply 1489), saved with 1486 (reply 1487). The
 * reply and the saved value are {"Mail.Conf":{Server, Port, Ssl, User, Passwd, Sender, Receiver}}.
 * Each field is shown in the view of the same index: a CheckBox for a boolean, a number field for
 * an int, a text field otherwise.
 */
public class SettingMailActivity extends Activity implements View.OnClickListener {
	protected int mLayout = R.layout.setting_mail;
	protected int mTitle = R.string.setting_mail;
	protected String mRootKey = "Mail.Conf";
	/**
	 * Parallel to mViewIds: index i pairs a key with its view, so both arrays need the same
	 * length.
	 */
	protected String[] mKeys = {"Server", "Port", "Ssl", "User", "Passwd", "Sender", "Receiver"};
	protected int[] mViewIds = {R.id.server_et, R.id.port_et, R.id.ssl_cb, R.id.user_et, R.id.pwd_et,
			R.id.sender_et, R.id.receiver_et};
	/** Reply codes of the get and set commands. */
	protected int mGetReply = 1489, mSetReply = 1487;

	protected String strDID;
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int what, String json) {
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			bd.putString("json", json);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read here, so a subclass must set mLayout and mTitle in its constructor.
		setContentView(mLayout);
		((TextView) findViewById(R.id.tv_camera_setting)).setText(intent.getStringExtra("camera_name") + "  " + getString(mTitle));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		mBridgeService.setServiceStub(mServiceStub);
		// The stub is registered first so the get reply can reach P2PMsgHandler.
		getCfg(mServiceStub);
	}

	/**
	 * Overridden by subclasses to send their own get command; setCfg likewise for saving.
	 */
	protected void getCfg(ServiceStub stub) {
		Cmds.getDevMailCfg(stub, strDID);
	}

	protected void setCfg(ServiceStub stub, String value) {
		Cmds.setDevMailCfg(stub, strDID, value);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok_btn:
			try {
				JSONObject conf = new JSONObject();
				for (int i = 0; i < mKeys.length; i++) {
					View view = findViewById(mViewIds[i]);
					// Each view is expected to be a CheckBox or an EditText; any other type would
					// fail the cast.
					if (view instanceof CheckBox) {
						conf.put(mKeys[i], ((CheckBox) view).isChecked());
					} else {
						String s = ((EditText) view).getText().toString().trim();
						// A field with the number input class sends an int: "  25 " is sent as 25
						// and an empty field as 0. A value too large for an int throws
						// NumberFormatException, which shows the failure toast and sends nothing.
						if ((((EditText) view).getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
							conf.put(mKeys[i], s.length() == 0 ? 0 : Integer.parseInt(s));
						} else {
							conf.put(mKeys[i], s);
						}
					}
				}
				// Wraps the fields under the root key, e.g. {"Mail.Conf":{...}}.
				setCfg(mServiceStub, new JSONObject().put(mRootKey, conf).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.date_setting_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				json = new JSONObject(msg.getData().getString("json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json == null)
				return;
			if (msg.what == mGetReply) {
				// A reply without the root key changes nothing.
				JSONObject conf = json.optJSONObject(mRootKey);
				if (conf == null)
					return;
				for (int i = 0; i < mKeys.length; i++) {
					// Missing keys give defaults: false for a CheckBox and "" for a text field.
					// Numbers are shown as their text, so 25 becomes "25".
					View view = findViewById(mViewIds[i]);
					if (view instanceof CheckBox) {
						((CheckBox) view).setChecked(conf.optBoolean(mKeys[i]));
					} else {
						((EditText) view).setText(conf.optString(mKeys[i]));
					}
				}
			} else if (msg.what == mSetReply) {
				// A reply without "ret" counts as failure through the -1 default.
				if (json.optInt("ret", -1) == 0) {
					Toast.makeText(SettingMailActivity.this, R.string.date_setting_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(SettingMailActivity.this, R.string.date_setting_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
