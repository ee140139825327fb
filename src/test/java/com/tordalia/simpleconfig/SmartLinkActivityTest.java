/*
 * Runs the simple-config screen against a faked Wi-Fi connection with the provisioning property
 * on. It types the network password, starts the configuration and waits for the screen to finish
 * with the id of the camera that joined. The property is set once before all tests and cleared
 * after them, so later test classes run without it. The connection info is set before the activity
 * is built, because the screen fills its SSID box from it when it starts.
 */
package com.tordalia.simpleconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.dorsavik.s680.R;

import fenzhi.nativecaller.NativeCaller;

import java.net.InetAddress;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** Simple config: the camera of the stand-in that waits for a network joins it and is reported back. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkActivityTest {

    @BeforeClass
    public static void provisioning() {
        // Stays set for every test in the class; noProvisioning clears it afterwards.
        System.setProperty("standin.provisioning", "true");
    }

    @AfterClass
    public static void noProvisioning() {
        System.clearProperty("standin.provisioning");
    }

    @After
    public void freeCameras() {
        // Frees native state after each test.
        NativeCaller.Free();
    }

    @Test
    public void sendsTheNetworkAndReturnsTheCameraThatJoinedIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every field of the connection info is filled before it is handed to the shadow
        // WifiManager, so the screen finds a complete connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        try (ActivityController<SmartLinkActivity> c = Robolectric.buildActivity(SmartLinkActivity.class).setup()) {
            SmartLinkActivity screen = c.get();
            // The SSID box is filled from the connection info, not typed.
            assertEquals("HomeNet", ((EditText) screen.findViewById(R.id.wifi_ssid_et)).getText().toString());
            ((EditText) screen.findViewById(R.id.wifi_pwd_et)).setText("homenet123");
            screen.findViewById(R.id.start_config).performClick();

            // Tries at most 150 rounds of 100 ms, about 15 seconds. Each round idles the main
            // looper so that work posted to it runs and the screen can finish.
            for (int i = 0; i < 150 && !screen.isFinishing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(screen.isFinishing());
            ShadowActivity shadow = shadowOf(screen);
            // The result code and the cameraid extra are what the starting screen receives about
            // the camera that joined.
            assertEquals(201, shadow.getResultCode());
            assertEquals("S680-000007-NEWAP", shadow.getResultIntent().getStringExtra("cameraid"));
        }
    }
}
