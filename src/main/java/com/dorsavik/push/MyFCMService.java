/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming data message has a nested device
 * report, which is unpacked and passed to Notifications along with the notification's title and
 * body. Each refreshed registration token is kept in LuUtil, saved through LuDefaultSetting and
 * uploaded through the running BridgeService.
 */
package com.dorsavik.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorsavik.s680.BridgeService;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService {
    private static final String TAG = "MyFCMService";
    public MyFCMService() {
        Log.e(TAG, "OnCreate");
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        if (remoteMessage.getData() == null) {
            return;
        }
        // A missing "deviceReport" key, malformed JSON or a message with no notification part
        // throws here; the error is printed and nothing is shown.
        try{
            // The data map holds only string values, so "deviceReport" is JSON text and must be
            // parsed a second time to reach the object whose "did" field Notifications reads.
            JSONObject jsonObj = new JSONObject(remoteMessage.getData());
            Log.d(TAG, "----jsonObj is " + jsonObj);
            JSONObject subJson = new JSONObject(jsonObj.getString("deviceReport"));
            Log.d(TAG, "----subJson is " + subJson);
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            Notifications.getInstance(this).sendNotification(this.getApplicationContext(),
                    title, body, subJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String fbToken) {
        Log.d(TAG, "onNewToken FCM: " + fbToken);
        if (fbToken == null) {
            return;
        }
        // The token is kept in memory for immediate use, saved for later launches, then uploaded
        // through the static BridgeService.mSelf instance.
        LuUtil.mFCMPushToken = fbToken;
        LuDefaultSetting.setFCMToken(this.getApplicationContext(), fbToken);
        BridgeService.mSelf.uploadFCMToken();
    }
}
