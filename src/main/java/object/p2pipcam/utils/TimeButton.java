package object.p2pipcam.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorsavik.s680.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The "send verification code" button. startTime() disables it and counts the seconds down on
 * it; at zero it shows its own text again and can be pressed. A countdown survives the screen
 * being recreated (onDestroy, then onCreate with a saved state) and goes on where it was.
 */
public class TimeButton extends Button {
    // end of each running countdown (elapsedRealtime), by button id
    private static final Map<Integer, Long> sEndTimes = new HashMap<Integer, Long>();

    private long mLength = 60 * 1000;
    private CharSequence mTextBefore = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A fresh screen (no saved state) starts without a countdown; a recreated one resumes the
     * countdown its previous instance left running.
     */
    public void onCreate(Bundle savedInstanceState) {
        mTextBefore = getText();
        if (savedInstanceState == null) {
            sEndTimes.remove(getId());
        } else if (sEndTimes.containsKey(getId())) {
            tick();
        }
    }

    /**
     * Stops updating this view; a running countdown's end stays kept for a recreated screen.
     */
    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Countdown length in milliseconds.
     */
    public void setLenght(long length) {
        mLength = length;
    }

    public void startTime() {
        if (mTextBefore == null) {
            mTextBefore = getText();
        }
        sEndTimes.put(getId(), SystemClock.elapsedRealtime() + mLength);
        tick();
    }

    private void tick() {
        mHandler.removeCallbacks(mTick);
        Long end = sEndTimes.get(getId());
        long left = end == null ? 0 : end - SystemClock.elapsedRealtime();
        if (left <= 0) {
            sEndTimes.remove(getId());
            setText(mTextBefore);
            setEnabled(true);
            return;
        }
        setEnabled(false);
        setText(getContext().getString(R.string.time_button_countdown, (left + 999) / 1000));
        mHandler.postDelayed(mTick, (left - 1) % 1000 + 1);
    }
}
