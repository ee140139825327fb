/*
 * Checks each way an alarm reaches the phone: a Firebase message, a Umeng notification click, a
 * vendor intent to PushActivity and a call notice. Each of them must end in CameraViewerActivity
 * for the front door alone. Before each test the static state is reset to a process that has shown
 * no screen, and the camera is connected; after it, NativeCaller.Free is called. The first three
 * ways run twice: first with the app not open, going through LoginActivity and MainActivity, then
 * with it open.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.nextStarted;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorsavik.push.MyFCMService;
import com.dorsavik.push.Notifications;
import com.google.firebase.messaging.RemoteMessage;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Collections;

import object.p2pipcam.utils.LuDefaultSetting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The push jobs: a camera's alarm pushed to the phone opens the camera's live view. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a process that has shown no screen yet
        MainActivity.g_didInitMainActivity = false;
        LoginActivity.mSelf = null;
        // Notifications keeps its instance in a private static field, cleared here through
        // reflection.
        ReflectionHelpers.setStaticField(Notifications.class, "mSelf", null);
        // The privacy prompt is turned off, so the first screens open without it.
        LuDefaultSetting.setNeedShowPrivacy(app, false);
        ScreenTests.connectFrontDoor();
    }

    @After
    public void freeCameras() {
        NativeCaller.Free();
    }

    /** The screen a launch intent opens is built; the live view of the camera follows. */
    private static void assertLiveViewOpens(Intent through) {
        Robolectric.buildActivity(MainActivity.class, through).setup();
        // MainActivity goes on to the live view with a didlist holding only the front door.
        Intent live = nextStarted(CameraViewerActivity.class);
        assertEquals(Collections.singletonList(FRONT_DOOR), live.getStringArrayListExtra("didlist"));
    }

    private static String deviceReport() throws Exception {
        // This builds {"did": FRONT_DOOR, "msgType": "motion"}, carried as a string inside each
        // push.
        return new JSONObject().put("did", FRONT_DOOR).put("msgType", "motion").toString();
    }

    private void push() throws Exception {
        MyFCMService service = Robolectric.buildService(MyFCMService.class).create().get();
        // The gcm.n keys give the message a notification part with this title and body, while
        // deviceReport goes in its data.
        service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Motion alarm")
                .addData("gcm.n.body", "Front door").addData("deviceReport", deviceReport()).build());
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void fcmNotificationOpensLiveView() throws Exception {
        // the app not open: PushActivity, then the login screen logs in and the main screen opens
        push();
        Notification n = shown();
        assertEquals("Motion alarm", shadowOf(n).getContentTitle().toString());
        // Sending the content intent starts PushActivity, and each screen built after it starts
        // the next.
        n.contentIntent.send();
        Robolectric.buildActivity(PushActivity.class, nextStarted(PushActivity.class)).setup();
        Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        assertLiveViewOpens(nextStarted(MainActivity.class));

        // the app open: straight to the main screen
        push();
        // After the second push exactly one notification is still posted, and its intent goes
        // straight to MainActivity.
        shown().contentIntent.send();
        assertLiveViewOpens(nextStarted(MainActivity.class));
    }

    @Test
    public void umengClickOpensLiveView() throws Exception {
        // The push service is started so that PushAgent has its click handler.
        DemoApplication.mSelf.initPushService();
        // The handler is read from PushAgent's private notificationClickHandler field.
        UmengNotificationClickHandler click = ReflectionHelpers.getField(PushAgent.getInstance(app), "notificationClickHandler");
        UMessage message = new UMessage();
        // The deviceReport string sits inside a JSON string under the key extra.
        message.extra = Collections.singletonMap("extra", new JSONObject().put("deviceReport", deviceReport()).toString());
        // the app not open: the app starts from its launcher
        click.launchApp(app, message);
        Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        assertLiveViewOpens(nextStarted(MainActivity.class));
        // the app open: the live view at once
        click.launchApp(app, message);
        // Once the first run has built the main screen, the live view starts without the login
        // screen.
        nextStarted(CameraViewerActivity.class);
    }

    @Test
    public void vendorChannelOpensLiveView() throws Exception {
        // The body nests twice, {"extra": {"extra": "{\"deviceReport\": ...}"}}, and the inner
        // extra is a JSON string.
        JSONObject extra = new JSONObject().put("extra", new JSONObject().put("deviceReport", deviceReport()).toString());
        Intent vendor = new Intent(app, PushActivity.class).putExtra("body", new JSONObject().put("extra", extra).toString());
        // the app not open
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class, vendor).setup();
        // PushActivity finishes itself at once rather than staying on screen.
        assertTrue(push.get().isFinishing());
        Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        assertLiveViewOpens(nextStarted(MainActivity.class));
        // the app open
        Robolectric.buildActivity(PushActivity.class, vendor).setup();
        nextStarted(CameraViewerActivity.class);
    }

    @Test
    public void callNoticeShowsTheCameraAndOpensLiveView() {
        Intent call = new Intent(app, CallNoticeActivity.class).putExtra("cameraid", FRONT_DOOR)
                .putExtra("strDate", "2024-10-05 12:01:09");
        CallNoticeActivity a = Robolectric.buildActivity(CallNoticeActivity.class, call).setup().get();
        // The name comes from the camera connected before the test, and the id comes from
        // cameraid.
        assertEquals("Front door", ((TextView) a.findViewById(R.id.device_name_tv)).getText().toString());
        assertEquals(FRONT_DOOR, ((TextView) a.findViewById(R.id.device_id_tv)).getText().toString());
        a.findViewById(R.id.call_accept_btn).performClick();
        // Accepting the call finishes the notice and starts the live view, with the front door
        // alone in didlist.
        assertTrue(a.isFinishing());
        Intent live = ScreenTests.started(a, CameraViewerActivity.class);
        assertEquals(new ArrayList<>(Collections.singletonList(FRONT_DOOR)), live.getStringArrayListExtra("didlist"));
    }
}
