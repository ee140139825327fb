package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of TouchImageViews. ViewPager asks a page's view whether it can scroll before taking a
 * drag, so a zoomed picture is panned first and the pager turns only at the picture's edge.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
