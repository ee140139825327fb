/*
 * Opens the device selection screen and waits up to 20 s for its LAN list to fill, then taps the
 * first row. After the screen finishes, it checks result code 201 and reads the "cameraid" result
 * extra. The bridge service must then hold that camera with user "admin".
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceSelectionActivityTest {

    /** The LAN search lists the cameras of the stand-in's LAN; a tap adds the camera with admin/admin. */
    @Test
    public void cameraFoundByLanSearchIsAdded() {
        try (ActivityController<AddDeviceSelectionActivity> c =
                     Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup()) {
            AddDeviceSelectionActivity screen = c.get();
            ListView list = screen.findViewById(R.id.dev_listview);
            // The LAN search fills the adapter in the background, so the count is polled instead
            // of read once.
            waitFor("the cameras of the LAN", 20000, () -> list.getAdapter().getCount() > 0);
            // Calls the list's item-click listener for position 0 with no row view, so no rows
            // need to be laid out.
            list.performItemClick(null, 0, 0);
            waitFor("the screen to finish", 20000, screen::isFinishing);
            ShadowActivity shadow = shadowOf(screen);
            assertEquals(201, shadow.getResultCode());
            String did = shadow.getResultIntent().getStringExtra("cameraid");
            assertNotNull(BridgeService.mSelf.getCamera(did));
            assertEquals("admin", BridgeService.mSelf.getCamera(did).getUser());
        }
    }
}
