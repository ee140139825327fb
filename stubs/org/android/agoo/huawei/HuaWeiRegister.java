package org.android.agoo.huawei;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's Huawei push channel. A vendor push channel needs that vendor's phone and
 * push service, neither of which exists here: register only logs that it did nothing.
 */
public class HuaWeiRegister {
	private static final String TAG = "HuaWeiRegister";

	public static void register(Context context) {
		Log.i(TAG, "no Huawei push channel here: register does nothing");
	}
}
