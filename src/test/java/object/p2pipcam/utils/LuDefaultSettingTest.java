/*
 * Checks that the Wi-Fi password store keeps one entry per SSID. Saving under an SSID that is
 * already stored replaces its password, and leaves the other SSIDs' passwords as they were.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuDefaultSettingTest {
    @Test
    public void remembersTheWifiPasswordOfEachSsid() {
        Context ctx = RuntimeEnvironment.getApplication();
        LuDefaultSetting.setPasswordToSSID(ctx, "home", "secret1");
        LuDefaultSetting.setPasswordToSSID(ctx, "office", "secret2");
        // "home" is set a second time here, so its lookup must give "secret3", while "office"
        // still gives "secret2".
        LuDefaultSetting.setPasswordToSSID(ctx, "home", "secret3");
        assertEquals("secret3", LuDefaultSetting.getPasswordBySSID(ctx, "home"));
        assertEquals("secret2", LuDefaultSetting.getPasswordBySSID(ctx, "office"));
    }
}
