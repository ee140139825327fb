/*
 * Tests the camera's memory-card screen, reached through SettingsTestBase's hub row lookup by the
 * card row's label. openSDCard waits until the total size shows the camera's card before anything
 * is checked. The first test changes overwrite, recording length, mode and a schedule picked in
 * SettingTimerActivity, saves, checks what ask(1072) returns and reopens the screen. The second
 * test formats through the confirm dialog and waits for the free space to equal the total.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingSDCardActivityTest extends SettingsTestBase {

    private SettingSDCardActivity openSDCard() {
        openHub();
        SettingSDCardActivity sd = openRow(hub.getString(R.string.setting_sdcard), SettingSDCardActivity.class);
        // A total of 30436MB means the camera's card answer has reached the screen; before that
        // the fields show defaults.
        waitFor("the card", () -> text(sd, R.id.tv_sd_total).equals("30436MB"));
        return sd;
    }

    /** Card state shown; overwrite, length, mode and a Monday-only schedule saved and shown again. */
    @Test
    public void savesTheRecordingSettingsAndSchedule() throws Exception {
        SettingSDCardActivity sd = openSDCard();
        assertEquals(sd.getString(R.string.sdcard_inserted), text(sd, R.id.sdcard_status_tv));
        assertEquals(sd.getString(R.string.str_every_day), text(sd, R.id.rec_time_tv));
        ListView schedule = sd.findViewById(R.id.record_time_listview);
        TextView monday = schedule.getAdapter().getView(0, null, schedule).findViewById(R.id.recorder_schedule_time_tv);
        // The first schedule row starts as the whole day, matching the every-day label above.
        assertTrue(monday.getText().toString(), monday.getText().toString().startsWith("00:00:00-23:59:59"));
        // Clicking the overwrite box clears it, kept by the camera as AutoDel false.
        sd.findViewById(R.id.cbx_coverage).performClick();
        // Entry 2 of the length drop-down is kept as RecMins 2, and the reopened screen shows it
        // as "10 min".
        pick(sd.findViewById(R.id.record_duration_cb), 2);
        // Entry 1 of the mode drop-down is kept as Mode 1 and shown again as the manual mode
        // label.
        pick(sd.findViewById(R.id.record_mode_cb), 1);

        sd.findViewById(R.id.record_time_lay).performClick();
        // The schedule screen is built from what the row click started, and its result goes back
        // through returnResult.
        SettingTimerActivity timer = openChild(sd, SettingTimerActivity.class);
        // Every day is toggled first, then Monday, so the camera keeps RecTime entry 0 off and
        // entry 1 on, and the label reads Monday only.
        timer.findViewById(R.id.every_day_btn).performClick();
        timer.findViewById(R.id.monday_btn).performClick();
        timer.findViewById(R.id.ok).performClick();
        returnResult(timer);
        assertEquals(sd.getString(R.string.str_mon), text(sd, R.id.rec_time_tv));

        sd.findViewById(R.id.ok).performClick();
        waitFor("saved", sd::isFinishing);
        assertEquals(sd.getString(R.string.setting_ok), ShadowToast.getTextOfLatestToast());
        JSONObject cfg = ask(1072, "{}");
        assertFalse(cfg.getBoolean("AutoDel"));
        assertEquals(2, cfg.getInt("RecMins"));
        assertEquals(1, cfg.getInt("Mode"));
        assertFalse(cfg.getJSONArray("RecTime").getJSONObject(0).getBoolean("Enable"));
        assertTrue(cfg.getJSONArray("RecTime").getJSONObject(1).getBoolean("Enable"));

        SettingSDCardActivity again = openSDCard();
        assertEquals("10 min", text(again, R.id.record_duration_cb));
        assertEquals(again.getString(R.string.record_mode_manual), text(again, R.id.record_mode_cb));
        assertEquals(again.getString(R.string.str_mon), text(again, R.id.rec_time_tv));
    }

    @Test
    public void formatEmptiesTheCard() {
        SettingSDCardActivity sd = openSDCard();
        // A card that is not empty shows less free space than its total; format must bring them
        // level.
        assertFalse(text(sd, R.id.tv_sd_remain).equals("30436MB"));
        sd.findViewById(R.id.btn_format).performClick();
        // Formatting runs only after the confirm dialog's positive button, so the click on
        // btn_format alone changes nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("formatted", () -> sd.getString(R.string.sdcard_format_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // Free space is polled after the success toast, because the screen gets the camera's new
        // card state later.
        waitFor("an empty card", () -> text(sd, R.id.tv_sd_remain).equals("30436MB"));
    }
}
