package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Umeng push (com.umeng.umsdk:push). The served SDK does not run under Robolectric
 * (see com.umeng.commonsdk.UMConfigure) and a device token comes only from Umeng's servers, which
 * are not here: register reports that failure to its callback on the main thread. The display
 * count and the click handler are kept.
 */
public class PushAgent {
	private static final String TAG = "PushAgent";
	private static PushAgent instance;

	private int displayNotificationNumber;
	private UmengNotificationClickHandler notificationClickHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void register(final IUmengRegisterCallback callback) {
		Log.i(TAG, "no Umeng push server here: registration fails");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure("-1", "no Umeng push server here");
			}
		});
	}

	public void setDisplayNotificationNumber(int number) {
		displayNotificationNumber = number;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		notificationClickHandler = handler;
	}
}
