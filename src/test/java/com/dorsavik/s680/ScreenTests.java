package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import object.p2pipcam.utils.LuDefaultSetting;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: a camera of the stand-in connected, waiting for its replies. */
final class ScreenTests {
    static final String FRONT_DOOR = "S680-000001-ABCDE";

    private ScreenTests() {
    }

    /** Logs in locally and connects the front-door camera of stubs/cameras.json. */
    static void connectFrontDoor() throws Exception {
        LuDefaultSetting.setLoginState(RuntimeEnvironment.getApplication(), 2);
        assertEquals(200, BridgeService.mSelf.addCamera("Front door", FRONT_DOOR, "admin", "admin123"));
        // online, and its system info read, as the device list has it
        waitFor("the camera online", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BridgeService.mSelf.getCamera(FRONT_DOOR).mIPCNetSysInfo != null;
            }
        });
    }

    /** Runs the main looper until done, as the camera's replies come from its own threads. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The screen the activity started last, checked by class. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
