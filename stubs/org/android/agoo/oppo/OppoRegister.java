package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's OPPO push channel. A vendor push channel needs that vendor's phone and
 * push service, neither of which exists here: register only logs that it did nothing.
 */
public class OppoRegister {
	private static final String TAG = "OppoRegister";

	public static void register(Context context, String appKey, String appSecret) {
		Log.i(TAG, "no OPPO push channel here: register(" + appKey + ") does nothing");
	}
}
