/*
 * Runs the LaunchApp test class through JUnitCore as a standalone program, prints each failure's
 * trace and a summary with the run time, and exits with 0 on success or 1 on failure.
 */
package com.dorsavik.s680;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The host's start: runs the app under Robolectric outside a test run (see README, "Start"). */
public final class AppMain {
    public static void main(String[] args) {
        // A value given on the command line is kept; otherwise preinstrumented jars are turned
        // off.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("app run " + (result.wasSuccessful() ? "ok" : "FAILED") + " in " + result.getRunTime() + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
