package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        waitFor("the camera online", () -> BridgeService.mSelf.getCamera(FRONT_DOOR).mIPCNetSysInfo != null);
    }

    /** Runs the main looper, its clock along with the real one, until cond holds (at most 10 s). */
    static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, 10000, cond);
    }

    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event at x, y of the view, then the main looper's work. */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** The screen the activity started last, checked by class. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the app to start a screen of the class (other screens started before it are passed over). */
    static Intent nextStarted(Class<?> cls) {
        final Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName() + " to start", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && cls.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /** Taps the row of a settings list (LuSettingAdapter) that shows the title. */
    static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.title_textview);
            if (t != null && title.contentEquals(t.getText())) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + title);
    }

    /** FileProvider keeps each authority's roots in a static cache; each test has its own files dir. */
    static void freshFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Three quarters of the top row near colour (a camera's picture but for its moving white bar). */
    static boolean mostlyColour(Bitmap b, int colour) {
        int near = 0, n = 0;
        int y = b.getHeight() / 20;
        for (int x = 0; x < b.getWidth(); x += b.getWidth() / 32) {
            int p = b.getPixel(x, y);
            n++;
            if (Math.abs(Color.red(p) - (colour >> 16)) < 24 && Math.abs(Color.green(p) - ((colour >> 8) & 0xff)) < 24
                    && Math.abs(Color.blue(p) - (colour & 0xff)) < 24) {
                near++;
            }
        }
        return near * 4 >= n * 3;
    }
}
