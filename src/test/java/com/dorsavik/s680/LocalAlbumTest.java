/*
 * Drives MainActivity's album tab with Robolectric over files and database rows written as the app
 * writes them, checking listing, date and camera filters, deletion, sharing and opening. Each test
 * first creates files with snapshot or recording, which also add a row through BridgeService. It
 * then calls open to build MainActivity, switch to the album tab and pick a segment, and waits
 * until the page reports and draws the expected file count. The tap, click and choose helpers idle
 * the main looper after acting, so posted work runs before the next assertion.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorsavik.s680.LocalAlbum.LuAlbumFragment;
import com.dorsavik.s680.LocalAlbum.LuGridAdapter;
import com.dorsavik.s680.LocalAlbum.LuLocalAlbumFragment;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;

/** The album tab of the main screen over what snapshots, recordings and downloads left. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
    /**
     * Second camera id, registered next to FRONT_DOOR in setup so the camera filter offers two
     * cameras.
     */
    private static final String GARAGE = "S680-000002-FGHIJ";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open; close shuts it down only when a test built the screen.
     */
    private ActivityController<MainActivity> main;
    /**
     * Found in open, and read by click and listing, so those helpers need open to have run first.
     */
    private LuLocalAlbumFragment album;

    @Before
    public void cameras() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; each test has its own files dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // State 2 is the value MainPathTest's local-login button leaves; the two cameras are added
        // after it.
        LuDefaultSetting.setLoginState(app, 2);
        BridgeService.mSelf.addCamera("Front door", FRONT_DOOR, "admin", "admin123");
        BridgeService.mSelf.addCamera("Garage", GARAGE, "admin", "admin123");
    }

    @After
    public void close() {
        if (main != null) {
            main.close();
        }
        // Runs after every test, whether or not open built the screen.
        NativeCaller.Free();
    }

    /** As the live view saves a picture: S680/takepic/<stamp>_<n><did>.jpg and its row. */
    private String snapshot(String did, String stamp) throws Exception {
        // The name is the stamp, "_1" and the camera id. The 48x48 JPEG lets the preview check
        // look for a square bitmap.
        File f = new File(app.getExternalFilesDir("/S680/takepic"), stamp + "_1" + did + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Adds the picture's row; the grid's time text comes from this stamp.
        BridgeService.mSelf.createVideoOrPic(did, "picture", f.getAbsolutePath(), stamp);
        return f.getAbsolutePath();
    }

    /** As CamViewCustomVideoRecord leaves a recording: S680/video/<stamp>_<n><did>.mp4 and its row. */
    private String recording(String stamp) throws Exception {
        File f = new File(app.getExternalFilesDir("/S680/video"), stamp + "_1" + FRONT_DOOR + ".mp4");
        // 3 << 19 bytes is 1,572,864, which is 1.5 times 1,048,576, so the cell shows 1.5 MB.
        Files.write(f.toPath(), new byte[3 << 19]);
        BridgeService.mSelf.createVideoOrPic(FRONT_DOOR, "video", f.getAbsolutePath(), stamp);
        return f.getAbsolutePath();
    }

    /** The main screen on its album tab, page 0 pictures, 1 videos, 2 downloads, once it lists n files. */
    private LuAlbumFragment open(int page, int n) {
        // setup runs create, start and resume. Tab 2 is the album, per the tab order MainPathTest
        // checks.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        // Fragments are tagged with their class's toString, the same lookup MainPathTest uses.
        album = (LuLocalAlbumFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag(LuLocalAlbumFragment.class.toString());
        int[] segments = {R.id.picture_segment_btn, R.id.video_segment_btn, R.id.download_segment_btn};
        // page indexes this array, so 0 is pictures, 1 videos and 2 downloads.
        click(segments[page]);
        return listing(n);
    }

    /** The page shown, once its grid shows n files. */
    private LuAlbumFragment listing(int n) {
        LuAlbumFragment page = album.getCurrentAlbumFragment();
        // Both the page's own count and the drawn file cells must equal n, so neither a count
        // alone nor a partly laid-out grid passes.
        waitFor(n + " files shown", () -> page.getFileCount() == n && cells(page).size() == n);
        return page;
    }

    /** The grid's file cells (not its date headers), in order. */
    private static List<View> cells(LuAlbumFragment page) {
        List<View> out = new ArrayList<>();
        // Only laid-out children are visited; any whose tag is not an AlbumGirdItemHolder, such as
        // date headers, are skipped.
        for (int i = 0; i < page.mGridView.getChildCount(); i++) {
            View v = page.mGridView.getChildAt(i);
            if (v.getTag() instanceof LuGridAdapter.AlbumGirdItemHolder) {
                out.add(v);
            }
        }
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tap(LuAlbumFragment page, int i) {
        View cell = cells(page).get(i);
        // A file's grid position differs from its index because header and filler cells sit
        // between files, so it is read from the view.
        int pos = page.mGridView.getPositionForView(cell);
        page.mGridView.performItemClick(cell, pos, pos);
        idle();
    }

    private void click(int id) {
        album.getView().findViewById(id).performClick();
        idle();
    }

    /** Picks a row of the bubble a filter opened. */
    private static void choose(int row) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        // The row view comes from the adapter so the click carries a real view, as a touch would.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle();
    }

    private Cursor rows(String type) {
        DatabaseUtil db = new DatabaseUtil(app);
        db.open();
        // Only FRONT_DOOR's rows are queried.
        return type.equals("picture") ? db.queryAllPicture(FRONT_DOOR) : db.queryAllVideo(FRONT_DOOR);
    }

    @Test
    public void eachPageListsWhatSnapshotsRecordingsAndDownloadsLeft() throws Exception {
        snapshot(FRONT_DOOR, "2024-10-04_21_12_05");
        snapshot(FRONT_DOOR, "2024-10-05_08_15_42");
        recording("2024-10-05_09_00_00");
        // The row is added before the file is deleted, leaving a video row with no file.
        new File(recording("2024-10-05_09_30_00")).delete();
        // a download of RemoteVideoListActivity: <did>/video/<yyyyMM>/<dd>/<card file name>
        File day = new File(app.getExternalFilesDir("/S680/download"), FRONT_DOOR + "/video/202410/05");
        day.mkdirs();
        // The clip name begins with the start time 081542, which the download cell shows as
        // 08:15:42.
        Files.write(new File(day, "081542-081642_0.mp4").toPath(), new byte[100]);
        // The .dln file beside the clip is not listed, since the downloads page shows one file.
        Files.write(new File(day, "081542-081642_0.mp4.dln").toPath(), new byte[10]);

        LuAlbumFragment pictures = open(0, 2);
        // Right after open, the latest dialog is the loading spinner.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the loading spinner gone", () -> !loading.isShowing());
        // Cells run newest first, so cell 0 is the later snapshot.
        View newest = cells(pictures).get(0);
        assertEquals("08:15:42", text(newest, R.id.filetime_textview));
        ImageView preview = newest.findViewById(R.id.preview_imageview);
        // The bitmap must be square and as tall as the view, so the 48x48 snapshot is drawn at the
        // cell's height.
        waitFor("the square snapshot drawn", () -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight() == preview.getHeight()
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == preview.getHeight());
        assertEquals("21:12:05", text(cells(pictures).get(1), R.id.filetime_textview));

        click(R.id.video_segment_btn);
        View video = cells(listing(1)).get(0);
        assertEquals("09:00:00", text(video, R.id.filetime_textview));
        assertEquals("1.5 MB", text(video, R.id.duration_textview));
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_flag_imageview).getVisibility());
        assertEquals(1, rows("video").getCount()); // the row whose file is gone is dropped

        click(R.id.download_segment_btn);
        // A download has no database row; its time comes from its file name.
        assertEquals("08:15:42", text(cells(listing(1)).get(0), R.id.filetime_textview));
    }

    @Test
    public void filtersByCameraAndByDate() throws Exception {
        snapshot(FRONT_DOOR, "2024-10-04_21_12_05");
        snapshot(FRONT_DOOR, "2024-10-05_08_15_42");
        String garage = snapshot(GARAGE, "2024-10-04_07_00_00");
        // Only Front door's two pictures show at first, not the Garage's.
        LuAlbumFragment pictures = open(0, 2);

        click(R.id.filter_date_layout);
        choose(2); // all dates, 2024-10-05, 2024-10-04
        assertEquals("2024-10-04", text(album.getView(), R.id.filter_date_tv));
        // On the older day one Front door picture remains.
        assertEquals("21:12:05", text(cells(listing(1)).get(0), R.id.filetime_textview));

        click(R.id.filter_devid_layout);
        choose(1); // Front door, Garage
        assertEquals("Garage", text(album.getView(), R.id.filter_devid_tv));
        // The Garage's only picture is on the chosen day, so one cell shows.
        assertEquals("07:00:00", text(cells(listing(1)).get(0), R.id.filetime_textview));
        // Choosing a camera also saves it as the last camera a file operation used.
        assertEquals(GARAGE, LuDefaultSetting.getLastDevFileOperateDevid(app));
        assertEquals(garage, pictures.getFiles().get(0).filePath);
    }

    @Test
    public void selectedPicturesAreDeletedWithTheirRows() throws Exception {
        String older = snapshot(FRONT_DOOR, "2024-10-04_21_12_05");
        String newer = snapshot(FRONT_DOOR, "2024-10-05_08_15_42");
        LuAlbumFragment pictures = open(0, 2);

        click(R.id.delete_btn); // the tool bar shows in edit mode only
        // A long press enters edit mode and shows the tool bar.
        cells(pictures).get(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, album.getView().findViewById(R.id.toolview).getVisibility());
        // Delete with nothing selected only shows the select-a-file toast.
        click(R.id.delete_btn);
        assertEquals(app.getString(R.string.lu_download_need_select_file), ShadowToast.getTextOfLatestToast());
        // In edit mode a tap selects cell 0, the newer picture, instead of opening it.
        tap(pictures, 0);
        click(R.id.delete_btn);
        // The confirm dialog's ok button performs the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();

        // The newer file and its row are gone, while the older file and row remain.
        assertEquals("21:12:05", text(cells(listing(1)).get(0), R.id.filetime_textview));
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        Cursor c = rows("picture");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(older, c.getString(c.getColumnIndex("filepath")));
    }

    @Test
    public void selectedPicturesAreSharedThroughTheFileProvider() throws Exception {
        String older = snapshot(FRONT_DOOR, "2024-10-04_21_12_05");
        String newer = snapshot(FRONT_DOOR, "2024-10-05_08_15_42");
        open(0, 2);

        click(R.id.edit_button);
        click(R.id.select_button); // all
        click(R.id.share_btn);
        // The share goes out as a chooser wrapping an ACTION_SEND_MULTIPLE intent that grants read
        // permission.
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs follow grid order, newest first, and each reads back its file's exact bytes
        // through the provider.
        assertEquals(2, uris.size());
        assertEquals("com.dorsavik.s680.fileprovider", uris.get(0).getAuthority());
        assertArrayEquals(Files.readAllBytes(new File(newer).toPath()), read(uris.get(0)));
        assertArrayEquals(Files.readAllBytes(new File(older).toPath()), read(uris.get(1)));
    }

    private byte[] read(Uri uri) throws Exception {
        // Content URIs resolve through FileProvider, whose cached roots setup clears so they point
        // at this test's files dir.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aPictureOpensInTheViewerAndAVideoInTheSystemPlayer() throws Exception {
        snapshot(FRONT_DOOR, "2024-10-04_21_12_05");
        String newer = snapshot(FRONT_DOOR, "2024-10-05_08_15_42");
        String video = recording("2024-10-05_09_00_00");
        LuAlbumFragment pictures = open(0, 2);

        // Cell 1 is the older picture, so the viewer gets position 1 and the whole list with the
        // newer one first.
        tap(pictures, 1);
        Intent viewer = ScreenTests.started(main.get(), ShowLocalPictureActivity.class);
        assertEquals(FRONT_DOOR, viewer.getStringExtra("did"));
        assertEquals("Front door", viewer.getStringExtra("camera_name"));
        assertEquals(1, viewer.getIntExtra("position", -1));
        List<Map<String, String>> list = (List<Map<String, String>>) viewer.getSerializableExtra("list");
        assertEquals(2, list.size());
        assertEquals(newer, list.get(0).get("path"));

        click(R.id.video_segment_btn);
        // The video page's only cell opens the system player by ACTION_VIEW on a readable content
        // URI.
        tap(listing(1), 0);
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), read(play.getData()));
    }
}
