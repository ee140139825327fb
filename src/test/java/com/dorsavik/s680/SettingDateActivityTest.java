/*
 * Checks the camera's time screen from start to finish. It opens SettingActivity for the
 * front-door camera, clicks the row labelled with the time string and keeps the intent that row
 * starts. It then reads the NTP flag, server and zone the camera reports, turns NTP off, sets a
 * server, a zone and a picked date, and saves. Finally it builds the date screen again from the
 * same intent to see each value come back from the camera. Every read first waits on the server
 * field, so the asserts run only after the camera's answer has filled the screen.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingDateActivityTest {

    @Test
    public void theDateRowReadsTheCameraClockAndAChangeIsStoredThere() throws Exception {
        ScreenTests.connectFrontDoor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        intent.putExtra("cameraid", FRONT_DOOR);
        Intent open;
        try (ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup()) {
            ListView list = (ListView) settings.get().findViewById(R.id.settinglist);
            int row = 0;
            // Rows are matched by the name they show, not by their position, so reordering
            // SettingActivity's list does not break the test.
            while (!settings.get().getString(R.string.setting_time).equals(((SettingActivity.DeviceAttrBean) list.getAdapter().getItem(row)).name)) {
                row++;
            }
            list.performItemClick(null, row, row);
            // The started intent is kept past the try block so both date screens get exactly the
            // extras SettingActivity put in it; try-with-resources closes the hub itself.
            open = ScreenTests.started(settings.get(), SettingDateActivity.class);
        }

        final ActivityController<SettingDateActivity> date = Robolectric.buildActivity(SettingDateActivity.class, open).setup();
        // The NTP box and the zone are checked only after this wait, because before the camera
        // answers they still hold the screen's defaults.
        waitForNtpServer(date, "pool.ntp.org");
        assertTrue(((CheckBox) date.get().findViewById(R.id.ntp_cb)).isChecked());
        assertEquals("GMT+00:00", zone(date));

        ((CheckBox) date.get().findViewById(R.id.ntp_cb)).setChecked(false);
        ((EditText) date.get().findViewById(R.id.ntp_server_et)).setText("time.example");
        Spinner zones = (Spinner) date.get().findViewById(R.id.timezone_sp);
        // There is no break, so if several entries matched, the last one would be selected; if
        // none matches, the selection stays as it was and the zone assert on the reopened screen
        // fails.
        for (int i = 0; i < zones.getCount(); i++) {
            if ("GMT+08:00".equals(zones.getItemAtPosition(i))) {
                zones.setSelection(i);
            }
        }
        date.get().findViewById(R.id.date_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, as in DatePicker, so month 0 is shown later as "/1/"
        // in date_tv.
        picker.updateDate(2023, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, so date_tv holds the picked
        // date before ok reads it.
        shadowOf(Looper.getMainLooper()).idle();
        date.get().findViewById(R.id.ok_btn).performClick();
        // The screen finishing is the only sign that the camera accepted the save; closing before
        // that could drop the request.
        ScreenTests.waitFor("the camera to store it", () -> date.get().isFinishing());
        date.close();

        // The same started intent is reused, so the reopened screen asks the camera again rather
        // than keeping any state from the first controller.
        ActivityController<SettingDateActivity> again = Robolectric.buildActivity(SettingDateActivity.class, open).setup();
        waitForNtpServer(again, "time.example");
        assertFalse(((CheckBox) again.get().findViewById(R.id.ntp_cb)).isChecked());
        assertEquals("GMT+08:00", zone(again));
        String shown = ((TextView) again.get().findViewById(R.id.date_tv)).getText().toString();
        // Only the start is compared because date_tv may also carry a time; passing shown as the
        // message puts the actual text in any failure.
        assertTrue(shown, shown.startsWith("2023/1/2"));
        again.close();
    }

    /**
     * Returns the zone label currently selected in the spinner, as the camera's answer set it.
     */
    private static String zone(ActivityController<SettingDateActivity> c) {
        return (String) ((Spinner) c.get().findViewById(R.id.timezone_sp)).getSelectedItem();
    }

    /**
     * Polls until the server field equals server; the same wait serves both as "screen loaded" and
     * as the check that a saved server came back.
     */
    private static void waitForNtpServer(final ActivityController<SettingDateActivity> c, final String server) throws Exception {
        ScreenTests.waitFor("the camera's time settings", () -> server.equals(((EditText) c.get().findViewById(R.id.ntp_server_et)).getText().toString()));
    }
}
