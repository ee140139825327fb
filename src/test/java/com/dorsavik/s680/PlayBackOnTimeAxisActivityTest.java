/*
 * Drives PlayBackOnTimeAxisActivity as a user would from the device list, with native graphics so
 * the axis and the frames can be read as pixels. Both tests first run playYesterdayFromItsStart.
 * It opens the playback from the camera's row in MainActivity, steps back a day and drags the axis
 * to its start, and it sets main, controller, playback and time for the test and for close. The
 * checks read the played second from the time text and the axis colour from a drawn bitmap. They
 * also read the files and database rows the screen wrote.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import object.p2pipcam.utils.DatabaseUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The playback of the front door's card on the time axis, opened from the device list. Its card
 * holds recordings yesterday from 08:00 to 08:30 (and later ones), none before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackOnTimeAxisActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<PlayBackOnTimeAxisActivity> controller;
    private PlayBackOnTimeAxisActivity playback;
    private TextView time;

    @After
    public void close() {
        // The playback closes before the main screen that opened it.
        controller.close();
        main.close();
    }

    @Test
    public void playsADayFromThePointPickedOnTheAxisOrTheSeekBar() {
        playYesterdayFromItsStart();
        // With 08:00 in the middle of the axis, -150 is 07:57:30, before any recording, and 150 is
        // 08:02:30, inside one, so the two colours must differ.
        assertNotEquals(axisColour(-150), axisColour(150)); // the period 08:00-08:30 on the axis

        View play = playback.findViewById(R.id.btn_play);
        // The first tap pauses, and one second passes so the pause takes hold before the text is
        // read.
        play.performClick();
        run(1000);
        String paused = time.getText().toString();
        run(1500);
        // 1.5 s later the paused time has not moved.
        assertEquals(paused, time.getText().toString());
        play.performClick();
        waitFor("playing again", () -> !time.getText().toString().equals(paused));

        // Two taps on btn_left give four times the speed.
        playback.findViewById(R.id.btn_left).performClick();
        playback.findViewById(R.id.btn_left).performClick();
        int before = seconds();
        run(2000);
        // In 2 s of real time at least 5 played seconds must pass, which is more than twice the
        // normal speed allows.
        assertTrue("four times as fast", seconds() - before >= 5);

        // the seek bar runs over the first ten seconds: its start plays the day from its start again
        View bar = playback.findViewById(R.id.playback_seekbar);
        // Dragged from 5 px short of the right end by a full width, the thumb ends at the bar's
        // start.
        drag(bar, bar.getWidth() - 5, -bar.getWidth());
        waitFor("the start again", () -> seconds() < before);

        // A few seconds are played first, so a step backward has room to show.
        waitFor("some seconds played", () -> seconds() >= 8 * 3600 + 8);
        int at = seconds();
        // btn_right turns the playback backward.
        playback.findViewById(R.id.btn_right).performClick();
        waitFor("backward", () -> seconds() < at);
    }

    @Test
    public void snapshotRecordingAndSoundOfThePlayback() {
        AtomicLong played = new AtomicLong();
        // This listener adds up the bytes of each AudioTrack write that Robolectric's shadow
        // reports.
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, bytes, format) -> played.addAndGet(bytes.length);
        ShadowAudioTrack.addAudioDataListener(sound);
        try {
            playYesterdayFromItsStart();
            Application app = RuntimeEnvironment.getApplication();
            playback.findViewById(R.id.snapshot_btn).performClick();
            idle();
            // One snapshot leaves one file in takepic.
            assertEquals(1, app.getExternalFilesDir("/S680/takepic").list().length);

            View record = playback.findViewById(R.id.record_btn);
            record.performClick();
            File dir = app.getExternalFilesDir("/S680/video");
            // the card's H.264 is recorded, while the screen shows the frames decoded
            waitFor("frames in the recording", () -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
            // The second tap stops the recording, and after it the database holds one video row
            // for the camera.
            record.performClick();
            DatabaseUtil db = new DatabaseUtil(app);
            db.open();
            Cursor c = db.queryAllVideo(ScreenTests.FRONT_DOOR);
            assertEquals(1, c.getCount());
            c.close();
            db.close();

            playback.findViewById(R.id.listen_btn).performClick();
            // Listening must have written at least 640 * 5 bytes of sound.
            waitFor("sound", () -> played.get() >= 640 * 5);
        } finally {
            // The listener was added through a static method, so it is removed even when the test
            // fails.
            ShadowAudioTrack.removeAudioDataListener(sound);
        }
    }

    /** Device list, playback, the day before, the axis dragged back to its start: 08:00 plays. */
    private void playYesterdayFromItsStart() {
        try {
            ScreenTests.connectFrontDoor();
        } catch (Exception e) {
            // The helper declares no checked exception, so a failed connect fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.listviewCamera);
        // The list must show one row, for the one camera.
        waitFor("the camera in the list", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.playback_btn_layout).performClick();
        // The playback is started for a result, and its intent is taken from the shadow and built
        // below.
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PlayBackOnTimeAxisActivity.class.getName(), opened.intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PlayBackOnTimeAxisActivity.class, opened.intent).setup();
        playback = controller.get();
        time = playback.findViewById(R.id.cur_time_tv);

        playback.findViewById(R.id.prev_day_lay).performClick();
        View axis = playback.findViewById(R.id.time_axis_view_id);
        // Ten widths to the right goes past the whole morning, and with nothing before 08:00 on
        // the card, 08:00 is what plays.
        drag(axis, 10, 10 * axis.getWidth());
        waitFor("yesterday's first recording", () -> time.getText().toString().startsWith("8:00:0"));
        ImageView shown = playback.findViewById(R.id.showimageview1);
        waitFor("its picture", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 320);
    }

    /** The played second of the day, as the screen shows it (h:mm:ss). */
    private int seconds() {
        String[] t = time.getText().toString().split(":");
        // For example 8:00:05 gives 8 * 3600 + 0 * 60 + 5 = 28805; the hour has no leading zero.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** The axis's colour that many seconds after the played point (its middle; two hours wide). */
    private int axisColour(int sec) {
        View axis = playback.findViewById(R.id.time_axis_view_id);
        Bitmap b = Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888);
        axis.draw(new Canvas(b));
        // For an axis 720 wide and sec 150, x = 360 + 720 * 150 / 7200 = 375, and sec -150 gives
        // 345; multiplying before dividing keeps small offsets from truncating to 0.
        return b.getPixel(axis.getWidth() / 2 + axis.getWidth() * sec / 7200, axis.getHeight() / 2);
    }

    /** A finger put down at x, moved dx and lifted. */
    static void drag(View v, int x, int dx) {
        long t = SystemClock.uptimeMillis();
        // Every point lies on the view's middle row.
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each a tenth of dx further on: x = 10 with dx = 1000 passes 110,
        // 210 and so on up to 1010.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        // The finger is lifted at x + dx, 120 ms after the press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Lets the screen run for that long. */
    private static void run(long ms) {
        // This uses wall-clock time so the screen's own threads run meanwhile, and waitFor is
        // given a timeout 5 s longer than ms.
        long end = System.currentTimeMillis() + ms;
        waitFor("time to pass", ms + 5000, () -> System.currentTimeMillis() > end);
    }
}
