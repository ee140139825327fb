/*
 * Tests the motion-alarm area grid of 16 × 12 cells, stored as an int array with one entry per
 * cell in row-major order, where 1 marks a cell. openAlarm builds SettingAlarmActivity for
 * FRONT_DOOR and waits until the camera's settings arrive. Its area button starts
 * AlarmAreaSelectionActivity for a result. The test clears the grid and drags across it with touch
 * events placed by cell size, then returns the grid through OK. The first test sends the area to
 * the camera and reopens the alarm screen to read it back. The second checks that a drag ending
 * below the grid is cut off at the last row.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import object.p2pipcam.utils.AlarmSelectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives Bitmaps real pixels, which mostlyColour needs to sample the camera's
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmAreaSelectionActivityTest {

    /**
     * The alarm screen's area button: the grid stands over the camera's picture, and the cells
     * dragged in it are stored in the camera.
     */
    @Test
    public void theDraggedAreaIsStoredInTheCamera() throws Exception {
        ScreenTests.connectFrontDoor();
        ActivityController<SettingAlarmActivity> alarm = openAlarm();
        // The area button starts the grid screen for a result; its intent carries the current area
        // in "camera_alarm_area".
        alarm.get().findViewById(R.id.alarm_area_selection_btn).performClick();
        ShadowActivity.IntentForResult toArea = shadowOf(alarm.get()).getNextStartedActivityForResult();
        // the camera's area is the whole picture
        assertEquals(192, marked(toArea.intent.getIntArrayExtra("camera_alarm_area")));

        try (ActivityController<AlarmAreaSelectionActivity> c =
                     Robolectric.buildActivity(AlarmAreaSelectionActivity.class, toArea.intent).setup()) {
            AlarmSelectionView grid = c.get().findViewById(R.id.area_view);
            // The picture arrives after setup, so the test polls until the grid's drawable is a
            // bitmap.
            ScreenTests.waitFor("the camera's picture", () -> grid.getDrawable() instanceof BitmapDrawable);
            // the front door's picture is #3070b0
            assertTrue(ScreenTests.mostlyColour(((BitmapDrawable) grid.getDrawable()).getBitmap(), 0x3070b0));
            // Clearing first means every marked cell afterwards comes from the drag, so the later
            // count of 6 covers exactly the dragged block.
            c.get().findViewById(R.id.clear_btn).performClick();
            // Integer division, so a 320 × 240 view gives cellW 20 and cellH 20; the down point
            // (50, 50) lies in column 2, row 2, and the up point (100, 80) sits at the start of
            // column 5, row 4.
            int cellW = grid.getWidth() / 16, cellH = grid.getHeight() / 12;
            // from inside cell (2,2) to the corner after cell (4,3)
            touch(grid, MotionEvent.ACTION_DOWN, cellW * 2 + cellW / 2, cellH * 2 + cellH / 2);
            // Ending at cellW*5 and cellH*4 spans columns 2–4 and rows 2–3, so 3 × 2 = 6 cells.
            touch(grid, MotionEvent.ACTION_UP, cellW * 5, cellH * 4);
            c.get().findViewById(R.id.ok_btn).performClick();
            ShadowActivity sa = shadowOf(c.get());
            // OK ends the grid screen with result code 2 and the area in its result intent.
            assertEquals(2, sa.getResultCode());
            // The grid's result goes back to the alarm screen so that alarm_ok can send the new
            // area to the camera.
            shadowOf(alarm.get()).receiveResult(toArea.intent, sa.getResultCode(), sa.getResultIntent());
        }
        alarm.get().findViewById(R.id.alarm_ok).performClick();
        // Storing happens asynchronously; the poll waits until the camera's alarm JSON exists and
        // no longer holds that run of six -1 values.
        ScreenTests.waitFor("the camera to store it", () -> {
Object kept = BridgeService.mSelf.getCamera(FRONT_DOOR).mMotionAlarmJson;
                return kept != null && !kept.toString().contains("[-1,-1,-1,-1,-1,-1]");
});
        // Closed before a second alarm screen is opened, so the area read next comes from the
        // camera.
        alarm.close();

        ActivityController<SettingAlarmActivity> again = openAlarm();
        again.get().findViewById(R.id.alarm_area_selection_btn).performClick();
        // The reopened screen passes on the area it now holds for the camera.
        int[] area = shadowOf(again.get()).getNextStartedActivityForResult().intent.getIntArrayExtra("camera_alarm_area");
        assertEquals(6, marked(area));
        // Index row*16+col: 2*16+2 = 34 is the drag's first cell (column 2, row 2), and 3*16+4 =
        // 52 is its last (column 4, row 3).
        assertEquals(1, area[2 * 16 + 2]);
        assertEquals(1, area[3 * 16 + 4]);
        again.close();
    }

    /** A drag that ends below the picture marks the cells down to the grid's edge. */
    @Test
    public void aDragPastTheEdgeStopsAtTheGrid() throws Exception {
        ScreenTests.connectFrontDoor();
        ActivityController<SettingAlarmActivity> alarm = openAlarm();
        alarm.get().findViewById(R.id.alarm_area_selection_btn).performClick();
        Intent toArea = shadowOf(alarm.get()).getNextStartedActivityForResult().intent;
        try (ActivityController<AlarmAreaSelectionActivity> c = Robolectric.buildActivity(AlarmAreaSelectionActivity.class, toArea).setup()) {
            AlarmSelectionView grid = c.get().findViewById(R.id.area_view);
            c.get().findViewById(R.id.clear_btn).performClick();
            int cellW = grid.getWidth() / 16, cellH = grid.getHeight() / 12;
            // Starts in row 10 and ends 3 cells below the grid's bottom; with only 12 rows, the
            // marked rows are 10–11.
            touch(grid, MotionEvent.ACTION_DOWN, cellW * 2 + cellW / 2, cellH * 10 + cellH / 2);
            // The end x of cellW*4 is the left edge of column 4, so only columns 2–3 are marked,
            // giving 2 × 2 = 4 cells.
            touch(grid, MotionEvent.ACTION_UP, cellW * 4, grid.getHeight() + cellH * 3);
            c.get().findViewById(R.id.ok_btn).performClick();
            int[] area = shadowOf(c.get()).getResultIntent().getIntArrayExtra("camera_alarm_area");
            assertEquals(4, marked(area));
            // Index 11*16+3 = 179 is column 3 of the last row, proving the drag was clipped to the
            // grid's edge rather than dropped.
            assertEquals(1, area[11 * 16 + 3]);
        }
        alarm.close();
    }

    /**
     * The spinner is taken as the latest dialog right after create(), before start, resume and
     * visible can show others; the method returns once that spinner has closed.
     */
    private static ActivityController<SettingAlarmActivity> openAlarm() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingAlarmActivity.class);
        intent.putExtra("cameraid", FRONT_DOOR);
        intent.putExtra("camera_name", "Front door");
        ActivityController<SettingAlarmActivity> c = Robolectric.buildActivity(SettingAlarmActivity.class, intent).create();
        // its spinner closes when the settings arrive
        final Dialog spinner = ShadowDialog.getLatestDialog();
        c.start().resume().visible();
        ScreenTests.waitFor("the camera's alarm settings", () -> !spinner.isShowing());
        return c;
    }

    /**
     * Sums the entries, which counts marked cells only while each is 0 or 1; a fully marked grid
     * gives 16 × 12 = 192.
     */
    private static int marked(int[] area) {
        int n = 0;
        for (int cell : area) {
            n += cell;
        }
        return n;
    }
}
