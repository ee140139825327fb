package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for Umeng push's notification click handler (see PushAgent): by default a click on
 * a notification opens the app, and a custom action does nothing.
 */
public class UmengNotificationClickHandler {

	public void launchApp(Context context, UMessage message) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void dealWithCustomAction(Context context, UMessage message) {
	}
}
