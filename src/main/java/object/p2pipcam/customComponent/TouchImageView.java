package object.p2pipcam.customComponent;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import object.p2pipcam.utils.MulitPointTouchListener;

/**
 * A picture that fits the view and can be dragged and pinch-zoomed (MulitPointTouchListener).
 * While the zoomed picture reaches past an edge it reports that it can scroll that way, so a
 * ViewPager around it leaves the drag to the picture.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setOnTouchListener(new MulitPointTouchListener());
    }

    /**
     * direction < 0 asks whether hidden picture lies to the left, direction > 0 to the right.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(bounds);
        if (direction < 0) {
            return bounds.left < -0.5f;
        }
        return bounds.right > getWidth() + 0.5f;
    }
}
