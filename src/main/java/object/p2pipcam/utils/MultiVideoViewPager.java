/*
 * A ViewPager that never intercepts touches, so its child views receive every gesture first.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MultiVideoViewPager extends ViewPager {
    public MultiVideoViewPager(Context context) {
        super(context);
    }

    public MultiVideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
