package com.dorsavik.s680;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * Registered by MainActivity for "com.intent.ALARM" (extras "cameraid" and "content"): posts the
 * alarm of a known camera as a notification in MainActivity's "alarm_id" channel. A tap opens
 * MainActivity with the camera id as "devid", which opens the camera's live view. Each camera
 * keeps one notification, its latest alarm.
 */
public class AlarmInfoBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.intent.ALARM".equals(intent.getAction())) {
			return;
		}
		String did = intent.getStringExtra("cameraid");
		CameraParamsBean cpb = did == null || BridgeService.mSelf == null ? null : BridgeService.mSelf.getCamera(did);
		if (cpb == null) {
			return;
		}
		String content = intent.getStringExtra("content");
		if (content == null) {
			content = context.getString(R.string.alarm_motion_alarm);
		}

		Intent open = new Intent(context, MainActivity.class);
		open.putExtra("devid", did);
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(context, did.hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm_id")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(cpb.getName())
				.setContentText(content)
				.setTicker(content)
				.setContentIntent(pIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(did.hashCode(), builder.build());
	}
}
