/*
 * Walks the camera's on-screen label screen through one chain of edits, where each stage saves,
 * then reopens with the label count the previous save should leave. The chain edits label 2's text
 * and then adds a seventh-type custom label. It then hides all labels, deletes the custom one and
 * restores the camera's defaults. After each save, ask(1505, {"Vich":0}) or the reopened list
 * shows the camera's state. Because every stage depends on the one before, a failure early leaves
 * the later counts wrong too.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingOSDActivityTest extends SettingsTestBase {

    private SettingOSDActivity openOsd(int rows) {
        openHub();
        SettingOSDActivity o = openRow(hub.getString(R.string.setting_osd), SettingOSDActivity.class);
        // The row count is the readiness signal: a list that has not yet reached rows entries
        // still holds the state from before the last save.
        waitFor(rows + " labels", () -> ((ListView) o.findViewById(R.id.osd_listview)).getAdapter().getCount() == rows);
        return o;
    }

    private static String row(SettingOSDActivity o, int i) {
        ListView list = o.findViewById(R.id.osd_listview);
        // A new view is built for row i from the adapter, so the name shown is read even if the
        // row is off screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.settingName)).getText().toString();
    }

    private void saved(SettingOSDActivity o) {
        // A save counts as done only when the screen finishes and the success toast has been
        // shown.
        waitFor("saved", o::isFinishing);
        assertEquals(o.getString(R.string.setting_osd_success), ShadowToast.getTextOfLatestToast());
    }

    /** A label edited, a custom text added, labels hidden, the text deleted, then the camera's own labels back. */
    @Test
    public void editsAddsAndRestoresTheLabels() throws Exception {
        SettingOSDActivity o = openOsd(3);
        ((ListView) o.findViewById(R.id.osd_listview)).performItemClick(null, 2, 2);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.osd_content_et)).setText("Porch");
        ((EditText) d.findViewById(R.id.x_et)).setText("100");
        d.findViewById(R.id.ok_btn).performClick();
        saved(o);
        assertEquals("Porch", ask(1505, "{\"Vich\":0}").getJSONArray("OsdCfg").getJSONObject(2).getString("Str"));

        o = openOsd(3);
        // The row shows the label's type name with its text in brackets, so the edit above reads
        // back as "Device name(Porch)".
        assertEquals("Device name(Porch)", row(o, 2));
        o.findViewById(R.id.add_osd_btn).performClick();
        d = ShadowDialog.getLatestDialog();
        // Entry 7 of the type drop-down is kept by the camera as Type 7 on the new fourth label.
        pick(d.findViewById(R.id.setting_osd_type_cbb), 7);
        ((EditText) d.findViewById(R.id.osd_content_et)).setText("Hello");
        d.findViewById(R.id.ok_btn).performClick();
        saved(o);
        JSONArray labels = ask(1505, "{\"Vich\":0}").getJSONArray("OsdCfg");
        assertEquals(4, labels.length());
        assertEquals(7, labels.getJSONObject(3).getInt("Type"));
        assertEquals("Hello", labels.getJSONObject(3).getString("Str"));

        o = openOsd(4);
        // Unchecking the show box and saving with btn_ok turns all labels off, kept as Enable
        // false.
        o.findViewById(R.id.show_osd_cb).performClick();
        o.findViewById(R.id.btn_ok).performClick();
        saved(o);
        assertFalse(ask(1505, "{\"Vich\":0}").getBoolean("Enable"));

        o = openOsd(4);
        assertFalse(((CheckBox) o.findViewById(R.id.show_osd_cb)).isChecked());
        ((ListView) o.findViewById(R.id.osd_listview)).performItemClick(null, 3, 3);
        // Deleting the fourth label, the custom one, saves at once and leaves three labels for the
        // next open.
        ShadowDialog.getLatestDialog().findViewById(R.id.del_osd_btn).performClick();
        saved(o);
        o = openOsd(3);
        // The default button makes the camera restore its own labels, so row 2 reads "Device
        // name(Camera)" again.
        o.findViewById(R.id.setting_osd_default).performClick();
        saved(o);
        o = openOsd(3);
        assertEquals("Device name(Camera)", row(o, 2));
    }
}
