package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's common SDK set-up (com.umeng.umsdk:common). The served SDK does not run
 * under Robolectric: its class files fail the JVM's bytecode verifier (no stack map frames), and
 * its push part needs native ARM libraries and Umeng's servers. This only logs what the app
 * hands over.
 */
public class UMConfigure {
	private static final String TAG = "UMConfigure";

	public static final int DEVICE_TYPE_PHONE = 1;

	private static boolean logEnabled = true;

	public static void preInit(Context context, String appkey, String channel) {
		log("preInit appkey " + appkey + ", channel " + channel);
	}

	public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
		log("init appkey " + appkey + ", channel " + channel + ", device type " + deviceType);
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	private static void log(String text) {
		if (logEnabled) {
			Log.i(TAG, text);
		}
	}
}
