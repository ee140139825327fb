package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that hosts pages holding a HorizontalListView. ViewPager asks a child whether it can
 * scroll sideways before taking a drag, so the list scrolls first and the page turns at its end.
 */
public class HLCompViewPager extends ViewPager {

    public HLCompViewPager(Context context) {
        super(context);
    }

    public HLCompViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
