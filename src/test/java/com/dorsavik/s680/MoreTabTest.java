/*
 * Logs in through BridgeService.loginServer against servers from StandIns, opens MainActivity on
 * its fourth tab, and drives that tab's list rows by their titles. Each test taps a row with
 * tapRow, then checks the dialog, toast, clipboard, setting or started intent it leads to. served
 * fetches a URL directly, so downloads and pages can be compared with what the server sends.
 * Teardown destroys the activity, logs out and frees native state, and the next setup logs in
 * again.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.started;
import static com.dorsavik.s680.ScreenTests.tapRow;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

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
 * The More tab's jobs (MainActivity's fourth tab) and MainActivity's options menu, logged in as
 * demo@example.com on the cloud stand-in. Changing and deleting the account and logging out are
 * in AccountJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView rows;

    @Before
    public void openTheMoreTab() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // 200 is the login result expected on success; state 1 then makes MainActivity start as
        // account-logged-in.
        assertEquals(200, BridgeService.mSelf.loginServer("demo@example.com", "demo1234"));
        LuDefaultSetting.setLoginState(app, 1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        rows = main.findViewById(R.id.listview);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        BridgeService.mSelf.logout();
        NativeCaller.Free();
    }

    @Test
    public void checksForAnUpdateAndDownloadsIt() throws Exception {
        ScreenTests.freshFileProviderRoots();
        tapRow(rows, "APP版本");
        // The dialog appears only after the update check returns, so the wait also needs its
        // confirm button.
        waitFor("the update dialog", () -> dialog() != null && dialog().findViewById(R.id.confirm_button) != null);
        Dialog update = dialog();
        // The title joins the update-title string and the served version.
        assertEquals(main.getString(R.string.global_update_title) + ": 20250301", text(update, R.id.title_textview));
        update.findViewById(R.id.confirm_button).performClick();
        // The confirm button's text turns into install-now once the download finishes.
        waitFor("the download", () -> main.getString(R.string.global_install_now).equals(text(update, R.id.confirm_button)));
        byte[] apk = served("http://app.example/download/loadstr/app_updater/app/S680_20250301.apk");
        // The saved apk must equal the bytes the server serves for that file.
        assertArrayEquals(apk, Files.readAllBytes(new File(LuUtil.getCacheRootPath(), "S680_20250301.apk").toPath()));

        // A second press on the same button starts ACTION_VIEW on a content URI that reads back
        // the apk.
        update.findViewById(R.id.confirm_button).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void turnsAlarmPushOffAndOnOnTheServer() {
        tapRow(rows, "通用设置");
        AppGeneralSettingActivity settings =
                Robolectric.buildActivity(AppGeneralSettingActivity.class, started(main, AppGeneralSettingActivity.class)).setup().get();
        ListView list = settings.findViewById(R.id.listview);
        // The switch starts from the server's push state, which is read after the screen opens.
        waitFor("the server's push state (on)", () -> pushSwitchOn(list));
        pushSwitch(list).performClick();
        waitFor("push off", () -> !pushSwitchOn(list));
        // Each tap changes the server's state, read back through BridgeService.
        assertFalse(BridgeService.mSelf.checkPushState());
        pushSwitch(list).performClick();
        waitFor("push on", () -> pushSwitchOn(list));
        assertTrue(BridgeService.mSelf.checkPushState());
    }

    @Test
    public void theLogSwitchIsKept() {
        for (String choice : new String[] {"打开日志", "关闭日志"}) {
            main.findViewById(R.id.header_imageview).performLongClick();
            Dialog d = dialog();
            (choice.contentEquals(text(d, R.id.ok)) ? d.findViewById(R.id.ok) : d.findViewById(R.id.cancel)).performClick();
            assertEquals(choice.equals("打开日志"), LuDefaultSetting.isEnableLogcat(app));
            // The toast begins with a fixed prefix followed by the first two characters of the
            // choice.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("日志已" + choice.substring(0, 2)));
        }
    }

    @Test
    public void sendsTheLogsByMail() throws Exception {
        assertFalse(rowTitles().contains("意见反馈"));
        File log = new File(LuUtil.getLogPath(), "crash.log");
        Files.write(log.toPath(), "java.lang.IllegalStateException: boom".getBytes("UTF-8"));
        // The feedback row is absent until a log exists; after one is written, a pause and resume
        // makes it appear.
        controller.pause().resume();
        idle();
        tapRow(rows, "意见反馈");
        dialog().findViewById(R.id.ok).performClick();
        waitFor("the thanks", () -> text(dialog(), R.id.dialog_message).startsWith("感谢您的反馈"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.lg_email_address), mail.getDataString());
        // The mail body carries the log's text, and the log file is gone afterwards.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertFalse(log.exists());
    }

    @Test
    public void opensThePolicyPagesTheServerServes() throws Exception {
        // Each pair is a row title and a phrase the served page must contain.
        String[][] pages = {{"隐私政策", "Privacy Policy"}, {"用户协议", "User Agreement"}};
        for (String[] page : pages) {
            tapRow(rows, page[0]);
            PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class, started(main, PrivacyActivity.class)).setup().get();
            String url = shadowOf((WebView) a.findViewById(R.id.privacy_webview)).getLastLoadedUrl();
            // The page is fetched again from the loaded URL and checked for the phrase.
            assertTrue(url, new String(served(url), "UTF-8").contains(page[1]));
        }
    }

    @Test
    public void copiesTheContactNumber() {
        tapRow(rows, "联系我们");
        // ok copies the number that ends the dialog's message to the clipboard and shows a copied
        // toast.
        assertTrue(text(dialog(), R.id.dialog_message).endsWith("13800000000"));
        dialog().findViewById(R.id.ok).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("13800000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.str_copy_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuShowsAboutAndAsksBeforeExit() {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        // Item 102 moves to the More tab from tab 0; item 103 asks before exiting, and cancel
        // keeps the activity running.
        shadowOf(main).clickMenuItem(102);
        assertEquals(3, tabs.getCurrentTab());

        shadowOf(main).clickMenuItem(103);
        Dialog sure = dialog();
        assertTrue(sure.isShowing());
        sure.findViewById(R.id.cancel).performClick();
        assertFalse(sure.isShowing());
        assertFalse(main.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    private static ImageView pushSwitch(ListView list) {
        // Row 1 is the push row, rebuilt on every call so it shows the current state.
        return list.getAdapter().getView(1, null, list).findViewById(R.id.switcher_imageview);
    }

    private static boolean pushSwitchOn(ListView list) {
        // The switch counts as on when its drawable was created from btn_enable.
        return shadowOf(pushSwitch(list).getDrawable()).getCreatedFromResId() == R.drawable.btn_enable;
    }

    private String rowTitles() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView t = rows.getAdapter().getView(i, null, rows).findViewById(R.id.title_textview);
            // A row without a title view adds an empty line.
            sb.append(t == null ? "" : t.getText()).append('\n');
        }
        return sb.toString();
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Dialog dialog() {
        // Idles first so a dialog posted by the last action exists. It returns the most recent
        // dialog, which may be an earlier one.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
