/*
 * Starts the app's launcher activity under Robolectric and prints what its first screen shows. run
 * calls standin.StandIns.start(), finds the launcher activity through the package manager, brings
 * it up, and lets the main looper run for a set time. It then prints the text of the activity
 * window, and of any dialog that is showing, through print. When a path is set, it renders the
 * front view to a PNG through save.
 */
package com.dorsavik.s680;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (surefire's default includes skip the name): AppMain runs it so that the app starts
 * inside Robolectric, its host: the stand-in servers, the application of the manifest (which starts
 * the camera stand-in through BridgeService), then its launcher activity. It prints the texts the
 * first screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        standin.StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Needs a launcher activity in the manifest; asSubclass throws ClassCastException if the
        // named class does not extend Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("application: " + app.getClass().getName() + ", launcher: " + cls.getName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            // Advances the paused main looper by app.runMillis milliseconds, 500 when the property
            // is unset, running the tasks that come due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("app.runMillis", 500L)));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A latest dialog that has been dismissed leaves root on the activity's own window.
            View root = dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : c.get().getWindow().getDecorView();
            System.out.println("first screen shows:");
            print(c.get().getWindow().getDecorView());
            // Identity check: true only when a showing dialog's decor view was chosen above.
            if (root != c.get().getWindow().getDecorView()) {
                System.out.println("and a dialog over it:");
                print(root);
            }
            String shot = System.getProperty("app.screenshot");
            if (shot != null) {
                System.out.println("screenshot: " + save(root, new File(shot)));
            }
        }
    }

    /**
     * Depth-first walk; an INVISIBLE or GONE view is skipped together with its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static File save(View root, File out) throws Exception {
        // createBitmap rejects a zero width or height, so root must already have been laid out
        // with a real size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out.getAbsoluteFile();
    }
}
