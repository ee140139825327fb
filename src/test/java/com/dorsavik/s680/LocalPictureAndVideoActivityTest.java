/*
 * Tests the picture-and-video day list and the downloaded-files day list; each screen starts with
 * the camera name and id extras that extras builds. Rows or download folders are written first;
 * the screen's list then groups them by day, and clicking a day starts a viewer or grid activity
 * whose extras are checked. A separate test gives LocalPictureAndVideoAdapter a day whose only
 * picture fails to decode, then waits for the adapter to report an empty data set.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import object.p2pipcam.adapter.LocalPictureAndVideoAdapter;
import object.p2pipcam.utils.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Only VideoFragmentPage, which has no tab, opens these screens: they start with its extras. */
@RunWith(RobolectricTestRunner.class)
public class LocalPictureAndVideoActivityTest {

    @Test
    public void theDaysOfPicturesAndVideosOpenTheirViewers() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = ctx.getExternalFilesDir("/S680/takepic");
        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        db.addVideoOrPicture(FRONT_DOOR, file(dir, "a.jpg"), "picture", "2024-10-05_08_15_42");
        db.addVideoOrPicture(FRONT_DOOR, file(dir, "b.jpg"), "picture", "2024-10-05_08_16_00");
        db.addVideoOrPicture(FRONT_DOOR, file(dir, "c.mp4"), "video", "2024-10-05_09_00_00");
        db.addVideoOrPicture(FRONT_DOOR, file(dir, "d.jpg"), "picture", "2024-10-04_21_12_05");
        // This row's file is never written.
        db.addVideoOrPicture(FRONT_DOOR, new File(dir, "gone.jpg").getPath(), "picture", "2024-10-03_10_00_00");
        // The database is closed before the screen opens and reads it.
        db.close();

        try (ActivityController<LocalPictureAndVideoActivity> c = Robolectric.buildActivity(
                LocalPictureAndVideoActivity.class, extras(LocalPictureAndVideoActivity.class)).setup()) {
            ListView list = (ListView) c.get().findViewById(R.id.list_lv);
            // Three rows: the newer day's pictures, the newer day's videos and the older day's
            // pictures; the day whose file is missing has none.
            assertEquals(3, list.getAdapter().getCount());

            list.performItemClick(null, 1, 1);
            Intent videos = ScreenTests.started(c.get(), LocalVideoGridActivity.class);
            assertEquals("2024-10-05", videos.getStringExtra("date"));
            // The video grid gets paths and their time stamps as parallel lists.
            assertEquals(Arrays.asList(new File(dir, "c.mp4").getPath()), videos.getSerializableExtra("list"));
            assertEquals(Arrays.asList("2024-10-05_09_00_00"), videos.getSerializableExtra("videotime"));

            list.performItemClick(null, 0, 0);
            Intent pictures = ScreenTests.started(c.get(), ShowLocalPictureActivity.class);
            ArrayList<Map<String, String>> shown = (ArrayList<Map<String, String>>) pictures.getSerializableExtra("list");
            assertEquals(2, shown.size());
            // A day's pictures run newest first, so b's later stamp puts it ahead of a.
            assertEquals(new File(dir, "b.jpg").getPath(), shown.get(0).get("path"));
        }
    }

    /** A picture that does not decode leaves the rows and the list is told, also when it is the last row. */
    @Test
    public void aPictureThatDoesNotDecodeLeavesTheList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File bad = new File(ctx.getExternalFilesDir("/S680/takepic"), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        // MyItem is an inner class, so a throwaway adapter supplies its outer instance.
        LocalPictureAndVideoAdapter.MyItem item = new LocalPictureAndVideoAdapter(ctx, new ArrayList<LocalPictureAndVideoAdapter.MyItem>(), 1).new MyItem();
        item.type = 1;
        item.data = "2024-10-05";
        item.paths = new ArrayList<String>(Arrays.asList(bad.getPath()));
        LocalPictureAndVideoAdapter adapter = new LocalPictureAndVideoAdapter(ctx, new ArrayList<LocalPictureAndVideoAdapter.MyItem>(Arrays.asList(item)), 120);
        boolean[] told = new boolean[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The flag is set only when a change leaves the adapter empty, so a notify while
                // the row is still present does not pass.
                told[0] = adapter.getCount() == 0;
            }
        });
        ScreenTests.waitFor("the list told", () -> told[0]);
    }

    @Test
    public void eachDayOfDownloadsOpensInTheDownloadGrid() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File day = new File(ctx.getExternalFilesDir("/S680/download"), FRONT_DOOR + "/video/202410/05");
        day.mkdirs();
        String clip = file(day, "081542_0.mp4");
        // The .dln beside the clip is not listed; the newer day's grid gets only the clip.
        file(day, "081542_0.mp4.dln");
        file(new File(ctx.getExternalFilesDir("/S680/download"), FRONT_DOOR + "/video/202410/04"), "211205_1.mp4");

        try (ActivityController<DownloadedLocalPicAndVideoActivity> c = Robolectric.buildActivity(
                DownloadedLocalPicAndVideoActivity.class, extras(DownloadedLocalPicAndVideoActivity.class)).setup()) {
            ListView list = (ListView) c.get().findViewById(R.id.list_lv);
            // Two dated folders give two rows.
            assertEquals(2, list.getAdapter().getCount());
            list.performItemClick(null, 0, 0);
            Intent grid = ScreenTests.started(c.get(), DownloadedVideoGridActivity.class);
            // The date is built from the yyyyMM and dd folder names, joined with slashes.
            assertEquals("2024/10/05", grid.getStringExtra("date"));
            assertEquals(Arrays.asList(clip), grid.getSerializableExtra("list"));
            // Building the grid from the started intent checks that it sets up and closes.
            Robolectric.buildActivity(DownloadedVideoGridActivity.class, grid).setup().close();
        }
    }

    private static Intent extras(Class<?> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("camera_name", "Front door");
        intent.putExtra("cameraid", FRONT_DOOR);
        return intent;
    }

    /**
     * Writes an 8x6 JPEG so .jpg files decode. The same bytes go into .mp4 and .dln names, whose
     * content no assertion reads.
     */
    private static String file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }
}
