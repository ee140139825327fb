/*
 * Drives the alarm screens end to end for the demo account. The alarm tab of MainActivity,
 * AlarmLogActivity and AlarmLogDetailsActivity list a camera's alarm reports from the cloud and
 * keep them in the local database. They also fetch an alarm's picture from the camera, convert it
 * to JPEG, and share or delete it. Each test logs in through BridgeService, whose state survives
 * between tests, and frees the native camera sessions afterwards. Several tests use withLoadsHeld
 * to park AsyncTask loads until a screen has gone or changed, then let them run, so a late load
 * meets a destroyed or updated screen.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.TouchImageView;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuDefaultSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The alarm jobs: the alarm reports of the demo account's "Front door" on the cloud stand-in
 * (four, the newest 2024-10-05 12:01:09), their pictures on the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * Creation time of the front door's newest alarm. A fetched picture's file name is this time,
     * an underscore and the camera id.
     */
    private static final String NEWEST = "2024-10-05 12:01:09";

    private Application app;

    /**
     * Order matters here: the services start and the file-provider roots are renewed before
     * anything reads them, and the login state is set only after loginServer has answered 200.
     */
    @Before
    public void logIn() throws Exception {
        standin.StandIns.start();
        ScreenTests.freshFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        // BridgeService outlives a test: no account and no camera of an earlier one
        BridgeService.mSelf.logout();
        assertEquals(200, BridgeService.mSelf.loginServer("demo@example.com", "demo1234"));
        LuDefaultSetting.setLoginState(app, 1);
    }

    @After
    public void freeCameras() {
        // Ends the camera sessions that the test's screens opened through NativeCaller.
        NativeCaller.Free();
        // Robolectric's file open for reading creates what it opens: the details pager's decode of
        // an alarm without a picture ("not_download") leaves an empty file of that name
        new File("not_download").delete();
    }

    /** The main screen, with the account's cameras online. */
    private static ActivityController<MainActivity> openMain() {
        // setup() takes the activity through create, start and resume. The cameras connect
        // asynchronously, so the wait holds until the front door is listed and has its network and
        // system information.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the account's cameras", () -> BridgeService.mSelf.getCamera(FRONT_DOOR) != null
                && BridgeService.mSelf.getCamera(FRONT_DOOR).mIPCNetSysInfo != null);
        return main;
    }

    private static AlarmLogBean bean(ListView list, int position) {
        // Each adapter item is a map whose "alarmLogBean" entry holds the alarm.
        return (AlarmLogBean) ((Map<?, ?>) list.getAdapter().getItem(position)).get("alarmLogBean");
    }

    /** Taps the alarm: its picture is fetched from the camera, decoded and saved as JPEG. */
    private static String fetchPicture(ListView list, int position) {
        // The first tap on an alarm without a picture starts the download, and the bean's file
        // path stays "not_download" until the picture is saved. The name check below means callers
        // must pass the position of the alarm with the NEWEST time.
        list.performItemClick(null, position, position);
        waitFor("the alarm picture", () -> !bean(list, position).getFilepath().equals("not_download"));
        String jpg = bean(list, position).getFilepath();
        assertTrue(jpg, jpg.endsWith(NEWEST + "_" + FRONT_DOOR + ".jpg"));
        assertNotNull(BitmapFactory.decodeFile(jpg));
        // The raw .i264 download is removed once it has been converted, so only the JPEG remains.
        assertFalse(new File(jpg.replace(".jpg", ".i264")).exists());
        return jpg;
    }

    /**
     * Scans every alarm row the local database holds for the front door and reports whether any
     * row has this creation time. The database is opened for the scan and closed afterwards.
     */
    private static boolean logged(Activity a, String createtime) {
        DatabaseUtil db = new DatabaseUtil(a);
        db.open();
        Cursor c = db.queryAllAlarmLog(FRONT_DOOR);
        boolean found = false;
        while (c.moveToNext()) {
            found |= createtime.equals(c.getString(c.getColumnIndex("createtime")));
        }
        db.close();
        return found;
    }

    /**
     * Builds an event with one pointer per x value, with pointer ids 0, 1 and so on, all at y 100,
     * so only horizontal distance separates the fingers. Down and event times are 0, and x and y
     * precision are 1.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Picks the camera in the alarm tab's camera filter. */
    private static void pick(MainActivity main, String did) {
        // Opens the camera filter dialog. The camera's index in BridgeService's camera list is
        // used as its position in the dialog's list.
        main.findViewById(R.id.filter_devid_layout).performClick();
        ListView cameras = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        int i = BridgeService.mSelf.getCameraList().indexOf(BridgeService.mSelf.getCamera(did));
        cameras.performItemClick(null, i, i);
    }

    @Test
    public void alarmTabListsFetchesAndShowsAlarms() throws Exception {
        // Tab 1 of the TabHost is the alarm tab. Idling the main looper lets its fragment be
        // created and its first load start.
        MainActivity main = openMain().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView camera = main.findViewById(R.id.filter_devid_tv);
        assertEquals("Front door", camera.getText().toString());
        ListView list = main.findViewById(R.id.listView1);
        // all pages read (the loading dialog closes after the last, empty one)
        waitFor("the cloud's alarms", () -> list.getAdapter().getCount() == 4 && !ShadowDialog.getLatestDialog().isShowing());
        // The newest alarm is listed first, and its row is also in the local database.
        assertEquals(NEWEST, bean(list, 0).getCreatetime());
        assertTrue(logged(main, NEWEST));

        // another camera, and back: the database lists what the cloud gave before it answers again
        pick(main, "S680-000002-FGHIJ");
        // Choosing the garage renames the filter and replaces the list with that camera's single
        // alarm. Waiting for the closed dialog makes sure the garage's load has ended before
        // switching back.
        assertEquals("Garage", camera.getText().toString());
        waitFor("the garage's alarm", () -> list.getAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        pick(main, FRONT_DOOR);
        // Read right after switching back, before the cloud answers, so the four alarms come from
        // the database.
        assertEquals(4, list.getAdapter().getCount());
        waitFor("the cloud's answer", () -> !ShadowDialog.getLatestDialog().isShowing());

        // a new alarm of the camera
        assertTrue(BridgeService.mSelf.addAlarmLog(FRONT_DOOR, "Motion", 20241006, 101530000));
        // The new alarm appears at the top of the open list. Its time 101530000 comes back as
        // 10:15:30: hours, minutes, seconds, then three digits of milliseconds.
        waitFor("the new alarm", () -> list.getAdapter().getCount() == 5);
        assertEquals("2024-10-06 10:15:30", bean(list, 0).getCreatetime());

        // open an alarm: its picture first, then the picture itself
        String jpg = fetchPicture(list, 1);
        // With the new alarm on top, position 1 now holds the NEWEST alarm, whose picture
        // fetchPicture has just saved. Tapping it again with a picture present starts the details
        // screen, which the test builds from the started intent.
        list.performItemClick(null, 1, 1);
        Intent details = ScreenTests.started(main, AlarmLogDetailsActivity.class);
        AlarmLogDetailsActivity d = Robolectric.buildActivity(AlarmLogDetailsActivity.class, details).setup().get();
        // Five alarms with position 1 shown reads "5/2": the count, then the one-based position.
        assertEquals("5/2", ((TextView) d.findViewById(R.id.sum)).getText().toString());

        // zoom: two fingers 100 px apart spread to 200 px
        View page = d.findViewById(R.id.view_pager);
        // The test treats the pager's first child as the picture being shown.
        TouchImageView picture = (TouchImageView) ((android.view.ViewGroup) page).getChildAt(0);
        float[] before = new float[9];
        float[] after = new float[9];
        // The values are read from a copy taken before the gesture; the later values come from the
        // view's live matrix.
        new Matrix(picture.getImageMatrix()).getValues(before);
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The second finger goes down as pointer index 1, placed in the action's pointer-index
        // bits. The fingers start 100 px apart, and the move to 50 and 250 makes it 200 px, so a
        // scale of 1.0 before must read 2.0 after, within 0.01.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
        picture.getImageMatrix().getValues(after);
        assertEquals(2 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01);

        // share it
        d.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the share intent. Its stream URI must carry
        // the app's file provider authority.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorsavik.s680.fileprovider", uri.getAuthority());

        // delete it: the picture and the camera's alarm record
        d.findViewById(R.id.delete).performClick();
        // Confirming the dialog deletes the JPEG and the database row. The total drops to 4 while
        // the position stays 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(new File(jpg).exists());
        assertFalse(logged(d, NEWEST));
        assertEquals("4/2", ((TextView) d.findViewById(R.id.sum)).getText().toString());
    }

    @Test
    public void leavingTheMainScreenWhileTheAlarmsLoad() throws Exception {
        // The test has no assertion: it fails only if the late load, run against a destroyed
        // screen, throws.
        ActivityController<MainActivity> main = openMain();
        // the page's load waits until the screen has gone
        withLoadsHeld(() -> {
            ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
            shadowOf(Looper.getMainLooper()).idle();
            return main.pause().stop().destroy();
        });
    }

    @Test
    public void alarmLogActivityListsFetchesSharesAndDeletes() throws Exception {
        // openMain is called only for its wait, so that the cameras are online before the alarm
        // log opens.
        openMain();
        Intent extras = new Intent(app, AlarmLogActivity.class).putExtra("cameraid", FRONT_DOOR)
                .putExtra("camera_name", "Front door");
        AlarmLogActivity a = Robolectric.buildActivity(AlarmLogActivity.class, extras).setup().get();
        ListView list = a.findViewById(R.id.listView1);
        waitFor("the cloud's alarms", () -> list.getAdapter().getCount() == 4);
        // Position 0 holds the NEWEST alarm, since this test adds no alarm.
        String jpg = fetchPicture(list, 0);

        // long press: edit mode; share, then delete the ticked alarm
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.del_bottom_layout).getVisibility());
        a.findViewById(R.id.share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner intent must be an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        a.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Deleting removes the row from the list (4 to 3), the JPEG from storage and the row from
        // the database.
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(new File(jpg).exists());
        assertFalse(logged(a, NEWEST));
    }

    @Test
    public void alarmLogActivityTakesTheCameraOfANewIntent() throws Exception {
        openMain();
        // The garage gets an alarm at 32017000, which the list later shows as 03:20:17.
        assertTrue(BridgeService.mSelf.addAlarmLog("S680-000002-FGHIJ", "Motion", 20241005, 32017000));
        Intent extras = new Intent(app, AlarmLogActivity.class).putExtra("cameraid", FRONT_DOOR)
                .putExtra("camera_name", "Front door");
        // the front door's load waits until the garage is shown
        ActivityController<AlarmLogActivity> a = withLoadsHeld(() -> Robolectric.buildActivity(AlarmLogActivity.class, extras)
                .setup().newIntent(new Intent(app, AlarmLogActivity.class).putExtra("cameraid", "S680-000002-FGHIJ")
                        .putExtra("camera_name", "Garage")));
        ListView list = a.get().findViewById(R.id.listView1);
        // Only the garage's alarm is listed, so the front door's late load did not replace the
        // list, and no loading dialog was left open.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2024-10-05 03:20:17", bean(list, 0).getCreatetime());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheAlarmLogWhileItLoadsAndFetchesAPicture() throws Exception {
        openMain();
        Intent extras = new Intent(app, AlarmLogActivity.class).putExtra("cameraid", FRONT_DOOR)
                .putExtra("camera_name", "Front door");
        // Path of the raw download of the NEWEST alarm's picture, in the app's external alarmpic
        // folder.
        String picture = app.getExternalFilesDir("/S680/alarmpic") + "/" + NEWEST + "_" + FRONT_DOOR + ".i264";
        // the screen's load waits until it has gone, and a picture's progress is still queued then
        withLoadsHeld(() -> {
            ActivityController<AlarmLogActivity> a = Robolectric.buildActivity(AlarmLogActivity.class, extras).setup();
            // A progress report of 50 percent for that file reaches the screen before it is
            // destroyed. The test passes if handling it and the late load throw nothing.
            a.get().TransferFileProgressCallback(FRONT_DOOR, 0, 1, picture, 50, 100);
            return a.pause().stop().destroy();
        });
    }

    @Test
    public void aPictureThatDoesNotDecodeIsPassedOver() throws Exception {
        MainActivity main = openMain().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm tab's fragment is found by the tag made from its class's toString().
        NoticeFragmentPage page = (NoticeFragmentPage) main.getSupportFragmentManager()
                .findFragmentByTag(NoticeFragmentPage.class.toString());
        Intent extras = new Intent(app, AlarmLogActivity.class).putExtra("cameraid", FRONT_DOOR)
                .putExtra("camera_name", "Front door");
        AlarmLogActivity a = Robolectric.buildActivity(AlarmLogActivity.class, extras).setup().get();
        // a downloaded picture of each screen that is no frame the decoder reads
        File logPicture = new File(app.getExternalFilesDir("/S680/alarmpic"), NEWEST + "_" + FRONT_DOOR + ".i264");
        File tabPicture = new File(app.getExternalFilesDir("/S680/alarmpic"), "2024-10-05 08:15:42_" + FRONT_DOOR + ".i264");
        // Both files hold the 13 bytes of "not a picture", which matches the size passed below.
        Files.write(logPicture.toPath(), "not a picture".getBytes());
        Files.write(tabPicture.toPath(), "not a picture".getBytes());
        // the screens decode on threads of their own: what they throw would end the app
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            // A report of 100 percent for each file makes its screen read and decode it. The wait
            // holds until both files are gone.
            a.TransferFileProgressCallback(FRONT_DOOR, 0, 1, logPicture.getPath(), 100, 13);
            page.TransferFileProgressCallback(FRONT_DOOR, 0, 1, tabPicture.getPath(), 100, 13);
            waitFor("the pictures read", () -> !logPicture.exists() && !tabPicture.exists());
            // The pause after the files vanish gives an exception thrown later on those threads
            // time to reach the handler before it is restored.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // Neither screen's thread threw while handling the unreadable pictures.
        assertNull(crash.get());
    }

    /** AsyncTasks run one after another: those the step queues wait until it is done, then run to their end. */
    private static <T> T withLoadsHeld(Supplier<T> step) {
        // The first queued task blocks the serial executor on the latch, so every AsyncTask the
        // step starts queues behind it instead of running.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                done.await();
            } catch (InterruptedException e) {
                // An interrupt of the blocking task surfaces as a test failure.
                throw new AssertionError(e);
            }
        });
        T result;
        try {
            result = step.get();
        } finally {
            // Counted down in finally, so the executor is released even when the step throws.
            done.countDown();
        }
        AtomicBoolean ended = new AtomicBoolean();
        // The serial executor runs tasks in order, so once this marker has run, every task the
        // step queued has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitFor("the loads to end", ended::get);
        return result;
    }
}
