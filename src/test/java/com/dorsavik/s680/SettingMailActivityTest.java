/*
 * Saves a mail account and an FTP account through their screens and checks that a fresh open reads
 * each one back from the camera. Both tests follow the same order. Open the screen with the camera
 * id and name extras, fill edit texts from paired id and value arrays, and press ok. Then wait for
 * the screen to finish and close it. Open again, wait for the server field to show the stored
 * server, and compare every field.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** No row of SettingActivity shows mail or FTP: the screens start as its DEV_MAIL/DEV_FTP cases do. */
@RunWith(RobolectricTestRunner.class)
public class SettingMailActivityTest {

    @Test
    public void theMailAccountIsStoredInTheCamera() throws Exception {
        ScreenTests.connectFrontDoor();
        // ids[i] receives values[i]; fill and check both loop over ids.length, so values must be
        // at least as long as ids.
        int[] ids = {R.id.server_et, R.id.port_et, R.id.user_et, R.id.pwd_et, R.id.sender_et, R.id.receiver_et};
        String[] values = {"smtp.example", "465", "cam", "secret", "cam@example.com", "me@example.com"};
        ActivityController<SettingMailActivity> mail = open(SettingMailActivity.class);
        fill(mail, ids, values);
        ((CheckBox) mail.get().findViewById(R.id.ssl_cb)).setChecked(true);
        save(mail);

        final ActivityController<SettingMailActivity> again = open(SettingMailActivity.class);
        waitForServer(again, "smtp.example");
        check(again, ids, values);
        assertTrue(((CheckBox) again.get().findViewById(R.id.ssl_cb)).isChecked());
        again.close();
    }

    @Test
    public void theFtpAccountIsStoredInTheCamera() throws Exception {
        ScreenTests.connectFrontDoor();
        int[] ids = {R.id.server_et, R.id.port_et, R.id.user_et, R.id.pwd_et, R.id.path_et};
        String[] values = {"ftp.example", "2121", "cam", "secret", "/upload"};
        ActivityController<SettingFtpActivity> ftp = open(SettingFtpActivity.class);
        fill(ftp, ids, values);
        save(ftp);

        ActivityController<SettingFtpActivity> again = open(SettingFtpActivity.class);
        waitForServer(again, "ftp.example");
        check(again, ids, values);
        again.close();
    }

    /**
     * The screens are built directly with the extras SettingActivity's mail and FTP cases would
     * send, as the class comment says, rather than through a row click.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("cameraid", FRONT_DOOR);
        intent.putExtra("camera_name", "Front door");
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void fill(ActivityController<?> c, int[] ids, String[] values) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) c.get().findViewById(ids[i])).setText(values[i]);
        }
    }

    private static void check(ActivityController<?> c, int[] ids, String[] values) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], ((EditText) c.get().findViewById(ids[i])).getText().toString());
        }
    }

    /**
     * Closing only after the screen is finishing makes sure the save round trip has ended before a
     * second controller for the same camera is built.
     */
    private static void save(final ActivityController<?> c) throws Exception {
        c.get().findViewById(R.id.ok_btn).performClick();
        ScreenTests.waitFor("the camera to store it", () -> c.get().isFinishing());
        c.close();
    }

    /**
     * The server field is the signal that the camera's stored account has reached the screen;
     * check runs only after this wait returns.
     */
    private static void waitForServer(final ActivityController<?> c, final String server) throws Exception {
        ScreenTests.waitFor("the stored account", () -> server.equals(((EditText) c.get().findViewById(R.id.server_et)).getText().toString()));
    }
}
