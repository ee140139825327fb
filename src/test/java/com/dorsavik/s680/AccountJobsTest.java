/*
 * Drives the app's account screens under Robolectric. Each test builds a screen, types into its
 * fields, clicks its buttons and waits until a toast, dialog or list shows the outcome. It then
 * checks the server side by logging in through BridgeService.mSelf, where 200 means accepted and
 * 400 refused. start() and close() run around every test, so no login, activity or native state
 * carries over to the next one. The helpers at the end open screens, type, wait for dialogs and
 * collect the texts a view shows.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.started;
import static com.dorsavik.s680.ScreenTests.tapRow;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.util.UUID;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * The account jobs, each from its screen, against the cloud stand-in (stubs/cloud.json:
 * demo@example.com / demo1234 with "Front door" and "Garage"). Tests that change an account make
 * their own first. Native graphics, as the start command uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * DEMO is only logged into and never changed, so every test can count on this password.
     */
    private static final String DEMO = "demo@example.com";
    private static final String DEMO_PWD = "demo1234";

    private Application app;
    /**
     * Holds the last activity open() built, so close() can pause, stop and destroy it; screens
     * built directly with buildActivity are not tracked here.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void start() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Turns the privacy notice off so it is not shown on the screens the tests open.
        LuDefaultSetting.setNeedShowPrivacy(app, false);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Logs out only when a test left a login behind, so each test starts logged out;
        // NativeCaller.Free() runs last, after the activity and the login are gone.
        if (BridgeService.mSelf.getUserStatus()) {
            BridgeService.mSelf.logout();
        }
        NativeCaller.Free();
    }

    @Test
    public void registersWithTheCodeTheServerSent() {
        // A random UUID makes the address new on every run, so registering never meets an existing
        // account.
        String account = "new-" + UUID.randomUUID() + "@example.com";
        RegisterActivity a = open(RegisterActivity.class, null);
        type(a, R.id.reg_email, account);
        type(a, R.id.reg_password, "secret1");
        a.findViewById(R.id.btn_check_privacy).performClick();
        a.findViewById(R.id.forget_send).performClick();
        // The toast shows the request went out, and only then can StandIns.verificationCode return
        // a code for the account.
        waitFor("the code sent", () -> a.getString(R.string.verification_sent).equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.verification_et, StandIns.verificationCode(account));
        a.findViewById(R.id.register_btn).performClick();
        waitForDialog(a.getString(R.string.register_success));
        // 200 shows the account now exists with that password.
        assertEquals(200, BridgeService.mSelf.loginServer(account, "secret1"));
    }

    @Test
    public void registeringWithAWrongCodeFails() {
        String account = "new-" + UUID.randomUUID() + "@example.com";
        RegisterActivity a = open(RegisterActivity.class, null);
        type(a, R.id.reg_email, account);
        type(a, R.id.reg_password, "secret1");
        a.findViewById(R.id.btn_check_privacy).performClick();
        a.findViewById(R.id.forget_send).performClick();
        waitFor("the code sent", () -> StandIns.verificationCode(account) != null);
        // Picks a six-digit code sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        type(a, R.id.verification_et, StandIns.verificationCode(account).equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.register_btn).performClick();
        // The expected text is the failure string followed directly by the server's message.
        waitForDialog(a.getString(R.string.register_fail) + ":Wrong verification code");
        // 400 shows no account was created.
        assertEquals(400, BridgeService.mSelf.loginServer(account, "secret1"));
    }

    /** A refused login; the saved account picked next from the drop-down is the one filled in. */
    @Test
    public void aWrongPasswordIsRefused() {
        // Stores two saved accounts as the JSON list the login screen reads under "UserList"; the
        // second is the one picked from the drop-down below.
        PrefUtils.setString(app, "UserList", "[{\"usr\":\"" + DEMO + "\",\"pwd\":\"demo1234\"},{\"usr\":\"other@example.com\",\"pwd\":\"other-pwd\"}]");
        LoginActivity a = open(LoginActivity.class, null);
        logIn(a, DEMO, "wrong-password");
        waitForDialog(a.getString(R.string.err_username_or_pwd_invalid));
        assertFalse(BridgeService.mSelf.getUserStatus());
        // A refused login starts no next screen.
        assertEquals(null, shadowOf(a).peekNextStartedActivity());

        // Dismisses the error dialog so the drop-down can be opened.
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.change_tv).performClick();
        // Picking row 1 must fill in both the name and the password of the second saved account.
        SettingsTestBase.popupList().performItemClick(null, 1, 1);
        assertEquals("other@example.com", ((EditText) a.findViewById(R.id.login_user)).getText().toString());
        assertEquals("other-pwd", ((EditText) a.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void resetsAForgottenPassword() {
        // A fresh account, so the password change leaves DEMO intact.
        String account = newAccount("old-pwd1");
        // The screen gets the account name through the "username" extra.
        ForgetActivity a = open(ForgetActivity.class, new Intent(app, ForgetActivity.class).putExtra("username", account));
        a.findViewById(R.id.btn_check_privacy).performClick();
        a.findViewById(R.id.forget_send).performClick();
        waitFor("the code sent", () -> a.getString(R.string.verification_sent).equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.verification_et, StandIns.verificationCode(account));
        type(a, R.id.new_pwd_et, "new-pwd1");
        a.findViewById(R.id.bt_forget_next).performClick();
        waitForDialog(a.getString(R.string.set_new_pwd_success));
        // After the reset, the old password gives 400 and the new one 200.
        assertEquals(400, BridgeService.mSelf.loginServer(account, "old-pwd1"));
        assertEquals(200, BridgeService.mSelf.loginServer(account, "new-pwd1"));
    }

    @Test
    public void changesThePassword() {
        String account = newAccount("old-pwd1");
        // Logs in first, and moreTab then marks the login state as 1 for MainActivity.
        assertEquals(200, BridgeService.mSelf.loginServer(account, "old-pwd1"));
        AppGeneralSettingActivity settings = accountAndSecurity(moreTab());
        // tapRow finds the row by the text it shows.
        tapRow(settings.findViewById(R.id.listview), app.getString(R.string.wifi_change_password));
        // started() gives the intent the settings screen asked to start, and that intent is then
        // built as a real activity.
        LuModifyLoginPwdActivity a = Robolectric.buildActivity(LuModifyLoginPwdActivity.class,
                started(settings, LuModifyLoginPwdActivity.class)).setup().get();
        ((LuCustomTextEditView) a.findViewById(R.id.oldpwd_editview)).setText("old-pwd1");
        ((LuCustomTextEditView) a.findViewById(R.id.newpwd_editview)).setText("new-pwd1");
        ((LuCustomTextEditView) a.findViewById(R.id.confirmpwd_editview)).setText("new-pwd1");
        a.findViewById(R.id.confirm_button).performClick();
        waitFor("the change", () -> a.getString(R.string.user_set_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful change closes the screen.
        assertTrue(a.isFinishing());
        assertEquals(200, BridgeService.mSelf.loginServer(account, "new-pwd1"));
    }

    @Test
    public void deletesTheAccount() {
        String account = newAccount("pwd-1234");
        assertEquals(200, BridgeService.mSelf.loginServer(account, "pwd-1234"));
        MainActivity main = moreTab();
        AppGeneralSettingActivity settings = accountAndSecurity(main);
        tapRow(settings.findViewById(R.id.listview), "注销账号");
        Intent toDelete = started(settings, LuDeleteAccountActivity.class);
        LuDeleteAccountActivity a = Robolectric.buildActivity(LuDeleteAccountActivity.class, toDelete).setup().get();
        type(a, R.id.pwd_textview, "pwd-1234");
        // Calls the screen's action method directly, with the password field as its view.
        a.deleteAccountAction(a.findViewById(R.id.pwd_textview));
        waitForDialog("账号注销成功");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(400, BridgeService.mSelf.loginServer(account, "pwd-1234"));
        // the result goes back through the account screen to the More tab, which logs out
        assertEquals(1, shadowOf(a).getResultCode());
        // Robolectric does not pass results between activities by itself, so each hop is handed
        // over with receiveResult: first to the account screen, which finishes, then, with that
        // screen's result code, to MainActivity.
        shadowOf(settings).receiveResult(toDelete, 1, null);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertFalse(BridgeService.mSelf.getUserStatus());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDeviceListComesFromTheServer() {
        assertEquals(200, BridgeService.mSelf.loginServer(DEMO, DEMO_PWD));
        // With login state 1, MainActivity lists the cameras of the account just logged in.
        LuDefaultSetting.setLoginState(app, 1);
        MainActivity main = open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.listviewCamera);
        // The list fills only after the server answers, so the test waits for two rows before
        // reading them.
        waitFor("the account's cameras", () -> list.getAdapter().getCount() == 2);
        assertTrue(texts(list).contains("Front door"));
        assertTrue(texts(list).contains("Garage"));
        // The camera fetched from the server also carries its bound ICCID.
        assertEquals("89860000000000000001", BridgeService.mSelf.getCamera("S680-000001-ABCDE").getBindedICCID());
    }

    // ------------------------------------------------------------------------------------------

    /** A new account, registered with the code the server sent. */
    private static String newAccount(String password) {
        String account = "user-" + UUID.randomUUID() + "@example.com";
        // Asks for a code first, because registAccount needs the code StandIns.verificationCode
        // returns.
        assertEquals(200, BridgeService.mSelf.getVerifyCodeByAccount(account, true));
        assertEquals(200, BridgeService.mSelf.registAccount(account, password, StandIns.verificationCode(account)));
        return account;
    }

    /** MainActivity on its More tab, logged in as loginServer left it. */
    private MainActivity moreTab() {
        LuDefaultSetting.setLoginState(app, 1);
        MainActivity main = open(MainActivity.class, null);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        return main;
    }

    /** The More tab's "账号与安全" row: the account screen it starts. */
    private static AppGeneralSettingActivity accountAndSecurity(MainActivity main) {
        tapRow(main.findViewById(R.id.listview), "账号与安全");
        Intent intent = started(main, AppGeneralSettingActivity.class);
        // The intent must ask for the user-info layout, or the screen would show other rows.
        assertEquals(AppGeneralSettingActivity.g_uitype_userinfo, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(AppGeneralSettingActivity.class, intent).setup().get();
    }

    private void logIn(LoginActivity a, String account, String password) {
        type(a, R.id.login_user, account);
        type(a, R.id.login_password, password);
        // Clicks the privacy box only when it is not yet selected, so a box that is already ticked
        // is not unticked.
        if (!a.findViewById(R.id.btn_check_privacy).isSelected()) {
            a.findViewById(R.id.btn_check_privacy).performClick();
        }
        a.findViewById(R.id.bt_login).performClick();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the screen is ready for
        // clicks.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Only the screen opened last this way is kept for close().
        controller = c;
        return c.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void waitForDialog(String text) {
        waitFor("a dialog \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and it counts only while it is showing and one of
            // its text views holds the text.
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
        });
    }

    /** The texts the view shows, one a line (a list: the rows it shows). */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            // Rows are built again from the adapter, so rows that are not on screen count too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                sb.append(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (v instanceof TextView) {
            // TextView is tested before ViewGroup, so an EditText or a Button counts as text; each
            // text ends with a line break.
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            // Other groups are walked depth first, in child order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
