/*
 * Becomes the process-wide default handler for uncaught exceptions once init is given a context,
 * and remembers the handler it replaces. On a crash it writes a report file named with the time,
 * then calls the replaced handler.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches an exception no thread handled: writes the report (device, app version, stack trace)
 * as a ".log" file into the log folder, where the "feedback" item of the More page finds it, then
 * hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * A single instance means repeated init calls keep the same handler.
     */
    private static final CrashHandler mSelf = new CrashHandler();
    /**
     * Read only when a report is written, to get the app version.
     */
    private Context m_context;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return mSelf;
    }

    public void init(Context context) {
        m_context = context;
        // Without this check, a second init would store this object as its own previous handler,
        // and uncaughtException would then call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written before handing on, since control may not come back from the
        // previous handler.
        saveCrashInfo(thread, ex);
        // This is null when no default handler existed; the exception then ends here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        StringBuilder sb = new StringBuilder();
        sb.append("Time: ").append(new Date()).append("\n");
        sb.append("Model: ").append(Build.MODEL).append("\n");
        sb.append("Version: ").append(Build.VERSION.RELEASE).append("\n");
        // Needs init to have run, since the version is read through m_context.
        sb.append("App: ").append(LuUtil.getAppVersionName(m_context)).append("\n");
        sb.append("Thread: ").append(thread.getName()).append("\n");
        sb.append(trace);
        // The name has one-second resolution, such as "crash-" followed by 8 digits, a dash and 6
        // digits; Locale.US keeps the digits ASCII.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
        try {
            FileWriter fw = new FileWriter(new File(LuUtil.getLogPath(), name));
            fw.write(sb.toString());
            fw.close();
        } catch (IOException e) {
            // A failed write is only logged, so the exception is still handed on afterwards.
            Log.e(TAG, "can't save the crash report", e);
        }
    }
}
