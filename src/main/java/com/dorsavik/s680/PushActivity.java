/*
 * Takes push-notification clicks and turns them into a request to open a device's video by device
 * id. The id comes either as the "devid" string extra in onCreate or from the JSON body passed to
 * onMessage. In both cases, when the static LoginActivity.mSelf is null the login screen is
 * started with the id in a bundle; otherwise that live instance's onMessage is called directly.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.umeng.message.UmengNotifyClickActivity;

import object.p2pipcam.utils.LuUtil;

import org.json.JSONObject;

public class PushActivity extends UmengNotifyClickActivity {
	private static final String TAG = "PushActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d(TAG, "....onCreate....." + getIntent());

		if (getIntent() != null) {
			String devid = getIntent().getStringExtra("devid");
			if (devid != null) {
				Log.d(TAG, "will open video by PushActivity onCreate " + devid);
				if (LoginActivity.mSelf == null) {
					Bundle bundle = new Bundle();
					bundle.putString("devid", devid);
					LuUtil.gotoActivity(getApplicationContext(), LoginActivity.class, bundle);
				} else {
					LoginActivity.mSelf.onMessage(devid, null);
				}
			}
		}
	}

	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		Log.d(TAG, "........." + intent);
		try {
			String body = intent.getStringExtra("body");
			Log.d(TAG, "========body " + body);

			// The body nests JSON inside strings: object "extra", then its string "extra" parsed
			// again, then the string "deviceReport" parsed again, then "did". A missing key or bad
			// text throws and is printed, and nothing is opened.
			JSONObject jsonObject = new JSONObject(body);
			JSONObject extra = jsonObject.getJSONObject("extra");
			Log.d(TAG, "========extra " + extra);
			String s = extra.getString("extra");

			JSONObject js = new JSONObject(s);
			String deviceRep = js.getString("deviceReport");

			JSONObject json = new JSONObject(deviceRep);
			String devid = json.getString("did");

			Log.d(TAG, "will open video by PushActivity onMessage " + devid);

			if (LoginActivity.mSelf == null) {
				Bundle bundle = new Bundle();
				bundle.putString("devid", devid);
				LuUtil.gotoActivity(getApplicationContext(), LoginActivity.class, bundle);
			} else {
				LoginActivity.mSelf.onMessage(devid, js);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Closes this screen whether parsing succeeded or not.
		finish();
	}
}
