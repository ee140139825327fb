package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceSelectionActivityTest {

    private static void runFor(int ms) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The LAN search lists the cameras of the stand-in's LAN; a tap adds the camera with admin/admin. */
    @Test
    public void cameraFoundByLanSearchIsAdded() throws InterruptedException {
        try (ActivityController<AddDeviceSelectionActivity> c =
                     Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup()) {
            AddDeviceSelectionActivity screen = c.get();
            ListView list = screen.findViewById(R.id.dev_listview);
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                runFor(100);
            }
            assertTrue(list.getAdapter().getCount() > 0);
            list.performItemClick(null, 0, 0);
            for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
                runFor(100);
            }
            ShadowActivity shadow = shadowOf(screen);
            assertEquals(201, shadow.getResultCode());
            String did = shadow.getResultIntent().getStringExtra("cameraid");
            assertNotNull(BridgeService.mSelf.getCamera(did));
            assertEquals("admin", BridgeService.mSelf.getCamera(did).getUser());
        }
    }
}
