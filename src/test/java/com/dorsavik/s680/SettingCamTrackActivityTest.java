/*
 * Checks the tracking settings screen: switching tracking on and saving it, and staying open when
 * a save reply reports failure. openTrack opens the row by its shown title and waits for the
 * loading dialog to close.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingCamTrackActivityTest extends SettingsTestBase {

    private SettingCamTrackActivity openTrack() {
        openHub();
        // This row is found by its literal title, where the other rows are found by string
        // resources.
        SettingCamTrackActivity t = openRow("追踪设置", SettingCamTrackActivity.class);
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("the tracking settings", () -> !spinner.isShowing());
        return t;
    }

    @Test
    public void switchesTrackingOn() throws Exception {
        SettingCamTrackActivity t = openTrack();
        assertFalse(switchedOn(t, R.id.enable_cam_tracK_btn));
        t.findViewById(R.id.enable_cam_tracK_btn).performClick();
        t.findViewById(R.id.save_configuration).performClick();
        waitFor("saved", t::isFinishing);
        assertEquals(t.getString(R.string.eth_setparams_ok_and_restart_device), ShadowToast.getTextOfLatestToast());
        // The camera reports Enable 1, and the switch shows on again when the screen is reopened.
        assertEquals(1, ask(1110, "null").getInt("Enable"));
        assertTrue(switchedOn(openTrack(), R.id.enable_cam_tracK_btn));
    }

    @Test
    public void staysOpenWhenTheCameraRejectsTheSave() {
        SettingCamTrackActivity t = openTrack();
        // A reply with ret -1 is handed straight to the bridge's command callback for the camera,
        // without any save being clicked.
        BridgeService.mSelf.JavaCallBackProcessCommand(DID, 1113, "{\"ret\":-1}");
        // Idling runs the main looper so the screen has handled the reply before the toast and
        // finishing state are checked.
        idle();
        assertEquals(t.getString(R.string.eth_setparams_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());
    }
}
