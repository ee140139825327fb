/*
 * Starts the local picture viewer with three picture paths for one camera and a start position,
 * then checks the page shown and its counter. The counter reads the page index plus one over the
 * list size: position 1 shows 2/3, and paging to index 2 shows 3/3.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Started with the extras the album (LuLocalAlbumFragment.willPlayFile) sends. */
@RunWith(RobolectricTestRunner.class)
public class ShowLocalPictureActivityTest {

    @Test
    public void theViewerOpensAtThePictureTappedAndPagesThroughTheOthers() {
        // Each entry is a map whose path key joins a file name, the camera id and .jpg; the list
        // order is the page order.
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String name : new String[]{"2024-10-05_08_16_00_1", "2024-10-05_08_15_42_1", "2024-10-04_21_12_05_1"}) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("path", "/takepic/" + name + FRONT_DOOR + ".jpg");
            list.add(map);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowLocalPictureActivity.class);
        intent.putExtra("did", FRONT_DOOR);
        intent.putExtra("list", list);
        // Zero-based, so the viewer opens on the second picture.
        intent.putExtra("position", 1);
        intent.putExtra("camera_name", "Front door");
        // The controller is closed when the block ends.
        try (ActivityController<ShowLocalPictureActivity> c = Robolectric.buildActivity(ShowLocalPictureActivity.class, intent).setup()) {
            ViewPager pager = (ViewPager) c.get().findViewById(R.id.view_pager);
            TextView sum = (TextView) c.get().findViewById(R.id.sum);
            assertEquals(1, pager.getCurrentItem());
            assertEquals("2/3", sum.getText().toString());
            // The page changes at once, and the counter is read right after it without idling the
            // looper.
            pager.setCurrentItem(2);
            assertEquals("3/3", sum.getText().toString());
        }
    }
}
