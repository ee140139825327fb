package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmAreaSelectionActivityTest {

    /** The area as SettingAlarmActivity sends it: 256 cells, 16 a row. A drag marks more. */
    @Test
    public void keepsTheAreaAndAddsTheDraggedCells() {
        int[] area = new int[32 * 8];
        area[0] = area[1] = area[2] = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmAreaSelectionActivity.class);
        intent.putExtra("cameraid", "S680-000001-ABCDE");
        intent.putExtra("camera_alarm_area", area);
        intent.putExtra("camera_alarm_sen", 5);
        try (ActivityController<AlarmAreaSelectionActivity> c =
                     Robolectric.buildActivity(AlarmAreaSelectionActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            View grid = c.get().findViewById(R.id.area_view);
            int cellW = grid.getWidth() / 16, cellH = grid.getHeight() / 12;
            // from inside cell (2,2) to the corner after cell (4,3)
            touch(grid, MotionEvent.ACTION_DOWN, cellW * 2 + cellW / 2, cellH * 2 + cellH / 2);
            touch(grid, MotionEvent.ACTION_UP, cellW * 5, cellH * 4);
            c.get().findViewById(R.id.ok_btn).performClick();

            ShadowActivity sa = shadowOf(c.get());
            assertEquals(2, sa.getResultCode());
            int[] got = sa.getResultIntent().getIntArrayExtra("camera_alarm_area");
            int marked = 0;
            for (int i = 0; i < got.length; i++) {
                marked += got[i];
            }
            assertEquals(9, marked);
            assertEquals(1, got[2]);
            assertEquals(1, got[2 * 16 + 2]);
            assertEquals(1, got[3 * 16 + 4]);
            assertEquals(0, got[3 * 16 + 5]);
            assertEquals(5, sa.getResultIntent().getIntExtra("camera_alarm_sen", -1));
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
