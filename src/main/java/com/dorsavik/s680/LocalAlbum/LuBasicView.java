/*
 * Provides a FrameLayout base for the album views, giving each one a short class-name log tag and
 * a repeating timer. startTimer posts a Runnable to a Handler on the calling thread. That Runnable
 * calls timerAction and reposts itself each interval until stopTimer removes it, and subclasses
 * override timerAction to do periodic work.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LuBasicView extends FrameLayout {

    /**
     * Starts as the full class name and is shortened in init. It is public and per instance, so
     * subclasses log with it directly.
     */
    public String TAG = getClass().getName();


    private Handler mHandler = null;
    private boolean isStartTimer = false;
    private MyRunnable mRunnable = null;
    private int mTimerMSecond = 0;
    public int mTimerCount = 0;

    public LuBasicView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuBasicView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuBasicView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Cuts the fully qualified name down to the simple name. For example,
     * "com.dorsavik.s680.LocalAlbum.LuEmptyView" becomes "LuEmptyView". A name with no dot keeps the
     * full name.
     */
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        String clsName = getClass().getName();
        if (clsName.lastIndexOf(".") > 0) {
            TAG = clsName.substring(clsName.lastIndexOf(".") + 1);
        }
    }

    //////Timer functions..
    public void startTimer(int sec) {
        // Resets the tick count on every call. The argument goes straight to postDelayed, which
        // takes milliseconds, so 500 gives a tick about every half second. If a timer is already
        // running, only the count and the interval change, and no second Runnable is posted.
        mTimerCount = 0;
        mTimerMSecond = sec;
        if (mHandler == null) {
            // The Handler is bound to the calling thread's Looper, so timerAction runs on that
            // thread. The repeating ticks come from MyRunnable, not from handleMessage.
            mHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    if (isStartTimer) {
                        timerAction();
                    }
                }
            };
        }
        if (mRunnable == null) {
            mRunnable = new MyRunnable();
            mHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    public void stopTimer() {
        // Removing the callback and nulling mHandler together stops a tick already in flight from
        // reposting, because MyRunnable checks mHandler before it schedules again.
        isStartTimer = false;
        Log.d(TAG, "stopTimer...");
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }

    /**
     * The base version only counts ticks, so an override that skips super leaves mTimerCount at
     * zero.
     */
    public void timerAction() { //override this function for user
        Log.d(TAG, "timer action...");
        mTimerCount++;
    }

    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            timerAction();
            // Reposts after the action runs, so each period is the interval plus the time
            // timerAction takes.
            if (mHandler != null) {
                mHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }
}
