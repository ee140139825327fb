package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Umeng push's screen that a vendor channel's notification click opens: a message
 * that the starting intent carries (extra "body", the message's JSON) is handed to onMessage.
 */
public class UmengNotifyClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("body")) {
			onMessage(intent);
		}
	}

	public void onMessage(Intent intent) {
	}
}
