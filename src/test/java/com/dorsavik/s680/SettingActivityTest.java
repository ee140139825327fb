/*
 * Checks the camera settings hub: rows filled from the camera's device info, the date row shown in
 * the phone's zone, each check of the password dialog, reboot and factory reset taking the camera
 * offline and back, deleting an offline camera, and the 4G top-up row. Tests use hub, openHub,
 * clickRow, ask and DID from the base class. rowInfo reads a row's info straight from the list
 * adapter's items. Waits go through ScreenTests.waitFor, which runs the main looper until the
 * condition holds or fails after ten seconds.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends SettingsTestBase {

    /**
     * Scans the adapter's DeviceAttrBean items for one whose name equals title and returns its
     * info. It returns null when no row has that name.
     */
    private String rowInfo(String title) {
        ListView list = hub.findViewById(R.id.settinglist);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            SettingActivity.DeviceAttrBean b = (SettingActivity.DeviceAttrBean) list.getAdapter().getItem(p);
            if (title.equals(b.name)) {
                return b.info;
            }
        }
        return null;
    }

    @Test
    public void rowsShowTheCamerasDeviceInfo() {
        openHub();
        // The rows fill in as the camera answers, so the wifi row is polled. The version row and
        // the model are read only once it is there.
        waitFor("device info", () -> "802.11b/g/n".equals(rowInfo(hub.getString(R.string.setting_wifi))));
        assertEquals("V2.0.5.20240801", rowInfo(hub.getString(R.string.setting_version)));
        assertEquals("S680-PT", BridgeService.mSelf.getCamera(DID).mDevModel);
    }

    /** The camera's clock and zone as the date screen sets them, shown in the phone's own zone. */
    @Test
    public void dateRowShowsTheClockSetOnTheCamera() {
        // The default zone is swapped for Shanghai's and put back in finally, so later tests in
        // the same JVM keep the phone's zone.
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 10:20 in Shanghai is 03:20 in London (summer time), the device clock's zone
            ask(1404, "{\"Time.Conf\":{\"Date\":{\"Year\":2030,\"Mon\":7,\"Day\":2},\"Time\":{\"Hour\":3,\"Min\":20,\"Sec\":0},"
                    + "\"NtpEnable\":false,\"NtpServ\":\"\",\"TimeZone\":40}}");
            // The hub is opened only after the camera's clock has been set, so the time row reads
            // the new time.
            openHub();
            // Only the date, hour and minute are matched; the seconds after 10:20 are left open.
            waitFor("the camera's clock", () -> rowInfo(hub.getString(R.string.setting_time)).startsWith("2030/7/2  10:20:"));
            assertTrue(rowInfo(hub.getString(R.string.setting_time)).endsWith("GMT+08:00"));
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    /** Each check of the dialog in turn, then a change the camera and the app both keep. */
    @Test
    public void changesTheCameraPasswordAfterItsChecks() {
        openHub();
        // Each try gives the old password, the new one, its confirmation and the toast expected.
        // The tries run through a wrong old password, a four-character and a seven-character new
        // one, an empty confirmation and a mismatch, and end with the accepted change to abc123.
        String[][] tries = {
                {"wrong", "abc123", "abc123", hub.getString(R.string.p2p_status_wrongpwd)},
                {"admin123", "ab12", "ab12", hub.getString(R.string.new_pwd_notice)},
                {"admin123", "abcdefg", "abcdefg", hub.getString(R.string.new_pwd_notice)},
                {"admin123", "abc123", "", hub.getString(R.string.new_pwd_confirm_hint)},
                {"admin123", "abc123", "abc124", hub.getString(R.string.two_pwd_is_no_the_same)},
                {"admin123", "abc123", "abc123", hub.getString(R.string.user_set_success)}};
        // Each try reopens the dialog from the row, because the previous try dismissed it.
        for (String[] t : tries) {
            clickRow(hub.getString(R.string.user_chg_passwd));
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.old_pwd_et)).setText(t[0]);
            ((EditText) d.findViewById(R.id.new_pwd_et)).setText(t[1]);
            ((EditText) d.findViewById(R.id.new_pwd_confirm_et)).setText(t[2]);
            // Clearing toasts first stops an earlier try's toast from meeting the wait, notably
            // for the two tries that expect the same notice.
            ShadowToast.reset();
            d.findViewById(R.id.ok).performClick();
            waitFor("toast " + t[3], () -> t[3].equals(ShadowToast.getTextOfLatestToast()));
            d.dismiss();
        }
        // Both the stored local list and the live camera have to carry abc123, with status back at
        // 2, the value the waits here treat as online.
        waitFor("the app keeps the new password", () -> "abc123".equals(BridgeService.mSelf.getLocalCameraList().get(0).pwd)
                && BridgeService.mSelf.getCamera(DID).getStatus() == 2);
        assertEquals("abc123", BridgeService.mSelf.getCamera(DID).getPwd());
    }

    @Test
    public void rebootTakesTheCameraOfflineAndBack() {
        openHub();
        clickRow(hub.getString(R.string.reboot));
        // Confirms the reboot in its alert dialog; one idle is enough for the rebooting toast to
        // show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(hub.getString(R.string.rebooting_now), ShadowToast.getTextOfLatestToast());
        // The status first has to leave 2 and then return to it, so a camera that never went
        // offline fails the first wait.
        waitFor("camera offline", () -> BridgeService.mSelf.getCamera(DID).getStatus() != 2);
        waitFor("camera online again", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2);
    }

    @Test
    public void factoryResetBringsBackTheFactorySettings() {
        // The volume is set to 20 first, so reading 80 after the reset shows the value was put
        // back rather than left unchanged.
        ask(1058, "{\"AudioInCfg\":{\"Vol\":20}}");
        openHub();
        clickRow(hub.getString(R.string.restore_copy_factory_settings));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("camera offline", () -> BridgeService.mSelf.getCamera(DID).getStatus() != 2);
        waitFor("camera online again", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2);
        // ask's JSONException is checked, and the test declares none, so it is rethrown as an
        // AssertionError.
        try {
            assertEquals(80, ask(1060, "null").getJSONObject("AudioInCfg").getInt("Vol"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** An offline camera's settings still open (no rows but the header's), and delete it. */
    @Test
    public void deletesAnOfflineCamera() {
        String backyard = "S680-000003-KLMNP";
        // A second camera is added without waiting for it, and its settings screen opens with an
        // empty row list.
        BridgeService.mSelf.addCamera("Backyard", backyard, "admin", "admin123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        i.putExtra("cameraid", backyard);
        hub = open(SettingActivity.class, i);
        assertEquals(0, ((ListView) hub.findViewById(R.id.settinglist)).getAdapter().getCount());
        hub.findViewById(R.id.del_dev_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishing marks the delete as done. After that the camera is gone and one
        // camera is left in the local list.
        waitFor("deleted", hub::isFinishing);
        assertEquals(hub.getString(R.string.delete_camera_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, BridgeService.mSelf.getCamera(backyard));
        assertEquals(1, BridgeService.mSelf.getLocalCameraList().size());
    }

    /** With the account's camera, sold with a 4G card: the row opens that card's top-up page. */
    @Test
    public void chargeRowOpensTheTopUpPageOfTheCamerasCard() {
        standin.StandIns.start();
        // DID is deleted locally before the account login, so the refresh has to bring it back
        // before it can come online.
        BridgeService.mSelf.deleteCamera(DID);
        assertEquals(200, BridgeService.mSelf.loginServer("demo@example.com", "demo1234"));
        // logout sits in finally, so a failed assertion still leaves the account logged out for
        // later tests.
        try {
            BridgeService.mSelf.refreshAllCamera();
            waitFor("camera online", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2);
            openHub();
            clickRow(hub.getString(R.string.setting_4g_charge));
            // The top-up row starts its screen at once, so the next started activity is read
            // without waiting.
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
            // Type 3, with the card's iccid as its own extra and a url that ends in iccid=.
            assertEquals(3, next.getIntExtra("type", 0));
            assertEquals("89860000000000000001", next.getStringExtra("iccid"));
            assertEquals("http://jss.camvendor.example/flow/charge?iccid=", next.getStringExtra("url"));
        } finally {
            BridgeService.mSelf.logout();
        }
    }
}
