/*
 * Walks one session end to end: the privacy dialog, account login, the camera list, each of
 * MainActivity's four tabs, logout from the More tab, then local login with its empty camera list
 * and alarm tab. Servers from standin.StandIns start before the test, and NativeCaller.Free runs
 * after it. Each next screen is built from the intent the previous one started, so every step
 * relies on the state the step before left.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.utils.LuDefaultSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main path, from the launcher, against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainPathTest {
    @Before
    public void servers() {
        standin.StandIns.start();
    }

    @After
    public void freeCameras() {
        NativeCaller.Free();
    }

    /**
     * Builds a fresh row view from the adapter, so bound text is read without the ListView laying
     * out.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void privacyLoginDeviceListTabsLogoutAndLocalLogin() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity la = login.get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // Confirming clears the need to show the privacy notice, as the next assertion checks.
        privacy.findViewById(R.id.confirm_button).performClick();
        assertFalse(privacy.isShowing());
        assertFalse(LuDefaultSetting.isNeedShowPrivacy(la));

        ((EditText) la.findViewById(R.id.login_user)).setText("demo@example.com");
        ((EditText) la.findViewById(R.id.login_password)).setText("demo1234");
        la.findViewById(R.id.btn_check_privacy).performClick();
        la.findViewById(R.id.bt_login).performClick();
        // Login starts MainActivity, and the test builds it from that started intent.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        // State 1 follows account login; logout sets it to 0 and local login to 2.
        assertEquals(1, LuDefaultSetting.getLoginState(la));

        // the account's cameras on the device list, with their states from the camera stand-in
        final ListView cameras = main.get().findViewById(R.id.listviewCamera);
        final String online = la.getString(R.string.p2p_status_online);
        // Both rows must show the online text, and that text arrives after setup, so it is polled.
        ScreenTests.waitFor("the account's cameras online", () -> cameras.getAdapter() != null
                && cameras.getAdapter().getCount() == 2
                && online.equals(rowText(cameras, 0, R.id.text_p2p_status))
                && online.equals(rowText(cameras, 1, R.id.text_p2p_status)));
        assertEquals("Front door", rowText(cameras, 0, R.id.camera_dev_name));
        assertEquals("Garage", rowText(cameras, 1, R.id.camera_dev_name));

        // the four tabs
        TabHost tabs = main.get().findViewById(android.R.id.tabhost);
        // Each tab's fragment is found by its class's toString tag and must be resumed once its
        // tab is selected.
        Class<?>[] pages = {DeviceFragmentPage.class, NoticeFragmentPage.class,
                com.dorsavik.s680.LocalAlbum.LuLocalAlbumFragment.class, MoreFragment.class};
        for (int i = 0; i < pages.length; i++) {
            tabs.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pages[i].getSimpleName(), main.get().getSupportFragmentManager()
                    .findFragmentByTag(pages[i].toString()).isResumed());
        }

        assertEquals("demo@example.com", BridgeService.mSelf.getUsername());
        assertEquals("demo@example.com", ((TextView) main.get().findViewById(R.id.account_textview)).getText().toString());

        // log out from the More tab: its last row, then the confirmation
        ListView more = main.get().findViewById(R.id.listview);
        // Logout is the More list's last row.
        int last = more.getAdapter().getCount() - 1;
        more.performItemClick(more.getAdapter().getView(last, null, more), last, last);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout finishes MainActivity and clears the user status, but LoginActivity stays open.
        assertTrue(main.get().isFinishing());
        assertFalse(BridgeService.mSelf.getUserStatus());
        assertEquals(0, LuDefaultSetting.getLoginState(la));
        assertFalse(la.isFinishing());

        // local login: the local camera list
        la.findViewById(R.id.local_login_btn).performClick();
        assertEquals(2, LuDefaultSetting.getLoginState(la));
        ActivityController<MainActivity> local =
                Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        ListView localCameras = local.get().findViewById(R.id.listviewCamera);
        // In local mode the camera list and the local camera list have the same size.
        assertEquals(BridgeService.mSelf.getLocalCameraList().size(), BridgeService.mSelf.getCameraList().size());
        assertEquals(View.VISIBLE, local.get().findViewById(R.id.no_device_notice_layout).getVisibility());
        // The camera list's adapter may be unset or empty; either passes.
        assertTrue(localCameras.getAdapter() == null || localCameras.getAdapter().getCount() == 0);

        // its alarm tab has no camera to show, and an alarm logged meanwhile is passed over
        ((TabHost) local.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(la.getString(R.string.filter_all_device),
                ((TextView) local.get().findViewById(R.id.filter_devid_tv)).getText().toString());
        // addAlarmLog returns true for this id; the idle then runs the alarm tab's handling while
        // it shows no camera.
        assertTrue(BridgeService.mSelf.addAlarmLog("S680-000001-ABCDE", "Motion", 20241006, 101530000));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
