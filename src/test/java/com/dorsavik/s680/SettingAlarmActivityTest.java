/*
 * Exercises the alarm settings screen and its child screens: motion detection with an area, a
 * schedule and trigger actions, one-click arming and disarming, recording a custom alarm sound and
 * restoring the factory one. Each test opens the hub, then the alarm row, and waits for the
 * loading dialog to close before touching anything. Child screens are opened with openChild and
 * hand their results back through returnResult. Outcomes are checked by reading the JSON the
 * camera returns through ask, and bell gives the alarm sound file's info.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.touch;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import object.p2pipcam.adapter.RingListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingAlarmActivityTest extends SettingsTestBase {

    /**
     * The spinner is taken as the latest dialog right after the row opens and held in a local,
     * since a later dialog would replace it as latest.
     */
    private SettingAlarmActivity openAlarm() {
        openHub();
        SettingAlarmActivity a = openRow(hub.getString(R.string.setting_alarm), SettingAlarmActivity.class);
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("the alarm settings", () -> !spinner.isShowing());
        return a;
    }

    /** What the camera says of its alarm sound file (empty while there is none). */
    private static JSONObject bell() {
        // Returns the reply's FileInfo object, or an empty one, so callers can use optString and
        // optInt without a null check; Src then reads as "" and Size as 0.
        JSONObject info = ask(1082, "{\"FileCmd\":{\"Cmd\":\"Info\",\"Dest\":\"/rom/config/alarmbell.amr\"}}").optJSONObject("FileInfo");
        return info != null ? info : new JSONObject();
    }

    private static void waitForBell(String src) {
        // Polls the camera until the bell file's Src equals src.
        waitFor("bell " + src, () -> src.equals(bell().optString("Src")));
    }

    /** Armed with a sensitivity, an empty area, a Monday schedule, and its actions and sound. */
    @Test
    public void savesMotionDetectionWithAreaScheduleAndActions() throws Exception {
        SettingAlarmActivity a = openAlarm();
        // The loaded value 5 has to show before anything is changed, so the change below comes
        // after the camera's settings arrive.
        waitFor("sensitivity 5", () -> text(a, R.id.alerm_tv_sensitivity).equals("5"));
        // Motion detection on; the dropdown then opens a popup whose sensitive_8 entry picks 8.
        a.findViewById(R.id.alarm_cbx_move_btn).performClick();
        a.findViewById(R.id.alerm_img_sensitive_drop).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sensitive_8).performClick();

        a.findViewById(R.id.alarm_area_selection_btn).performClick();
        AlarmAreaSelectionActivity area = openChild(a, AlarmAreaSelectionActivity.class);
        // Clear, then ok, which leaves an empty area; later every BitMask entry reads 0.
        area.findViewById(R.id.clear_btn).performClick();
        area.findViewById(R.id.ok_btn).performClick();
        returnResult(area);

        a.findViewById(R.id.alarm_time_setting_lay).performClick();
        SettingTimerActivity timer = openChild(a, SettingTimerActivity.class);
        // The every-day button, then Monday: the saved Week then has entry 0 off and entry 1 on.
        timer.findViewById(R.id.every_day_btn).performClick();
        timer.findViewById(R.id.monday_btn).performClick();
        timer.findViewById(R.id.ok).performClick();
        returnResult(timer);

        a.findViewById(R.id.trigger_op_lay).performClick();
        SettingAlarmTriggerOpActivity op = openChild(a, SettingAlarmTriggerOpActivity.class);
        ListView rings = op.findViewById(R.id.ring_lv);
        waitFor("the rings", () -> rings.getAdapter().getCount() == 3);
        // This click leaves SnapCfg disabled in the saved config, and the audio switch's click
        // leaves AlarmAudio enabled.
        op.findViewById(R.id.alarm_snapshot_btn).performClick();
        op.findViewById(R.id.alarm_audio_enable_cbx_btn).performClick();
        // The rings' order isn't fixed: dog.amr is taken from position 1, or else from position 2.
        int dog = ((RingListAdapter) rings.getAdapter()).getRingName(1).equals("dog.amr") ? 1 : 2;
        rings.performItemClick(null, dog, dog);
        // Picking a ring relinks the bell on the camera at once, before any ok is pressed.
        waitForBell("/rom/custom/rings/dog.amr");
        op.findViewById(R.id.alarm_rec_vid_push_setting_lay).performClick();
        SettingAlarmUploadSetting upload = openChild(op, SettingAlarmUploadSetting.class);
        // FTP push on, which is read back later as UploadCfg's FTP set to true.
        upload.findViewById(R.id.alarm_ftp_push_btn).performClick();
        upload.findViewById(R.id.ok).performClick();
        returnResult(upload);
        op.findViewById(R.id.ok).performClick();
        returnResult(op);

        // The save asks about the SD card's recording, and the dialog's cancel is pressed in
        // reply.
        a.findViewById(R.id.alarm_ok).performClick();
        // "record on alarms only": the SD card's own recording goes off
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // optBoolean reads a missing Enable as false, so the wait keeps polling until both values
        // hold.
        waitFor("armed, recording on alarms only", () -> !ask(1072, "{}").optBoolean("Enable")
                && ask(1068, "{\"Type\":\"md\"}").optJSONObject("Alarm").optBoolean("Enable"));
        JSONObject alarm = ask(1068, "{\"Type\":\"md\"}").getJSONObject("Alarm");
        assertEquals(8, alarm.getJSONObject("md").getInt("Sensitive"));
        JSONArray mask = alarm.getJSONObject("md").getJSONObject("Area").getJSONArray("BitMask");
        // After the clear, every entry of the mask is 0.
        for (int i = 0; i < mask.length(); i++) {
            assertEquals(0, mask.getInt(i));
        }
        assertFalse(alarm.getJSONArray("Week").getJSONObject(0).getBoolean("Enable"));
        assertTrue(alarm.getJSONArray("Week").getJSONObject(1).getBoolean("Enable"));
        JSONObject ops = alarm.getJSONObject("Operation");
        assertFalse(ops.getJSONObject("SnapCfg").getBoolean("Enable"));
        assertTrue(ops.getJSONObject("RecCfg").getJSONObject("UploadCfg").getBoolean("FTP"));
        assertTrue(ops.getJSONObject("AlarmAudio").getBoolean("Enable"));

        // The screen is reopened so that the 8 shown comes back from the camera, not from the
        // screen as it was left.
        a.finish();
        SettingAlarmActivity again = openAlarm();
        waitFor("sensitivity 8", () -> text(again, R.id.alerm_tv_sensitivity).equals("8"));
    }

    @Test
    public void armsAndDisarmsWithOneClick() throws Exception {
        SettingAlarmActivity a = openAlarm();
        a.findViewById(R.id.alarm_one_click_btn).performClick();
        // The one-click confirm dialog's ok arms the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor("armed", () -> ask(1068, "{\"Type\":\"md\"}").optJSONObject("Alarm").optBoolean("Enable"));
        JSONObject md = ask(1068, "{\"Type\":\"md\"}").getJSONObject("Alarm").getJSONObject("md");
        // One-click arming sets sensitivity 1 and a full area; entry 5 of the mask is sampled, and
        // -1 has all its bits set.
        assertEquals(1, md.getInt("Sensitive"));
        assertEquals(-1, md.getJSONObject("Area").getJSONArray("BitMask").getInt(5));

        a.findViewById(R.id.alarm_one_click_disable_btn).performClick();
        // Disarming with cancel in its dialog turns off both the motion alarm and the recording.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitFor("disarmed, no recording", () -> !ask(1068, "{\"Type\":\"md\"}").optJSONObject("Alarm").optBoolean("Enable")
                && !ask(1072, "{}").optBoolean("Enable"));
    }

    /** Held to record (the microphone's clip stands ready where the recorder writes it), released to upload. */
    @Test
    public void recordsItsOwnAlarmSound() throws Exception {
        // The permission is granted so the press can start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingAlarmActivity a = openAlarm();
        a.findViewById(R.id.trigger_op_lay).performClick();
        SettingAlarmTriggerOpActivity op = openChild(a, SettingAlarmTriggerOpActivity.class);
        waitFor("the rings", () -> ((ListView) op.findViewById(R.id.ring_lv)).getAdapter().getCount() == 3);
        File clip = new File(op.getCacheDir().getAbsolutePath() + "com.dorsavik.s680/record_alarm_audio.amr");
        clip.getParentFile().mkdirs();
        // These bytes, written before the press, are what has to reach the camera; the check at
        // the end compares sizes.
        Files.write(clip.toPath(), "#!AMR\nmy own bell".getBytes(StandardCharsets.UTF_8));
        View press = op.findViewById(R.id.press_to_record_alarm_audio_btn);
        touch(press, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(1100); // shorter clips are thrown away
        touch(press, MotionEvent.ACTION_UP, 1, 1);
        // The bell file's Size on the camera has to equal the clip's length in bytes.
        waitFor("the clip on the camera", () -> bell().optInt("Size") == clip.length());
    }

    @Test
    public void restoresTheFactoryAlarmSound() throws Exception {
        // The bell is first linked to siren.amr, so the restore has to move it to bell.amr rather
        // than leave it unchanged.
        ask(1082, "{\"FileCmd\":{\"Cmd\":\"Link\",\"Flag\":\"Force\",\"Dest\":\"/rom/config/alarmbell.amr\",\"Src\":\"/rom/custom/rings/siren.amr\"}}");
        SettingAlarmActivity a = openAlarm();
        a.findViewById(R.id.trigger_op_lay).performClick();
        SettingAlarmTriggerOpActivity op = openChild(a, SettingAlarmTriggerOpActivity.class);
        waitFor("the rings", () -> ((ListView) op.findViewById(R.id.ring_lv)).getAdapter().getCount() == 3);
        // Restore works at once from the trigger screen, without an ok, and the wait checks the
        // camera's bell link.
        op.findViewById(R.id.restore_alarm_audio_btn).performClick();
        waitForBell("/rom/custom/rings/bell.amr");
    }
}
