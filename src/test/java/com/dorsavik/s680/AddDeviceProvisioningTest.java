package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import fenzhi.nativecaller.NativeCaller;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Wi-Fi provisioning of the camera of the stand-in that waits for a network ("ap" in
 * cameras.json): it gets the home network's name and password, joins it and is added.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceProvisioningTest {
    private static final String NEW_CAMERA = "S680-000007-NEWAP";

    @BeforeClass
    public static void provisioning() {
        System.setProperty("standin.provisioning", "true");
    }

    @AfterClass
    public static void noProvisioning() {
        System.clearProperty("standin.provisioning");
    }

    @After
    public void freeCameras() {
        NativeCaller.Free();
    }

    private static Intent withNetwork(Class<?> screen, int action) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("add_device_action", action)
                .putExtra("cameraid", "HomeNet")
                .putExtra("camera_pwd", "homenet123");
    }

    /** Runs the main looper along with the clock until the screen starts the next one (at most 20 s). */
    private static Intent nextStarted(Activity screen) {
        final Intent[] next = new Intent[1];
        waitFor("the next screen", 20000, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertAdded(Intent next) {
        assertNotNull(next);
        assertEquals(AddDeviceFailedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("succeed", false));
        assertEquals(NEW_CAMERA, next.getStringExtra("devid"));
        assertNotNull(BridgeService.mSelf.getCamera(NEW_CAMERA));
    }

    /** AP mode: the 'DH' packets to the camera's hotspot, its uuid, then its joined state. */
    @Test
    public void apModeBindingAddsTheCameraThatJoined() {
        try (ActivityController<AddDeviceBindingActivity> c = Robolectric.buildActivity(AddDeviceBindingActivity.class,
                withNetwork(AddDeviceBindingActivity.class, R.id.add_device_and_config_wifi_by_ap_lay)).setup()) {
            assertAdded(nextStarted(c.get()));
        }
    }

    /** QR code and sound wave: the camera hears the network and reports IpOk on 8601. */
    @Test
    public void soundWaveAddsTheCameraThatHeardTheNetwork() {
        Intent intent = withNetwork(AddDeviceQRCodeGuideActivity.class, R.id.add_voice_qrcode_config_lay)
                .putExtra("showqrcode", true);
        try (ActivityController<AddDeviceQRCodeGuideActivity> c =
                     Robolectric.buildActivity(AddDeviceQRCodeGuideActivity.class, intent).setup()) {
            assertAdded(nextStarted(c.get()));
        }
    }

    /** A screen closed while it configures frees its UDP port (8608 AP mode, 8601 sound wave) for the next one. */
    @Test
    public void aClosedScreenFreesItsPort() throws Exception {
        Robolectric.buildActivity(AddDeviceBindingActivity.class,
                withNetwork(AddDeviceBindingActivity.class, R.id.add_device_and_config_wifi_by_ap_lay)).setup().close();
        Robolectric.buildActivity(AddDeviceQRCodeGuideActivity.class, withNetwork(AddDeviceQRCodeGuideActivity.class,
                R.id.add_voice_qrcode_config_lay).putExtra("showqrcode", true)).setup().close();
        Thread.sleep(200);
        new DatagramSocket(8608).close();
        new DatagramSocket(8601).close();
        Thread.sleep(3500); // the camera that got the network joins it before the next test
    }

    /** ConfigWiFiAndAddDeviceActivity's LAN way, while no camera answers: the bar shows the sending, Cancel ends it. */
    @Test
    public void configWiFiInLanShowsItsProgressUntilCancelled() {
        try (ActivityController<ConfigWiFiAndAddDeviceActivity> c = Robolectric.buildActivity(
                ConfigWiFiAndAddDeviceActivity.class, withNetwork(ConfigWiFiAndAddDeviceActivity.class, 2)).setup()) {
            c.get().findViewById(R.id.start_config).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitFor("the sending's progress", () -> progress.getProgress() == 30);
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("the dialog to close", () -> !progress.isShowing());
        }
    }

    /**
     * ConfigWiFiAndAddDeviceActivity's sound-wave way: SmartLinkAndVoiceWiFiConfigActivity plays the
     * network, the camera joins, the success dialog's OK returns it and the screen closes.
     */
    @Test
    public void configWiFiBySoundWaveAddsTheCamera() {
        try (ActivityController<ConfigWiFiAndAddDeviceActivity> c = Robolectric.buildActivity(
                ConfigWiFiAndAddDeviceActivity.class, withNetwork(ConfigWiFiAndAddDeviceActivity.class, 2)).setup()) {
            ConfigWiFiAndAddDeviceActivity screen = c.get();
            screen.findViewById(R.id.start_config1).performClick();
            Intent config = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(SmartLinkAndVoiceWiFiConfigActivity.class.getName(), config.getComponent().getClassName());

            try (ActivityController<SmartLinkAndVoiceWiFiConfigActivity> s =
                         Robolectric.buildActivity(SmartLinkAndVoiceWiFiConfigActivity.class, config).setup()) {
                waitFor("the success dialog", 20000, () -> {
                    Dialog latest = ShadowDialog.getLatestDialog();
                    return latest != null && latest.isShowing() && latest.findViewById(R.id.ok) != null;
                });
                Dialog success = ShadowDialog.getLatestDialog();
                success.findViewById(R.id.ok).performClick();
                assertTrue(s.get().isFinishing());
                assertNotNull(BridgeService.mSelf.getCamera(NEW_CAMERA));
                shadowOf(screen).receiveResult(config, shadowOf(s.get()).getResultCode(), shadowOf(s.get()).getResultIntent());
                assertEquals(NEW_CAMERA, shadowOf(s.get()).getResultIntent().getStringExtra("cameraid"));
                assertTrue(screen.isFinishing());
            }
        }
    }
}
