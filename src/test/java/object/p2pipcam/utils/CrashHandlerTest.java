/*
 * Checks that a crash ends in a log file that the feedback mail carries. A thread dies of an
 * uncaught exception. The test lists the .log files in LuUtil.getLogPath() and expects exactly
 * one. It hands that list to lgEmail.lgSendEmail and then checks two things: the callback reported
 * success, and the next started activity is an ACTION_SENDTO mail whose text holds the exception
 * message.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "feedback" job of the More page: a crash leaves a log that is then mailed to the developers. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @After
    public void close() {
        NativeCaller.Free();
    }

    @Test
    public void aCrashLeavesALogThatTheFeedbackMailCarries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the feedback test");
            }
        });
        t.start();
        // join returns only once the thread has died, and an uncaught exception's handler runs on
        // that thread before it dies, so the log is written by now.
        t.join();

        // as MoreFragment.loadCrashLogFile finds them
        File dir = new File(LuUtil.getLogPath());
        List<String> logs = new ArrayList<>();
        // dir.list() gives null when the log folder does not exist, which fails here with a
        // NullPointerException rather than on the count below.
        for (String name : dir.list()) {
            if (name.endsWith(".log")) {
                logs.add(dir + "/" + name);
            }
        }
        assertEquals(1, logs.size());

        // An anonymous class can only capture final locals, so the result is kept in a one-element
        // array; reading it on the next statement needs the callback to run before lgSendEmail
        // returns.
        final boolean[] sent = {false};
        new lgEmail().lgSendEmail(app, "logs", logs, new lgEmail.Callback() {
            @Override
            public void onSendEailCbk(boolean ok) {
                sent[0] = ok;
            }
        });
        assertTrue(sent[0]);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("crash for the feedback test"));
    }
}
