package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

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

    private SettingAlarmActivity openAlarm() {
        openHub();
        SettingAlarmActivity a = openRow(hub.getString(R.string.setting_alarm), SettingAlarmActivity.class);
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("the alarm settings", () -> !spinner.isShowing());
        return a;
    }

    private static void waitForBell(String src) {
        waitFor("bell " + src, () -> src.equals(ask(1082, "{\"FileCmd\":{\"Cmd\":\"Info\",\"Dest\":\"/rom/config/alarmbell.amr\"}}")
                .optJSONObject("FileInfo").optString("Src")));
    }

    /** Armed with a sensitivity, an empty area, a Monday schedule, and its actions and sound. */
    @Test
    public void savesMotionDetectionWithAreaScheduleAndActions() throws Exception {
        SettingAlarmActivity a = openAlarm();
        waitFor("sensitivity 5", () -> text(a, R.id.alerm_tv_sensitivity).equals("5"));
        a.findViewById(R.id.alarm_cbx_move_btn).performClick();
        a.findViewById(R.id.alerm_img_sensitive_drop).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sensitive_8).performClick();

        a.findViewById(R.id.alarm_area_selection_btn).performClick();
        AlarmAreaSelectionActivity area = openChild(a, AlarmAreaSelectionActivity.class);
        area.findViewById(R.id.clear_btn).performClick();
        area.findViewById(R.id.ok_btn).performClick();
        returnResult(area);

        a.findViewById(R.id.alarm_time_setting_lay).performClick();
        SettingTimerActivity timer = openChild(a, SettingTimerActivity.class);
        timer.findViewById(R.id.every_day_btn).performClick();
        timer.findViewById(R.id.monday_btn).performClick();
        timer.findViewById(R.id.ok).performClick();
        returnResult(timer);

        a.findViewById(R.id.trigger_op_lay).performClick();
        SettingAlarmTriggerOpActivity op = openChild(a, SettingAlarmTriggerOpActivity.class);
        ListView rings = op.findViewById(R.id.ring_lv);
        waitFor("the rings", () -> rings.getAdapter().getCount() == 3);
        op.findViewById(R.id.alarm_snapshot_btn).performClick();
        op.findViewById(R.id.alarm_audio_enable_cbx_btn).performClick();
        int dog = ((RingListAdapter) rings.getAdapter()).getRingName(1).equals("dog.amr") ? 1 : 2;
        rings.performItemClick(null, dog, dog);
        waitForBell("/rom/custom/rings/dog.amr");
        op.findViewById(R.id.alarm_rec_vid_push_setting_lay).performClick();
        SettingAlarmUploadSetting upload = openChild(op, SettingAlarmUploadSetting.class);
        upload.findViewById(R.id.alarm_ftp_push_btn).performClick();
        upload.findViewById(R.id.ok).performClick();
        returnResult(upload);
        op.findViewById(R.id.ok).performClick();
        returnResult(op);

        a.findViewById(R.id.alarm_ok).performClick();
        // "record on alarms only": the SD card's own recording goes off
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitFor("armed, recording on alarms only", () -> !ask(1072, "{}").optBoolean("Enable")
                && ask(1068, "{\"Type\":\"md\"}").optJSONObject("Alarm").optBoolean("Enable"));
        JSONObject alarm = ask(1068, "{\"Type\":\"md\"}").getJSONObject("Alarm");
        assertEquals(8, alarm.getJSONObject("md").getInt("Sensitive"));
        JSONArray mask = alarm.getJSONObject("md").getJSONObject("Area").getJSONArray("BitMask");
        for (int i = 0; i < mask.length(); i++) {
            assertEquals(0, mask.getInt(i));
        }
        assertFalse(alarm.getJSONArray("Week").getJSONObject(0).getBoolean("Enable"));
        assertTrue(alarm.getJSONArray("Week").getJSONObject(1).getBoolean("Enable"));
        JSONObject ops = alarm.getJSONObject("Operation");
        assertFalse(ops.getJSONObject("SnapCfg").getBoolean("Enable"));
        assertTrue(ops.getJSONObject("RecCfg").getJSONObject("UploadCfg").getBoolean("FTP"));
        assertTrue(ops.getJSONObject("AlarmAudio").getBoolean("Enable"));

        a.finish();
        SettingAlarmActivity again = openAlarm();
        waitFor("sensitivity 8", () -> text(again, R.id.alerm_tv_sensitivity).equals("8"));
    }

    @Test
    public void restoresTheFactoryAlarmSound() throws Exception {
        ask(1082, "{\"FileCmd\":{\"Cmd\":\"Link\",\"Flag\":\"Force\",\"Dest\":\"/rom/config/alarmbell.amr\",\"Src\":\"/rom/custom/rings/siren.amr\"}}");
        SettingAlarmActivity a = openAlarm();
        a.findViewById(R.id.trigger_op_lay).performClick();
        SettingAlarmTriggerOpActivity op = openChild(a, SettingAlarmTriggerOpActivity.class);
        waitFor("the rings", () -> ((ListView) op.findViewById(R.id.ring_lv)).getAdapter().getCount() == 3);
        op.findViewById(R.id.restore_alarm_audio_btn).performClick();
        waitForBell("/rom/custom/rings/bell.amr");
    }
}
