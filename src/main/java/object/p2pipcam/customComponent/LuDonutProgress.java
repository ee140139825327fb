/*
 * Draws a percentage ring. init sets up two stroke paints of the same width, setDonut_progress
 * parses and stores the value and asks for a redraw, and onDraw fits a square oval in the view's
 * centre, then draws the grey full ring and the coloured arc over it.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorsavik.s680.R;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100 percent.
 */
public class LuDonutProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress = 0;

    public LuDonutProgress(Context context) {
        super(context);
        init(context);
    }

    public LuDonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The stroke is 8 dp turned into pixels, so on a screen of density 2 it is 16 px wide.
        float stroke = 8 * context.getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(ContextCompat.getColor(context, R.color.LightGray));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.theamcolor));
    }

    /**
     * The progress as text, e.g. "42"; values outside 0 to 100 are clamped, text that is not a
     * number is ignored.
     */
    public void setDonut_progress(String progress) {
        try {
            // Trimming lets " 42 " parse; "150" is clamped to 100 and "-5" to 0.
            mProgress = Math.max(0, Math.min(100, Integer.parseInt(progress.trim())));
        } catch (NumberFormatException e) {
            // Skipping invalidate keeps the previous value on screen.
            return;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width to keep
        // the ring inside the view.
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        // For a 200 by 100 view with a 16 px stroke: size 100, half 8, left 58, top 8, so the oval
        // spans 58 to 142 across and 8 to 92 down.
        mOval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        // The full ring is drawn first so the progress arc paints over it.
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        // An angle of 0 is three o'clock, so -90 starts at the top; 25 percent sweeps 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mProgressPaint);
    }
}
