package com.zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the ZXing scanner library's set-up (not served by a registry): it keeps the
 * screen's size, to which CaptureActivity scales the pictures it reads.
 */
public class ZXingLibrary {
	static int screenWidth;
	static int screenHeight;

	public static void initDisplayOpinion(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
