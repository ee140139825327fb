/*
 * Opens the settings screens that no SettingActivity row starts. Each one is built directly with
 * the camera id extra, plus the camera name when asked. Each test checks that a change saved
 * through the screen is acknowledged by a toast and shows again on the next opening. Camera
 * answers are read through stored, camera and text from SettingNetworkRowsTest, and each step that
 * depends on a reply waits with waitFor. Every controller made by open is kept in opened, so close
 * can tear the screens down newest first and then call NativeCaller.Free.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static com.dorsavik.s680.SettingNetworkRowsTest.DID;
import static com.dorsavik.s680.SettingNetworkRowsTest.camera;
import static com.dorsavik.s680.SettingNetworkRowsTest.pick;
import static com.dorsavik.s680.SettingNetworkRowsTest.stored;
import static com.dorsavik.s680.SettingNetworkRowsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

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

/**
 * The settings screens that no row of SettingActivity opens, each started with the extras its
 * caller would send, against the camera stand-in ("Front door").
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensWithoutRowTest {
    /**
     * Application context, used to build each intent and to read the expected toast strings.
     */
    private Application app;
    /**
     * Every controller built by open, in opening order; close walks it backwards so later screens
     * go down before earlier ones.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void connectTheCamera() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so every screen finds the camera already connected when it is
        // built.
        ScreenTests.connectFrontDoor();
    }

    @After
    public void close() {
        // Goes from the last opened screen back to the first. A screen that is already destroyed
        // is skipped, so only live screens go through pause, stop and destroy.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        // Called only after every screen has been torn down.
        NativeCaller.Free();
    }

    /** As SettingActivity's DEV_LED case starts it: off, then on again as the next opening shows. */
    @Test
    public void statusLed() throws Exception {
        // withName false: only the camera id goes in the intent.
        SettingLEDActivity led = open(SettingLEDActivity.class, false);
        CheckBox on = led.findViewById(R.id.setting_led_info_check);
        // Waits until the camera's state shows as on, so the click below turns the LED off rather
        // than on.
        waitFor("the LED state", on::isChecked);
        on.performClick();
        led.findViewById(R.id.ok_btn).performClick();
        // The toast is the sign that the save finished; only after it is the stored value read,
        // expected to be 0 after switching off.
        waitFor("the save", () -> app.getString(R.string.eth_setparams_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, stored(1519).getInt("onoff"));

        SettingLEDActivity again = open(SettingLEDActivity.class, false);
        CheckBox on2 = again.findViewById(R.id.setting_led_info_check);
        // A fresh screen must load off from the camera, which shows the save outlasted the first
        // screen.
        waitFor("the saved LED state", () -> !on2.isChecked());
        on2.performClick();
        // Clears the first save's toast so the wait below sees only the toast of this second save.
        ShadowToast.reset();
        again.findViewById(R.id.ok_btn).performClick();
        // Any toast counts here; the third opening below checks the value itself.
        waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
        SettingLEDActivity third = open(SettingLEDActivity.class, false);
        waitFor("the LED on again", ((CheckBox) third.findViewById(R.id.setting_led_info_check))::isChecked);
    }

    /** As SettingActivity's DEV_SENSOR case starts it: the exposure mode. */
    @Test
    public void sensorExposure() throws Exception {
        SettingSensorActivity sensor = open(SettingSensorActivity.class, false);
        // The delay field reading 5 marks that the camera's sensor settings have filled the
        // screen, so the exposure box is read only after that.
        waitFor("the sensor settings", () -> "5".equals(text(sensor, R.id.chg_delay_time_et)));
        assertEquals(app.getString(R.string.setting_exposure_auto), text(sensor, R.id.exposure_cbb));
        // Entry 1 of the box turns the exposure from automatic to manual; the stored type below is
        // then 1, the picked index.
        pick(sensor.findViewById(R.id.exposure_cbb), 1);
        sensor.findViewById(R.id.setting_exposure_control_ok).performClick();
        waitFor("the save", () -> app.getString(R.string.setting_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stored(1418).getInt("type"));

        SettingSensorActivity again = open(SettingSensorActivity.class, false);
        waitFor("the saved exposure", () -> app.getString(R.string.setting_exposure_manual).equals(text(again, R.id.exposure_cbb)));
    }

    /** As SettingActivity's header and the device list start it: password and name. */
    @Test
    public void userPasswordAndName() throws Exception {
        SettingUserActivity user = open(SettingUserActivity.class, false);
        assertEquals("Front door", text(user, R.id.edit_dev_name_tv));
        // Clicking the password field opens a dialog, and getLatestDialog hands it back so its
        // three fields can be filled.
        user.findViewById(R.id.edit_pwd_et).performClick();
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((EditText) pwd.findViewById(R.id.old_pwd_et)).setText("admin123");
        ((EditText) pwd.findViewById(R.id.new_pwd_et)).setText("porch2024");
        ((EditText) pwd.findViewById(R.id.new_pwd_confirm_et)).setText("porch2024");
        pwd.findViewById(R.id.ok).performClick();
        // Both the toast and the camera record holding the new password must be seen, so the
        // record is not read before it changes.
        waitFor("the new password", () -> app.getString(R.string.user_set_success).equals(ShadowToast.getTextOfLatestToast())
                && "porch2024".equals(BridgeService.mSelf.getCamera(DID).pwd));
        assertEquals("porch2024", camera("password"));

        user.findViewById(R.id.edit_dev_name_tv).performClick();
        // The name dialog reuses the old_pwd_et id for its single name field.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.old_pwd_et)).setText("Porch");
        name.findViewById(R.id.ok).performClick();
        waitFor("the new name", () -> app.getString(R.string.setting_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the camera's status to return to 2 before the screen is opened again.
        waitFor("the camera online again", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2);

        SettingUserActivity again = open(SettingUserActivity.class, false);
        // A new screen shows both changes: the new name and the new password in its fields.
        assertEquals("Porch", text(again, R.id.edit_dev_name_tv));
        assertEquals("porch2024", text(again, R.id.edit_pwd_et));
    }

    /** As SettingActivity's DEV_OSD case starts it for an old-protocol camera: the live preview. */
    @Test
    public void osdOld() throws Exception {
        // The only screen in this class that is opened with the camera name extra.
        SettingOSDActivityOld osd = open(SettingOSDActivityOld.class, true);
        // The frame's background becomes a BitmapDrawable once a snapshot is shown; the width
        // check below rules out an empty bitmap.
        waitFor("the camera's snapshot", () -> osd.findViewById(R.id.osd_setting_frame).getBackground() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) osd.findViewById(R.id.osd_setting_frame).getBackground()).getBitmap().getWidth() > 0);
    }

    /**
     * Builds the screen through setup (create, start, resume), records its controller for close
     * and returns the activity. withName adds the camera_name extra as well as cameraid.
     */
    private <T extends Activity> T open(Class<T> screen, boolean withName) {
        Intent intent = new Intent(app, screen);
        intent.putExtra("cameraid", DID);
        if (withName) {
            intent.putExtra("camera_name", "Front door");
        }
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }
}
