package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's vivo push channel. A vendor push channel needs that vendor's phone and
 * push service, neither of which exists here: register only logs that it did nothing.
 */
public class VivoRegister {
	private static final String TAG = "VivoRegister";

	public static void register(Context context) {
		Log.i(TAG, "no vivo push channel here: register does nothing");
	}
}
