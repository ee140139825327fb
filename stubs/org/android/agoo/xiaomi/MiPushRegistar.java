package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's Xiaomi push channel. A vendor push channel needs that vendor's phone and
 * push service, neither of which exists here: register only logs that it did nothing.
 */
public class MiPushRegistar {
	private static final String TAG = "MiPushRegistar";

	public static void register(Context context, String appId, String appKey) {
		Log.i(TAG, "no Xiaomi push channel here: register(" + appId + ") does nothing");
	}
}
