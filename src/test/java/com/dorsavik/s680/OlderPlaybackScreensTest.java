/*
 * Starts older screens of the app directly, each with an intent carrying the extras its caller
 * would send, under Robolectric with native graphics so that decoded frames arrive as real
 * bitmaps. The tests write files under the app's external files directory and build each screen
 * with an ActivityController. They drive it with clicks, long presses and key events, then poll
 * with waitFor while the screen's own threads work. grid supplies the extras for the grid screens,
 * write makes the files, and field reads a private member of the player screen.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import object.p2pipcam.adapter.ShowDownloadedPicGridViewAdapter;
import object.p2pipcam.bean.DownloadedFileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screens of the first commit that nothing starts, each started with its caller's extras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderPlaybackScreensTest {

    /** As the device list's playback opens it for a camera of the old protocol. */
    @Test
    public void theOldPlaybackPlaysTheDayBeforeFromThePointPickedOnTheAxis() throws Exception {
        // The camera is connected before setup, so the screen starts against a connected front
        // door.
        ScreenTests.connectFrontDoor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackOnTimeAxisActivityOld.class);
        intent.putExtra("camera_name", "Front door");
        intent.putExtra("cameraid", FRONT_DOOR);
        try (ActivityController<PlayBackOnTimeAxisActivityOld> c = Robolectric.buildActivity(PlayBackOnTimeAxisActivityOld.class, intent).setup()) {
            Activity playback = c.get();
            TextView time = playback.findViewById(R.id.cur_time_tv);
            // The day is moved back before the drag, so the drag picks a point on yesterday's
            // axis.
            playback.findViewById(R.id.prev_day_lay).performClick();
            View axis = playback.findViewById(R.id.time_axis_view_id);
            // A drag from x = 10 to the right by ten widths of the axis goes well past the
            // morning, and with no recording before 08:00 the playback lands on the first one.
            PlayBackOnTimeAxisActivityTest.drag(axis, 10, 10 * axis.getWidth());
            // Any of 8:00:00 to 8:00:09 passes, since playback may already have moved on a few
            // seconds when the text is read.
            waitFor("yesterday's first recording", () -> time.getText().toString().startsWith("8:00:0"));
            ImageView shown = playback.findViewById(R.id.showimageview1);
            // The picture counts only once a decoded frame is shown as a bitmap 320 pixels wide,
            // the same width the other playback tests check.
            waitFor("its picture", () -> shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 320);
        }
    }

    /** A download stopped half way (its ".dln" beside it) goes on from the grid, then plays. */
    @Test
    public void aStoppedDownloadGoesOnFromTheGridAndThenPlays() throws Exception {
        ScreenTests.connectFrontDoor();
        // Yesterday is the day the card's recordings are on; both the local folder and the path on
        // the card are built from it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The folder is <did>/video/YYYYMM/DD under the download directory, so for 5 October 2024
        // it ends in /video/202410/05.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/S680/download"),
                String.format(Locale.US, "%s/video/%tY%<tm/%<td", FRONT_DOOR, day));
        // The clip is named for the card's 08:00 to 08:01 recording.
        File clip = new File(dir, "080000-080100_0.mp4");
        // These 100 zero bytes are the part already downloaded, and the file must end up larger
        // than this.
        write(clip, new byte[100]);
        // The .dln beside the clip holds the clip's path on the card, for 5 October 2024
        // /mnt/s0/media/vi0/20241005/080000-080100_0.mp4, and its presence makes the download a
        // stopped one.
        write(new File(clip.getPath() + ".dln"), String.format(Locale.US,
                "/mnt/s0/media/vi0/%tY%<tm/%<td/080000-080100_0.mp4", day).getBytes("UTF-8"));
        // Here the date is written with slashes, for example 2024/10/05.
        Intent intent = grid(DownloadedVideoGridActivity.class, String.format(Locale.US, "%tY/%<tm/%<td", day), clip);
        try (ActivityController<DownloadedVideoGridActivity> c = Robolectric.buildActivity(DownloadedVideoGridActivity.class, intent).setup()) {
            GridView grid = c.get().findViewById(R.id.gridView1);
            DownloadedFileItem item = ((ShowDownloadedPicGridViewAdapter) grid.getAdapter()).getItemByPath(clip.getPath());
            // The thumbnail is waited for before any tap, so the taps below meet a grid that has
            // already read the file.
            waitFor("the grid's thumbnail", () -> item.bmp != null);
            // Volume up must not close the screen.
            c.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertFalse(c.get().isFinishing());
            // A tap on the stopped clip opens a dialog, and its ok goes on with the download.
            grid.performItemClick(null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            // mid-transfer, select-all and select-reverse pass it over, as a tap does
            c.get().findViewById(R.id.edit).performClick();
            c.get().findViewById(R.id.selectall).performClick();
            c.get().findViewById(R.id.selectreverse).performClick();
            // Status 0 means neither button selected the item in transfer.
            assertEquals(0, item.status);
            // A second tap on edit ends what the first one began, before the transfer is waited
            // for.
            c.get().findViewById(R.id.edit).performClick();
            // Progress 100 with fileStatus 0 is the finished state.
            waitFor("the whole file", () -> item.progress == 100 && item.fileStatus == 0);
            // A finished download leaves no .dln behind, and its file has grown well past the 100
            // bytes written above.
            assertFalse(new File(clip.getPath() + ".dln").exists());
            assertTrue(clip.length() > 1000);

            // Now that the file is whole, a tap opens it in the phone's player as an ACTION_VIEW
            // intent whose data path is the clip's.
            grid.performItemClick(null, 0, 0);
            Intent play = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(clip.getPath(), play.getData().getPath());
        }
    }

    /** A long press made while the thumbnails are still read stays selected. */
    @Test
    public void aSelectionMadeWhileTheThumbnailsAreReadStays() throws Exception {
        // The day is fixed and the folder holds three clips; no camera is connected in this test.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/S680/download"), FRONT_DOOR + "/video/202410/05");
        File[] clips = {new File(dir, "080000-080100_0.mp4"), new File(dir, "090000-090100_0.mp4"), new File(dir, "100000-100100_0.mp4")};
        for (File f : clips) {
            write(f, new byte[100]);
        }
        // The screen is built but not set up here, so that setup can run inside the lock below.
        try (ActivityController<DownloadedVideoGridActivity> c = Robolectric.buildActivity(DownloadedVideoGridActivity.class,
                grid(DownloadedVideoGridActivity.class, "2024/10/05", clips))) {
            GridView grid;
            // the thumbnail thread waits at its first refresh while the main queue is held
            synchronized (Looper.getMainLooper().getQueue()) {
                // Setup and the long press both run while the main queue's monitor is held, before
                // the thumbnail thread can refresh the grid.
                grid = c.setup().get().findViewById(R.id.gridView1);
                // A long press on position 1 selects the second clip.
                grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
            }
            ShowDownloadedPicGridViewAdapter adapter = (ShowDownloadedPicGridViewAdapter) grid.getAdapter();
            // A thumbnail for the last clip shows that the thread has refreshed past the moment of
            // the selection.
            waitFor("the last thumbnail", () -> adapter.getItemByPath(clips[2].getPath()).bmp != null);
            // Status 1 means the second clip is still selected after those refreshes.
            assertEquals(1, adapter.getItemByPath(clips[1].getPath()).status);
        }
    }

    /** An .mp4 recording goes to the phone's player, an .avi one to LocalVideoMediaPlayer. */
    @Test
    public void theDaysVideosOpenInTheirPlayers() throws Exception {
        ScreenTests.freshFileProviderRoots();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("/S680/video");
        // The file name carries the date and time and the camera's did before its extension.
        File mp4 = new File(dir, "2024-10-05_09_00_00_1" + FRONT_DOOR + ".mp4");
        File avi = new File(dir, "2024-10-05_10_00_00_1" + FRONT_DOOR + ".avi");
        write(mp4, new byte[100]);
        write(avi, new byte[100]);
        try (ActivityController<LocalVideoGridActivity> c = Robolectric.buildActivity(LocalVideoGridActivity.class,
                grid(LocalVideoGridActivity.class, "2024-10-05", mp4, avi)).setup()) {
            GridView grid = c.get().findViewById(R.id.gridView1);
            // Both files must be read into cells before any tap.
            waitFor("the grid's thumbnails", () -> grid.getAdapter().getCount() == 2);
            // Position 0 is the .mp4, passed to grid first, and it goes out as an ACTION_VIEW
            // intent.
            grid.performItemClick(null, 0, 0);
            assertEquals(Intent.ACTION_VIEW, shadowOf(c.get()).getNextStartedActivity().getAction());
            // Position 1 is the .avi, which starts LocalVideoMediaPlayer with its path as filepath
            // and the camera as did.
            grid.performItemClick(null, 1, 1);
            Intent player = ScreenTests.started(c.get(), LocalVideoMediaPlayer.class);
            assertEquals(avi.getPath(), player.getStringExtra("filepath"));
            assertEquals(FRONT_DOOR, player.getStringExtra("did"));

            // the .mp4 deleted: the cell left opens the .avi
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
            // Delete acts on the cell chosen by the long press, once ok is pressed in the confirm
            // dialog.
            c.get().findViewById(R.id.delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            // The adapter drops to one cell once the deletion is done.
            waitFor("the cell gone", () -> grid.getAdapter().getCount() == 1);
            // The .avi now sits at position 0, and after these taps the next LocalVideoMediaPlayer
            // started must carry its path.
            grid.performItemClick(null, 0, 0);
            grid.performItemClick(null, 0, 0);
            assertEquals(avi.getPath(), ScreenTests.nextStarted(LocalVideoMediaPlayer.class).getStringExtra("filepath"));
        }
    }

    /** As LocalVideoGridActivity opens it for an .avi recording: play, then pause. */
    @Test
    public void theMediaPlayerPlaysAndPausesTheFile() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/S680/video"), "clip.avi").getPath();
        // Robolectric's MediaPlayer shadow is given info for this path: it lasts 60000 ms and
        // prepares with no delay, so no real file is needed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoMediaPlayer.class);
        intent.putExtra("did", FRONT_DOOR);
        intent.putExtra("filepath", path);
        try (ActivityController<LocalVideoMediaPlayer> c = Robolectric.buildActivity(LocalVideoMediaPlayer.class, intent).setup()) {
            LocalVideoMediaPlayer screen = c.get();
            TextView end = screen.findViewById(R.id.video_record_end_time);
            View play = screen.findViewById(R.id.video_record_play_btn);
            play.performClick();
            // 60000 ms shows as the end time 00:01:00 once the file is playing.
            waitFor("the file playing", () -> "00:01:00".contentEquals(end.getText()));
            // The player is read from the screen's private mMediaPlayer field.
            MediaPlayer player = (MediaPlayer) field(screen, "mMediaPlayer");
            assertTrue(player.isPlaying());
            // A second tap on the same button pauses the player.
            play.performClick();
            assertFalse(player.isPlaying());
        }
    }

    /** The extras LocalPictureAndVideoActivity sends to the grid of a day's videos. */
    private static Intent grid(Class<?> screen, String date, File... files) {
        // paths and times are filled in the same order, so index i of each list names the same
        // file; videotime gets each file's name.
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> times = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getPath());
            times.add(f.getName());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("did", FRONT_DOOR);
        intent.putExtra("date", date);
        intent.putExtra("camera_name", "Front door");
        intent.putExtra("videotime", times);
        intent.putExtra("list", paths);
        return intent;
    }

    private static void write(File f, byte[] data) throws Exception {
        // Any missing parent folders are made first, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
