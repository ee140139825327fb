/*
 * Turns a push event into a system notification, but only for a camera the app knows.
 * sendNotification takes the device id from the event and drops ids that BridgeService does not
 * hold. doShowFCMNotification then builds a notification whose tap opens MainActivity if it has
 * already initialised, or PushActivity if not, passing the id as "devid". One shared instance,
 * created on the first getInstance call, keeps its construction context and uses it for system
 * services and resources.
 */
package com.dorsavik.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorsavik.s680.BridgeService;
import com.dorsavik.s680.MainActivity;
import com.dorsavik.s680.PushActivity;
import com.dorsavik.s680.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {
    private Context context;
    private static Notifications mSelf;

    /**
     * The instance is created lazily, so the context passed on any later call is ignored and the
     * first caller's context is the one kept.
     */
    public static Notifications getInstance(Context context) {
        if(mSelf == null){
            mSelf = new Notifications(context);
        }
        return mSelf;
    }

    public Notifications(Context context) {
        this.context = context;
    }

    public void sendNotification(Context context, String title, String body, JSONObject eventData) {
        String did = null;
        try {
            // getString throws instead of returning null when "did" is absent, which leaves did
            // null so the method returns without notifying.
            did = eventData.getString("did");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(did == null)
            return;
        // only notify for cameras known to this app
        if(BridgeService.mSelf.getCamera(did) == null)
            return;

        doShowFCMNotification(did, title, body);
    }
    public void doShowFCMNotification(String did, String title, String body)
    {
        NotificationManager mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int ICON = R.mipmap.ic_launcher;
        Intent intent = new Intent();
        // Both branches carry the id under the same "devid" key; only the target activity and how
        // the extra is attached differ.
        if(MainActivity.g_didInitMainActivity)
        {
            Log.d("service", "will open video by fcm notification " + did);
            intent.putExtra("devid", did);
            intent.setClass(context, MainActivity.class);
        }else{
            Log.d("service", "show fcm as background mode");
            Bundle bundle = new Bundle();
            bundle.putString("devid", did);
            intent.putExtras(bundle);
            intent.setClass(context, PushActivity.class);
        }
        // The fixed request code 110 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing
        // its extras with the latest device id each time.
        PendingIntent pIntent = PendingIntent.getActivity(
                context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap btm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // From Android 8 (API 26) a notification needs a channel; creating "Push" again with the
        // same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence ChannelName = "Push";
            NotificationChannel mNotificationChannel = new NotificationChannel("Push", ChannelName, importance);
            mNotificationChannel.enableVibration(true);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "Push");
            notification
                    .setSmallIcon(ICON)
                    .setLargeIcon(btm)
                    .setContentIntent(pIntent)
                    .setTicker(title)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setAutoCancel(true);
                // The fixed notification id 0 makes each new push replace the previous one instead
                // of stacking.
                mNotificationManager.notify(0, notification.build());
        }else{
            Notification.Builder notification = new Notification.Builder(context)
                    .setSmallIcon(ICON)
                    .setLargeIcon(btm)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setTicker(title)
                    .setContentText(body)
                    .setContentTitle(title);
            // This second setDefaults replaces the DEFAULT_ALL set above, so only the default
            // vibration applies on older versions.
            notification.setDefaults(Notification.DEFAULT_VIBRATE);
            mNotificationManager.notify(0, notification.build());
        }
    }


}
