/*
 * Shows a camera snapshot, or a bundled drawable when none is set, under a 16 by 12 grid on which
 * alarm-detection cells are marked with translucent rectangles. Cell flags arrive as a row-major
 * int array that initArea turns into pixel rectangles; touch drags add grid-snapped rectangles;
 * getArea turns the rectangles back into flags. Setup happens in onSizeChanged, which stores the
 * view size and calls initPlate, so the cache bitmap, paints and cell size stepX/stepY exist only
 * after the first layout. Each onDraw repaints the background, rectangles and grid into the
 * off-screen cacheBitmap, then copies it to the screen.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorsavik.s680.R;

import java.util.ArrayList;

public class AlarmSelectionView extends ImageView implements View.OnTouchListener {

    private final String TAG = "AlarmSelectionView";

    private int mXSize;

    private int mYSize;

    /**
     * Selected regions in view pixels: rebuilt by initArea, appended by onTouch, emptied by
     * clearArea and read back by getArea.
     */
    private ArrayList<Rect> mAreaList = new ArrayList<Rect>();

    /**
     * Row-major cell flags, 1 meaning selected, at index row * mXSize + column; the array passed
     * in is held, and only a non-null argument to initArea replaces it.
     */
    private int[] mArea;

    int width;
    int height;
    private Path path;
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    private Paint paint;
    private Paint cachePaint;

    private Bitmap bgbm;

    private Bitmap mSnapshot;

    private boolean isEditable = false;

    public AlarmSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlarmSelectionView(Context context) {
        super(context);
    }

    public AlarmSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cell size is the view size divided by the cell count, using integer division. For example, a
     * 640-pixel width with xSize 16 gives stepX 40, and any leftover pixels on the right or bottom
     * fall outside the grid.
     */
    public void initArea(int xSize, int ySize, int[] area) {
        mXSize = xSize;
        mYSize = ySize;

        if (area != null) {
            mArea = area;
        }
        stepX = width / xSize;
        stepY = height / ySize;

        Log.d("AlarmSelectionView", "mArea  area == " + area);
        String s = "";
        for (int i = 0; i < mArea.length; i++) {
            s = s + " " + mArea[i];
        }
        Log.d("AlarmSelectionView", s);

        // A zero step means the view is smaller than the grid or not yet measured, so the existing
        // rectangles are left untouched.
        if (mArea == null || stepX == 0 || stepY == 0)
            return;

        mAreaList.clear();
        for (int j = 0; j < mYSize; j++) {
            for (int i = 0; i < mXSize; i++) {
                // For example, with stepX and stepY of 40, a 1 at index 17 (row 1, column 1)
                // becomes the rectangle from (40,40) to (80,80).
                if (mArea[j * mXSize + i] == 1) {
                    Rect rect = new Rect();
                    rect.left = i * stepX;
                    rect.right = (i + 1) * stepX;
                    rect.top = j * stepY;
                    rect.bottom = (j + 1) * stepY;
                    mAreaList.add(rect);

                    Log.d("AlarmSelectionView", "i:" + i + " j:" + j);
                }
            }
        }
    }

    /**
     * Needs width and height from onSizeChanged, because the cache bitmap is created at that size.
     */
    public void initPlate() {
        cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cachePaint = new Paint();
        path = new Path();

        cacheCanvas.setBitmap(cacheBitmap);
        paint = new Paint(Paint.DITHER_FLAG);

        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setDither(true);

        cachePaint.setColor(0x8801A112);

        if (mSnapshot != null)
            bgbm = mSnapshot;
        else
            bgbm = getBitmapFromResources(getContext(), R.drawable.new_header_icon);

        // an existing area is kept; only a missing one gets an empty grid
        int[] area = null;
        if (mArea == null) {
            area = new int[16 * 12];
        }

        initArea(16, 12, area);

    }

    /**
     * Touches are consumed even when editing is off. A drag is recorded as one rectangle only on
     * ACTION_UP, while ACTION_MOVE just updates the pending end point for redrawing.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!isEditable)
            return true;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPosX = (int) event.getX();
            // The start snaps to its cell's top-left corner plus one. For example, with stepX 40,
            // x = 85 gives 81. The +1 keeps a start in the first column non-zero, so the zero
            // check in drawElement still shows the drag.
            mPosX = mPosX / stepX * stepX + 1;

            mPosY = (int) event.getY();
            mPosY = mPosY / stepY * stepY + 1;
            return true;

        case MotionEvent.ACTION_MOVE:
            mCurPosX = (int) event.getX();
            mCurPosY = (int) event.getY();
            break;

        case MotionEvent.ACTION_UP:
            mCurPosX = (int) event.getX();
            mCurPosY = (int) event.getY();

            Rect rect = new Rect();
            rect.top = mPosY;
            rect.left = mPosX;

            // The end rounds to the nearest grid line and is clamped to the grid. For example, y =
            // 170 with stepY 40 gives (170 + 20) / 40 * 40 = 160.
            mCurPosY = Math.max(0, Math.min((mCurPosY + stepY / 2) / stepY * stepY, mYSize * stepY));
            mCurPosX = Math.max(0, Math.min((mCurPosX + stepX / 2) / stepX * stepX, mXSize * stepX));
            rect.bottom = mCurPosY;
            rect.right = mCurPosX;
            mAreaList.add(rect);

            break;
        }

        invalidate();
        return true;
    }

    /**
     * Snapped drag start and current end. All four being zero means there is no pending drag.
     */
    int mPosX = 0;
    int mPosY = 0;
    int mCurPosX;
    int mCurPosY;
    int mLastCurPosX;
    int mLastCurPosY;

    int stepX, stepY;

    Point pa = new Point(10, 10);
    Point pb = new Point(20, 40);
    Point po = new Point();

    /**
     * Must be called after layout, because the copy shown by the ImageView is scaled to the
     * current size, while drawElement scales the unscaled bitmap itself.
     */
    public void setImg(Bitmap bitmap) {
        mSnapshot = bitmap;
        bgbm = mSnapshot;
        bitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
        setImageBitmap(bitmap);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        width = w;
        initPlate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            drawElement(cacheCanvas);
            // Drawn over the ImageView content that super.onDraw produced.
            canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
            canvas.save();
            canvas.restore();
        }

    }

    Paint bmpPaint = new Paint();

    // 画 网格
    public void drawGrid(Canvas canvas) {
        // Only the left and top edge of each cell is drawn, so no closing line appears at the
        // right and bottom.
        for (int i = 0; i < 16; i++) {
            canvas.drawLine(i * stepX, 0, i * stepX, height, paint);
        }
        for (int j = 0; j < 12; j++) {
            canvas.drawLine(0, j * stepY, width, j * stepY, paint);
        }
    }

    public static Bitmap getBitmapFromResources(Context ctx, int res) {
        Resources resources = ctx.getResources();
        Bitmap b = BitmapFactory.decodeResource(resources, res);
        return b;
    }

    public void drawElement(Canvas canvas) {
        Matrix matrix = new Matrix();
        // Stretches the background to the whole canvas without keeping its aspect ratio.
        matrix.postScale((float) canvas.getWidth() / (float) bgbm.getWidth(), (float) canvas.getHeight()
                / (float) bgbm.getHeight());

        canvas.drawBitmap(bgbm, matrix, null);

        for (Rect rect : mAreaList) {
            Log.d("AlarmSelectionView", "left:" + rect.left + " top:" + rect.top + " right:" + rect.right + " bottom:"
                    + rect.bottom);
            canvas.drawRect(rect, cachePaint);
        }

        // The last drag stays drawn here even after ACTION_UP has added it to mAreaList, until
        // clearArea zeroes these coordinates.
        if (mPosX != 0 || mPosY != 0 || mCurPosX != 0 || mCurPosY != 0) {
            canvas.drawRect(mPosX, mPosY, mCurPosX, mCurPosY, cachePaint);
        }

        drawGrid(canvas);
    }

    public void clearArea() {
        // Only the drawn selection is cleared; mArea is not changed, so a later initPlate rebuilds
        // the rectangles from it.
        mPosY = mPosX = mCurPosX = mCurPosY = 0;
        mAreaList.clear();
        invalidate();
    }

    public void enableEditArea(boolean enable) {
        isEditable = enable;
    }

    /**
     * Overwrites the caller's array. The array must hold at least 16 * 12 = 192 entries, since
     * rows are indexed with a fixed stride of 16.
     */
    public void getArea(int[] area) {
        if (area == null)
            return;

        for (int i = 0; i < area.length; i++) {
            area[i] = 0;
        }

        for (Rect rect : mAreaList) {

            int left = 0, right = 0;
            int bottom = 0, top = 0;

            // Drags can run in any direction, so the corners are ordered before they are converted
            // to cells.
            if (rect.left < rect.right) {
                left = rect.left;
                right = rect.right;
            } else {
                left = rect.right;
                right = rect.left;
            }

            if (rect.top < rect.bottom) {
                top = rect.top;
                bottom = rect.bottom;
            } else {
                top = rect.bottom;
                bottom = rect.top;
            }

            // Start cells use floor division, and the end is exclusive. Continuing the onTouch
            // example, left 81 and right 160 give columns 81/40 = 2 up to, but not including,
            // 160/40 = 4, which marks columns 2 and 3.
            int i = left / stepX;
            int j = top / stepY;
            int end_i = right / stepX;
            int end_j = bottom / stepY;

            for (; j < end_j; j++) {
                for (int index = i; index < end_i; index++) {
                    area[j * 16 + index] = 1;
                }
            }
        }
    }
}
