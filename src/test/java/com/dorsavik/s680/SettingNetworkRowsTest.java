/*
 * Drives the wired, Wi-Fi, access point, mobile, encoder, strategy and firmware screens of one
 * camera, each reached by clicking its row in SettingActivity and building what that click starts.
 * A test changes values and saves, then reads what the camera kept through stored, and reopens the
 * row to see the screen show it again. stored reads the camera's "settings" map by reflection
 * through camera. One SettingActivity, hub, is reused by openRow until it finishes. Every
 * controller built is added to opened, and close destroys those still alive in reverse order after
 * each test, then calls NativeCaller.Free.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.bean.WifiScanBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * The network, encoder and firmware rows of a camera's settings against the camera stand-in
 * ("Front door"): each screen opened from its row of SettingActivity as the device list opens it,
 * changed, saved, and read again when it opens anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingNetworkRowsTest {
    static final String DID = ScreenTests.FRONT_DOOR;
    // SettingActivity's row ids
    private static final int DEV_WIFI = 4, DEV_NETWORK = 5, DEV_W3G4G = 6, DEV_UPDATE_SETTING = 9;
    private static final int DEV_VIDEO_ENCODE = 27, DEV_NETWORK_STRATEGY = 28;

    private Application app;
    /**
     * Filled in creation order, so a screen always comes after the hub or screen that started it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void connectTheCamera() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenTests.connectFrontDoor();
    }

    @After
    public void close() {
        // Walking backwards destroys child screens before the activity that started them.
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity a = opened.get(i).get();
            // Screens already destroyed are skipped so their controller does not run destroy a
            // second time.
            if (!a.isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        // Free runs only after every screen is destroyed, so no screen still holds the native
        // connection when it is released.
        NativeCaller.Free();
    }

    @Test
    public void videoEncoding() throws Exception {
        SettingImgEncodeActivity enc = openRow(DEV_VIDEO_ENCODE, SettingImgEncodeActivity.class);
        TextView encoder = enc.findViewById(R.id.encoder_cb);
        // The encoder label is polled because it changes from its default only when the camera's
        // encoder answer arrives; the bitrate assert depends on that answer.
        waitFor("the encoder settings", () -> "H264".equals(encoder.getText().toString()));
        assertEquals("1024Kbit/s", text(enc, R.id.pic_quality_tv));
        // Entry 1 of the drop-down is the one the camera keeps as "H265", as the stored check
        // below shows.
        pick(encoder, 1);
        ((SeekBar) enc.findViewById(R.id.framerate_seekbar)).setProgress(15);
        enc.findViewById(R.id.save_btn).performClick();
        waitFor("the save", enc::isFinishing);

        // stored(1056) holds the camera's kept answer; its first VideoEncode entry carries the
        // encoder and frame rate the screen sent.
        JSONObject main = stored(1056).getJSONArray("VideoEncode").getJSONObject(0);
        assertEquals("H265", main.getString("Encode"));
        assertEquals(15, main.getInt("FrameRate"));
        SettingImgEncodeActivity again = openRow(DEV_VIDEO_ENCODE, SettingImgEncodeActivity.class);
        TextView encoder2 = again.findViewById(R.id.encoder_cb);
        waitFor("the saved encoder", () -> "H265".equals(encoder2.getText().toString()));
        assertEquals("15", text(again, R.id.framerate_tv));
    }

    @Test
    public void networkStrategy() throws Exception {
        SettingNetworkStrategyActivity st = openRow(DEV_NETWORK_STRATEGY, SettingNetworkStrategyActivity.class);
        waitFor("the strategy", () -> app.getString(R.string.str_wired_network).equals(text(st, R.id.first_priority_tv)));
        // Moving the first priority down swaps the two entries, so Wi-Fi becomes first and wired
        // second, as the PrioSeq and reopen checks show.
        st.findViewById(R.id.first_priority_down_lay).performClick();
        // This toggles the access point option off, which the camera keeps as NotNetworkAP false.
        st.findViewById(R.id.wifi_ap_when_no_network_btn).performClick();
        st.findViewById(R.id.save_configuration).performClick();
        waitFor("the save", st::isFinishing);
        assertEquals(app.getString(R.string.eth_setparams_ok_and_restart_device), ShadowToast.getTextOfLatestToast());

        JSONObject s = stored(1533);
        assertEquals("WiFi", s.getJSONArray("PrioSeq").getString(0));
        assertEquals(false, s.getBoolean("NotNetworkAP"));
        SettingNetworkStrategyActivity again = openRow(DEV_NETWORK_STRATEGY, SettingNetworkStrategyActivity.class);
        waitFor("the saved strategy", () -> app.getString(R.string.str_wifi_network).equals(text(again, R.id.first_priority_tv)));
        assertEquals(app.getString(R.string.str_wired_network), text(again, R.id.second_priority_tv));
    }

    @Test
    public void ethernet() throws Exception {
        SettingEthernetActivity eth = openRow(DEV_NETWORK, SettingEthernetActivity.class);
        waitFor("the wired settings", () -> "192.168.1.21".equals(text(eth, R.id.ip_addr_et)));
        // While DHCP is on, the address field is disabled; clicking dhcp_cb enables it so a static
        // address can be typed.
        assertFalse(eth.findViewById(R.id.ip_addr_et).isEnabled());
        eth.findViewById(R.id.dhcp_cb).performClick();
        ((EditText) eth.findViewById(R.id.ip_addr_et)).setText("192.168.1.50");
        eth.findViewById(R.id.save_configuration).performClick();
        // The wired screen stays open after saving, so the wait is on the success toast, and
        // finish is called by hand before the row is reopened.
        waitFor("the save", () -> app.getString(R.string.eth_setparams_ok_and_restart_device).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("192.168.1.50", stored(1042).getString("IP"));
        assertFalse(stored(1042).getBoolean("DhcpEnble"));
        eth.finish();
        SettingEthernetActivity again = openRow(DEV_NETWORK, SettingEthernetActivity.class);
        waitFor("the saved address", () -> "192.168.1.50".equals(text(again, R.id.ip_addr_et)));
        assertTrue(again.findViewById(R.id.ip_addr_et).isEnabled());
    }

    /** Scan, join a new network with its password, and go back to a saved one. */
    @Test
    public void wifiScanAndJoin() throws Exception {
        SettingWifiActivity wifi = openRow(DEV_WIFI, SettingWifiActivity.class);
        // scanned waits for each list to be filled; the camera reports two unsaved networks and
        // one saved one.
        assertEquals(Arrays.asList("Neighbour-5G", "CafeGuest"), scanned(wifi, R.id.wifi_listview));
        assertEquals(Arrays.asList("HomeNet"), scanned(wifi, R.id.wifi_saved_listview));
        ListView list = wifi.findViewById(R.id.wifi_listview);
        // Clicking the first scanned network opens the join dialog that asks for its password.
        list.performItemClick(null, 0, 0);
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.wifi_edit_pwd)).setText("neighbour5g");
        join.findViewById(R.id.wifi_connect_btn).performClick();
        // The screen finishes as soon as connect is pressed; the camera's kept settings are polled
        // afterwards because its answer comes later.
        assertTrue(wifi.isFinishing());
        waitFor("the join", () -> stored(1050).toString().contains("\"SSID\":\"Neighbour-5G\""));
        assertEquals("neighbour5g", stored(1050).getJSONObject("NetWork.Wireless").getString("Password"));

        SettingWifiActivity again = openRow(DEV_WIFI, SettingWifiActivity.class);
        assertEquals(Arrays.asList("CafeGuest"), scanned(again, R.id.wifi_listview));
        // After the join, the network is gone from the scan list and appears after HomeNet in the
        // saved list.
        assertEquals(Arrays.asList("HomeNet", "Neighbour-5G"), scanned(again, R.id.wifi_saved_listview));
        ((ListView) again.findViewById(R.id.wifi_saved_listview)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor("the way back", () -> stored(1050).toString().contains("\"SSID\":\"HomeNet\""));
        assertEquals("homenet123", stored(1050).getJSONObject("NetWork.Wireless").getString("Password"));
    }

    /** A saved network's details: a static address set through WiFiDetailActivity. */
    @Test
    public void wifiDetails() throws Exception {
        SettingWifiActivity wifi = openRow(DEV_WIFI, SettingWifiActivity.class);
        WiFiDetailActivity detail = openDetails(wifi, "HomeNet");
        assertEquals(app.getString(R.string.setting_dhcp), text(detail, R.id.dhcp_tv));
        detail.findViewById(R.id.dhcp_lay).performClick();
        ((EditText) detail.findViewById(R.id.wifi_ip_et)).setText("192.168.1.77");
        detail.findViewById(R.id.ok_btn).performClick();
        assertTrue(detail.isFinishing());
        // Robolectric does not hand results back by itself, so the detail screen's result is fed
        // into the Wi-Fi screen under the request intent that openDetails left queued.
        shadowOf(wifi).receiveResult(shadowOf(wifi).getNextStartedActivityForResult().intent,
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The static address shows in command 1052's answer first; command 1050's current Wireless
        // block must then carry it with the saved password unchanged.
        waitFor("the static address", () -> stored(1052).toString().contains("192.168.1.77"));
        JSONObject cur = stored(1050).getJSONObject("NetWork.Wireless");
        assertEquals("192.168.1.77", cur.getString("IP"));
        assertEquals("homenet123", cur.getString("Password"));

        SettingWifiActivity again = openRow(DEV_WIFI, SettingWifiActivity.class);
        WiFiDetailActivity detail2 = openDetails(again, "HomeNet");
        assertEquals(app.getString(R.string.str_static_ip), text(detail2, R.id.dhcp_tv));
        assertEquals("192.168.1.77", text(detail2, R.id.wifi_ip_et));
    }

    /** The camera's own access point, from the Wi-Fi screen. */
    @Test
    public void wifiAccessPoint() throws Exception {
        SettingWifiActivity wifi = openRow(DEV_WIFI, SettingWifiActivity.class);
        wifi.findViewById(R.id.wifi_ap_setting_layout).performClick();
        // started checks that the click began SettingWifiAPActivity and builds it from the intent
        // that was sent.
        SettingWifiAPActivity ap = started(wifi, SettingWifiAPActivity.class);
        waitFor("the access point", () -> "IPC-ABCDE".equals(text(ap, R.id.ap_ssid_et)));
        assertEquals("12345678", text(ap, R.id.pwd_et));
        ((EditText) ap.findViewById(R.id.ap_ssid_et)).setText("FrontDoorAP");
        ((EditText) ap.findViewById(R.id.pwd_et)).setText("apsecret99");
        ap.findViewById(R.id.ok_btn).performClick();
        waitFor("the save", ap::isFinishing);

        assertEquals("FrontDoorAP", stored(1026).getString("Ssid"));
        // Saving a custom SSID and password still leaves UseCustom false in the kept answer, and
        // the test pins that.
        assertFalse(stored(1026).getBoolean("UseCustom"));
        wifi.findViewById(R.id.wifi_ap_setting_layout).performClick();
        SettingWifiAPActivity again = started(wifi, SettingWifiAPActivity.class);
        waitFor("the saved access point", () -> "FrontDoorAP".equals(text(again, R.id.ap_ssid_et)));
        assertEquals("apsecret99", text(again, R.id.pwd_et));
    }

    @Test
    public void mobileNetwork() throws Exception {
        SettingMobileNetworkActivity m = openRow(DEV_W3G4G, SettingMobileNetworkActivity.class);
        waitFor("the 4G state", () -> "10.64.12.7".equals(text(m, R.id.mobile_ip_tv)));
        assertEquals(app.getString(R.string.p2p_status_online), text(m, R.id.mobile_status_tv));
        // This switches the APN from automatic to manual, which shows the manual fields and ends
        // as AutoAPN false.
        m.findViewById(R.id.apn_switch_lay).performClick();
        ((EditText) m.findViewById(R.id.apn_content_et)).setText("internet.example");
        ((EditText) m.findViewById(R.id.apn_user_et)).setText("apnuser");
        ((EditText) m.findViewById(R.id.apn_pwd_et)).setText("apnpass");
        m.findViewById(R.id.save_configuration).performClick();
        // Like the wired screen, this one does not finish on save, so the toast is the signal;
        // m.finish lets the row reopen a new screen.
        waitFor("the save", () -> app.getString(R.string.setting_mobile_network_setting_ok).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(stored(1046).getBoolean("AutoAPN"));
        assertEquals("internet.example", stored(1046).getString("APN"));
        m.finish();
        SettingMobileNetworkActivity again = openRow(DEV_W3G4G, SettingMobileNetworkActivity.class);
        waitFor("the saved APN", () -> "internet.example".equals(text(again, R.id.apn_content_et)));
        assertEquals(app.getString(R.string.str_manual_apn), text(again, R.id.apn_auto_tv));
        assertEquals(View.VISIBLE, again.findViewById(R.id.manual_apn_lay).getVisibility());
        assertEquals("apnpass", text(again, R.id.apn_pwd_et));
    }

    /** Versions, auto update and an upgrade that the camera downloads from the cloud stand-in. */
    @Test
    public void firmware() throws Exception {
        // StandIns.start must run before the screen opens, because the new version and the upgrade
        // download come from what it starts.
        StandIns.start();
        FirmwareVersionActivity fw = openRow(DEV_UPDATE_SETTING, FirmwareVersionActivity.class);
        waitFor("the versions", () -> "V2.1.0.20250115".equals(text(fw, R.id.new_firmware_version_tv)));
        assertEquals("V2.0.5.20240801", text(fw, R.id.current_firmware_version_tv));
        assertEquals(View.VISIBLE, fw.findViewById(R.id.btn_update).getVisibility());
        fw.findViewById(R.id.auto_update).performClick();
        // Auto update is sent as soon as it is clicked, with no save button, so the kept answer is
        // polled directly.
        waitFor("auto update on", () -> stored(1098).toString().contains("\"AutoUpgrade\":true"));

        fw.findViewById(R.id.btn_update).performClick();
        // Progress text ending in " 100%" marks the end of the download, after which the reboot
        // toast is shown.
        waitFor("the upgrade", () -> text(fw, R.id.setting_upgrade_progress_tv).endsWith(" 100%"));
        assertEquals(app.getString(R.string.rebooting_now), ShadowToast.getTextOfLatestToast());
        fw.finish();
        // The wait is 30 seconds because the camera must come back online (status 2) reporting the
        // new app_ver before the row is reopened.
        waitFor("the camera back with the new firmware", 30000, () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2
                && "V2.1.0.20250115".equals(BridgeService.mSelf.getCamera(DID).mIPCNetSysInfo.app_ver));
        FirmwareVersionActivity again = openRow(DEV_UPDATE_SETTING, FirmwareVersionActivity.class);
        assertEquals("V2.1.0.20250115", text(again, R.id.current_firmware_version_tv));
        waitFor("the server's version", () -> "V2.1.0.20250115".equals(text(again, R.id.new_firmware_version_tv)));
        assertTrue(((CheckBox) again.findViewById(R.id.auto_update)).isChecked());
        // With the current version equal to the server's, the update button is hidden while auto
        // update stays on.
        assertEquals(View.GONE, again.findViewById(R.id.btn_update).getVisibility());
    }

    @Test
    public void aRejectedWiredSaveShowsTheFailure() {
        openRow(DEV_NETWORK, SettingEthernetActivity.class);
        // Command 1041 is pushed straight into BridgeService's callback with ret -1, with no save
        // click, to reach the screen's failure branch.
        BridgeService.mSelf.JavaCallBackProcessCommand(DID, 1041, "{\"ret\":-1}");
        waitFor("the failure", () -> app.getString(R.string.eth_setparams_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A newer firmware is offered by its numbers, though one of its parts has fewer digits. */
    @Test
    public void aNewerFirmwareWithAShorterPartIsOffered() {
        StandIns.start();
        // The current version is set before the screen opens, so the screen compares
        // V2.0.10.20240801 with the version the server reports, and the update button must appear.
        BridgeService.mSelf.getCamera(DID).mIPCNetSysInfo.app_ver = "V2.0.10.20240801";
        FirmwareVersionActivity fw = openRow(DEV_UPDATE_SETTING, FirmwareVersionActivity.class);
        waitFor("the update offered", () -> fw.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ helpers

    private SettingActivity hub;

    /** Opens SettingActivity as the device list does, clicks the row with that id, opens what it starts. */
    private <T extends Activity> T openRow(int rowId, Class<T> screen) {
        // A finished hub is replaced so the row click reaches a live list; otherwise one hub
        // serves every openRow in a test.
        if (hub == null || hub.isFinishing()) {
            Intent intent = new Intent(app, SettingActivity.class);
            intent.putExtra("cameraid", DID);
            // The extras match what the device list sends: the camera id and position as the
            // string "0".
            intent.putExtra("position", "0");
            hub = open(SettingActivity.class, intent);
        }
        ListView rows = hub.findViewById(R.id.settinglist);
        // Rows are searched by DeviceAttrBean.id, and the first match is clicked; no match fails
        // with the missing row id.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((SettingActivity.DeviceAttrBean) rows.getAdapter().getItem(i)).id == rowId) {
                rows.performItemClick(null, i, i);
                return started(hub, screen);
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** The screen that from started last, opened with the intent it sent. */
    private <T extends Activity> T started(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue, so each started call sees a
        // started intent only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        // The class name is checked before building, so a click that starts the wrong screen fails
        // here rather than as a cast error.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The networks a list of the Wi-Fi screen shows once its scan is in. */
    private static List<String> scanned(SettingWifiActivity wifi, int listId) {
        ListView list = wifi.findViewById(listId);
        // The list counts as scanned once it has an adapter and is visible; both are waited for
        // before items are read.
        waitFor("the scan", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ssids.add(((WifiScanBean) list.getAdapter().getItem(i)).getSsid());
        }
        return ssids;
    }

    /** Taps the settings icon of that network's row and opens the detail screen it starts. */
    private WiFiDetailActivity openDetails(SettingWifiActivity wifi, String ssid) {
        ListView list = wifi.findViewById(R.id.wifi_saved_listview);
        int i = scanned(wifi, R.id.wifi_saved_listview).indexOf(ssid);
        // A new row view is built from the adapter and its settings button clicked; ssid must be
        // in the saved list, because its index picks the row.
        list.getAdapter().getView(i, null, list).findViewById(R.id.wifi_scan_setting_btn).performClick();
        // peek leaves the request queued, so wifiDetails can later take it with
        // getNextStartedActivityForResult to deliver the detail result.
        Intent next = shadowOf(wifi).peekNextStartedActivityForResult().intent;
        ActivityController<WiFiDetailActivity> c = Robolectric.buildActivity(WiFiDetailActivity.class, next).setup();
        opened.add(c);
        return c.get();
    }

    /** Picks the entry at pos from a ComboBox's drop-down list. */
    static void pick(View comboBox, int pos) {
        comboBox.performClick();
        // The drop-down is found as the application's latest popup window, whose content view is
        // its ListView.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) w.getContentView();
        list.performItemClick(null, pos, pos);
        // idle runs what the item click posted, so the chosen entry shows before the caller reads
        // or saves.
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the stand-in camera keeps as the answer of that get command. */
    static JSONObject stored(int getCmd) {
        try {
            // The settings map is keyed by get command, and its value's text is parsed as JSON;
            // any failure is rethrown as AssertionError so stored can be called inside waitFor
            // lambdas.
            return new JSONObject(((java.util.Map<?, ?>) camera("settings")).get(getCmd).toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the stand-in camera. */
    static Object camera(String field) {
        try {
            // StandInCamera is loaded by name, its find method is called with DID, and the named
            // field is read from the instance it returns; setAccessible opens both members.
            Class<?> cam = Class.forName("fenzhi.nativecaller.StandInCamera");
            java.lang.reflect.Method find = cam.getDeclaredMethod("find", String.class);
            find.setAccessible(true);
            java.lang.reflect.Field f = cam.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(find.invoke(null, DID));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
