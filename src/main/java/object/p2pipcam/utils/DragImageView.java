/*
 * Shows a bitmap stretched to the view's size, lets the user pinch-zoom it by changing the view's
 * own layout bounds, and lets them drag it once it covers the screen on an axis. When the view
 * does not cover the screen, one-finger swipes become direction start/stop callbacks on a
 * listener. The size comes from setViewTreeObserver or setWidthAndHright, which fill
 * screen_W/screen_H and the zoom limits; setImage stores the bitmap but scales it only once that
 * size is known. onTouchEvent dispatches to the touch handlers, and setScale sets
 * isControl_H/isControl_V, which choose between dragging and direction callbacks. A shrink that
 * leaves both flags false sets isScaleAnim, so lifting the second finger runs MyAsyncTask to grow
 * the bounds back.
 */
package object.p2pipcam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorsavik.s680.R;

public class DragImageView extends ImageView {
    private static final String TAG = "DragImageView";
    private Activity mActivity;
    /**
     * Zero means the size is not known yet: setImage then skips scaling, and the layout listener
     * keeps acting while screen_H is zero.
     */
    private int screen_W = 0, screen_H = 0;
    /**
     * Set from the measured size as w * 5 and w / 2, so a view 720 px wide gives MAX_W 3600 and
     * MIN_W 360; only the width limits are checked in setScale.
     */
    private int MAX_W, MAX_H;// 最大放大至5倍
    private int MIN_W, MIN_H;// 缩小至1/2
    private ViewTreeObserver viewTreeObserver;
    private enum MODE {
        NONE, DRAG, ZOOM
    }

    private Bitmap mImg;
    private ScaleAnimation scaleAnimation;

    /**
     * The value -1 means no layout has been seen yet; onLayout fills these four fields once, from
     * the first layout pass.
     */
    private int start_Top = -1;
    private int start_Right = -1;
    private int start_Bottom = -1;
    private int start_Left = -1;

    private MODE mode = MODE.NONE;// 表示处理模式
    /**
     * beforeLenght is reset after each applied step, so every scale factor is relative to the
     * previous step, not to the start of the pinch.
     */
    private float beforeLenght, afterLenght;// 两触点距离
    private float scale_temp;// 缩放倍数

    /**
     * Raw screen coordinates of the previous event; the drag computes new bounds from these before
     * overwriting them.
     */
    private int current_x, current_y;// 点击的位置

    private int current_Left, current_Top, current_Right, current_Bottom;
    /**
     * Set by setScale when the view's bounds reach past both screen edges on that axis; only then
     * can the view be dragged along that axis.
     */
    private boolean isControl_V = false, isControl_H = false;// 是否可以移动
    /**
     * Offset of the finger inside the view at touch-down, used to keep the same point under the
     * finger while dragging.
     */
    private int start_x, start_y;//fisrt touch positon

    private MyAsyncTask myAsyncTask;
    private boolean isScaleAnim = false;

    public DragImageView(Context paramContext, AttributeSet paramAttributeSet,
                         int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    public DragImageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public DragImageView(Context paramContext) {
        super(paramContext);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setScreen_W(int screen_W) {
        this.screen_W = screen_W;
    }

    public void setScreen_H(int screen_H) {
        this.screen_H = screen_H;
    }

    /**
     * Scaled copy created by postImage; it is recycled when a newer copy replaces it and is left
     * null when the result was the caller's own bitmap, so that bitmap is never recycled here.
     */
    private Bitmap lastbmp = null;
    /**
     * Scales by the ratio of view size to bitmap size on each axis without keeping the aspect
     * ratio; for example, 640x360 into 1280x720 gives 2 and 2. If allocation fails, a toast
     * appears and the previous image stays. The old copy is recycled only after setImageBitmap, so
     * the view never shows a recycled bitmap.
     */
    private void postImage(Bitmap b) {
        Matrix matrix = new Matrix();
        float scaleX = (float) screen_W / b.getWidth();
        float scaleY = (float) screen_H / b.getHeight();
        matrix.postScale(scaleX, scaleY);
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                    matrix, true);
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            Toast.makeText(mActivity, R.string.str_allocate_mem_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        setImageBitmap(bmp);
        if (lastbmp != null && lastbmp != bmp) {
            lastbmp.recycle();
        }
        lastbmp = (bmp != b) ? bmp : null;
    }

    public void setImage(Bitmap bitmap) {
        // Null or empty bitmaps are ignored and the current image stays unchanged.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0){
            return;
        }
        mImg = bitmap;
        // Before the size is known, the bitmap is only stored; the layout listener posts it once a
        // height arrives.
        if (screen_W != 0 && screen_H != 0){
           postImage(bitmap);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout is captured; later layout() calls from drag and zoom leave these
        // values unchanged.
        if (start_Top == -1) {
            start_Top = top;
            start_Left = left;
            start_Bottom = bottom;
            start_Right = right;
        }
    }

    /**
     * 设置video的大小
     *
     * @param videoWidth
     * @param videoHeight
     */
    public void SetVideoSize(int videoWidth, int videoHeight) {

        // Builds new params from the current ones and fits the view to the display width, keeping
        // the video's aspect ratio. For example, 1280x720 video on a 1080 px display gives a
        // height of 720 * 1080 / 1280 = 607.5, truncated to 607.
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
                this.getLayoutParams());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 适应屏幕宽度
        layoutParams.height = (int) (((float) videoHeight) * (((float) dm.widthPixels) / videoWidth));
        layoutParams.width = dm.widthPixels;

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        Log.e(TAG, " display width:" + layoutParams.width + " height:" + layoutParams.height);
        this.setLayoutParams(layoutParams);
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The listener stays registered and runs on every layout pass, but it acts only while screen_H
     * is zero. A pass that measures a height of zero therefore leaves it armed for the next pass.
     */
    public void setViewTreeObserver() {// 测量控件宽高用
        viewTreeObserver = this.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (screen_H == 0){
                    int w = getWidth();
                    int h = getHeight();
                    MAX_W = w * 5;
                    MAX_H = h * 5;
                    MIN_W = w / 2;
                    MIN_H = h / 2;
                    setScreen_H(h);
                    setScreen_W(w);
                    if (mImg != null){
                        postImage(mImg);
                    }
                }
            }
        });
    }

    private int mTouchDownX;
    private int mTouchDownY;
    private boolean isClickAction = false;
    /**
     * True once the raw position has moved more than 20 px on either axis from the touch-down
     * point; a 15 px wobble still counts as a click.
     */
    private boolean isRealMove(MotionEvent ev) {
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int deltaX = x - mTouchDownX;
        int deltaY = y - mTouchDownY;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        if (absX > 20 || absY > 20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true so the view receives the rest of the gesture. Masking the action drops
     * the pointer-index bits, so secondary finger events match the POINTER cases.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                // Set after onTouchDown; a real move, a second finger or a cancel clears it, so
                // the release then triggers no click.
                isClickAction = true;
                Log.d(TAG, "onTouchEvent ACTION_DOWN!");
                if (mOnPtzOrientationListener != null) mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_DOWN, false);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                if (isRealMove(event)) {
                    isClickAction = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                isClickAction = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch is no click; its stop is sent as on a release.
                isClickAction = false;
            case MotionEvent.ACTION_UP:
                mode = MODE.NONE;
                // If a direction is active, its stop is sent with the same orientation and false;
                // otherwise a plain touch-up is reported.
                if (mOnPtzOrientationListener != null) {
                    if (mOrienAction.start) {
                        mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
                        mOrienAction.start = false;
                    } else {
                        mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_UP, false);
                    }
                }

                if (isClickAction) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends zoom mode, and if the last shrink left the view smaller than the screen, it
                // starts the grow-back animation.
                mode = MODE.NONE;
                if (isScaleAnim) doScaleAnim();
                break;
        }
        return true;
    }

    /**
     * 判断多点触屏
     *
     * @param event
     */
    void onPointerDown(MotionEvent event) {
        Log.d(TAG, "onPointerDown");
        // Zoom starts only when exactly two pointers are down; a third finger leaves the mode as
        // it was.
        if (event.getPointerCount() == 2) {// 两个手指
            mode = MODE.ZOOM;
            beforeLenght = getDistance(event);// 获取两点的距离
        }
    }

    /**
     * 按下
     * @param event
     */
    void onTouchDown(MotionEvent event) {
        mode = MODE.DRAG;
        current_x = (int) event.getRawX();
        current_y = (int) event.getRawY();
        mTouchDownX = (int) event.getRawX();
        mTouchDownY = (int) event.getRawY();
        start_x = (int) event.getX();
        // start_x comes from the view-relative position, and start_y from the raw Y minus the
        // view's top; both are offsets of the finger within the view.
        start_y = current_y - getTop();
    }

    /**
     * 手指移动时
     * @param event
     */
    void onTouchMove(MotionEvent event) {
        int left, top, right, bottom;
        if (mode == MODE.DRAG) {// 拖动
            // The new bounds place the view so the grab offset sits under the previous raw
            // position, so the view trails the finger by one event.
            left = current_x - start_x;
            right = current_x + getWidth() - start_x;
            top = current_y - start_y;
            bottom = current_y - start_y + getHeight();
            // Clamps a movable axis so no gap opens at a screen edge. For example, with screen_W
            // 1080 and a 2160 px wide view dragged to left -1500, right becomes 660 <= 1080, so
            // the bounds snap to -1080..1080.
            if (isControl_H) {
                if (left >= 0) {// 左移动到尽头
                    left = 0;
                    right = getWidth();
                }
                if (right <= screen_W) {// 右移动到尽头(left + 图片width = screen_W)
                    left = screen_W - this.getWidth();
                    right = screen_W;
                }
            } else {
                // An axis that is not movable keeps its current bounds.
                left = this.getLeft();
                right = this.getRight();
            }
            if (isControl_V) {
                if (top >= 0) {
                    top = 0;
                    bottom = getHeight();
                }
                if (bottom <= screen_H) {
                    top = screen_H - this.getHeight();
                    bottom = screen_H;
                }
            } else {
                top = this.getTop();
                bottom = this.getBottom();
            }

            current_x = (int) event.getRawX();
            current_y = (int) event.getRawY();

            // When neither axis can move, the drag is read as a direction instead.
            if (isControl_H || isControl_V) {
                this.setPosition(left, top, right, bottom);
            } else {
                // 四个方向判断
                if (mOnPtzOrientationListener != null) {
                    int deltaX = current_x - mTouchDownX;
                    int deltaY = current_y - mTouchDownY;
                    int absX = Math.abs(deltaX);
                    int absY = Math.abs(deltaY);
                    // The displacement is measured from the touch-down point, and the larger axis
                    // picks the direction. For example, dx -50 and dy 20 gives PTZ_ORIENT_LEFT.
                    if (absX > CONTROL_THREHOLD || absY > CONTROL_THREHOLD) {
                        OrienAction orienAction = new OrienAction();
                        if (absX > absY) {
                            if (deltaX > 0) {
                                orienAction.orientation = PTZ_ORIENT_RIGHT;
                                orienAction.start = true;
                            } else {
                                orienAction.orientation = PTZ_ORIENT_LEFT;
                                orienAction.start = true;
                            }
                        } else {
                            if (deltaY > 0) {
                                orienAction.orientation = PTZ_ORIENT_DOWN;
                                orienAction.start = true;
                            } else {
                                orienAction.orientation = PTZ_ORIENT_UP;
                                orienAction.start = true;
                            }
                        }
                        // The same direction as the one already started returns early, so the
                        // listener gets one start per direction.
                        if (mOrienAction.start == orienAction.start && orienAction.orientation == mOrienAction.orientation) {
                            return;
                        }
                        // When switching directions, the old direction is stopped before the new
                        // one is started.
                        if (mOrienAction.start && orienAction.orientation != mOrienAction.orientation) {
                            mOnPtzOrientationListener.OnPtzOrientation(DragImageView.this, mOrienAction.orientation, false);
                        }
                        mOrienAction = orienAction;
                        mOnPtzOrientationListener.OnPtzOrientation(DragImageView.this, orienAction.orientation, true);
                    }
                }
            }
        } else if (mode == MODE.ZOOM) {
            afterLenght = getDistance(event);// 获取两点的距离
            double gapLenght = afterLenght - beforeLenght;// 变化的长度
            // Changes of 5 px or less are ignored. For example, a distance of 200 going to 212
            // gives a scale of 1.06.
            if (Math.abs(gapLenght) > 5f) {
                scale_temp = afterLenght / beforeLenght;// 求的缩放的比例
                setScale(scale_temp);
                beforeLenght = afterLenght;
            }
        }
    }

    /**
     * 两点的距离
     */
    float getDistance(MotionEvent event) {
        // Uses pointers 0 and 1 only; the caller must make sure at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 设置显示的位置 根据图片坐标设置显示范围
     */
    private void setPosition(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
    }

    /**
     * 设置缩放Matrix
     *
     * @param scale
     */
    public void setScale(float scale) {
        // Each edge moves by a quarter of the size change, so the width changes by half of width *
        // |1 - scale|. For example, width 1000 at scale 1.06 gives disX 60 / 4 = 15, so the view
        // grows 30 px.
        int disX = (int) (this.getWidth() * Math.abs(1 - scale)) / 4;// 缩放后x轴变化的长度
        int disY = (int) (this.getHeight() * Math.abs(1 - scale)) / 4;// 缩放后y轴变化的长度

        if (scale > 1) {// 放大
            // The check happens before growing, so the last step can push the width past MAX_W.
            if (getWidth() <= MAX_W) {
                current_Left = this.getLeft() - disX;
                current_Top = this.getTop() - disY;
                current_Right = this.getRight() + disX;
                current_Bottom = this.getBottom() + disY;
                // 用来放大
                this.setPosition(current_Left, current_Top, current_Right,
                        current_Bottom);
                // 已经在控制垂直移动
                if ((current_Top <= 0) && (current_Bottom >= screen_H)) {
                    isControl_V = true;
                } else {
                    isControl_V = false;
                }
                // 已经在控制水平移动
                if ((current_Left <= 0) && (current_Right >= screen_W)) {
                    isControl_H = true;
                } else {
                    isControl_H = false;
                }
            }
        } else if (scale < 1) {// 缩小
            // When shrinking on an axis that covers the screen, an edge that would come off its
            // screen edge is pinned there. The opposite edge then moves by twice the step, so the
            // size shrinks as much as in a centred step. If that edge then comes off its own
            // screen edge too, it is pinned as well and the axis stops being movable.
            if (getWidth() >= MIN_W) {
                current_Left = this.getLeft() + disX;
                current_Top = this.getTop() + disY;
                current_Right = this.getRight() - disX;
                current_Bottom = this.getBottom() - disY;

                if (isControl_V && (current_Top > 0)) {// 防止上移
                    current_Top = 0;
                    current_Bottom = this.getBottom() - 2 * disY;
                    if (current_Bottom < screen_H) {
                        current_Bottom = screen_H;
                        isControl_V = false;
                    }
                }
                if (isControl_V && (current_Bottom < screen_H)) {// 防止下移
                    current_Bottom = screen_H;
                    current_Top = this.getTop() + 2 * disY;
                    if (current_Top > 0) {
                        current_Top = 0;
                        isControl_V = false;
                    }
                }
                if (isControl_H && (current_Left >= 0)) {// 防止左移
                    current_Left = 0;
                    current_Right = this.getRight() - 2 * disX;
                    if (current_Right <= screen_W) {// 图片宽度小于或等于原始图片宽度
                        current_Right = screen_W;
                        isControl_H = false;
                    }
                }
                if (isControl_H && (current_Right <= screen_W)) {// 防止右移
                    current_Right = screen_W;
                    current_Left = this.getLeft() + 2 * disX;
                    if (current_Left >= 0) {
                        current_Left = 0;
                        isControl_H = false;
                    }
                }
                // Both branches apply the same bounds; only a shrink that leaves neither axis
                // movable arms the grow-back animation.
                if ((!isControl_H) && (!isControl_V)) {
                    setPosition(current_Left, current_Top, current_Right,
                            current_Bottom);
                    isScaleAnim = true;
                } else {
                    setPosition(current_Left, current_Top, current_Right,
                            current_Bottom);
                }
            }
        }
    }

    public void doScaleAnim() {
        // Captures the current size and bounds; the task then grows them toward the screen size on
        // a background thread.
        myAsyncTask = new MyAsyncTask(screen_W, getWidth(), getHeight());
        myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
        myAsyncTask.execute();
        isScaleAnim = false;
    }

    /**
     * Steps the edges outward until both width and height reach the screen size, reading screen_H
     * from the enclosing view. setActivity must have been called, because each step is posted
     * through mActivity.
     */
    class MyAsyncTask extends AsyncTask<Void, Integer, Void> {// 缩小动画

        private float STEP = 1;
        private int bottom;
        private int right;
        private int left;
        private int top;
        private int screen_W;
        private int current_Width, current_Height;
        private float scale_WH;
        private float step_H;
        private float step_V;

        public void setLTRB(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public MyAsyncTask(int screen_W, int current_Width, int current_Height) {
            super();
            this.screen_W = screen_W;
            this.current_Width = current_Width;
            this.current_Height = current_Height;
            // The vertical step is the horizontal step times height / width, so 1 px horizontally
            // becomes 0.5 px vertically for a 2:1 view.
            scale_WH = (float) current_Height / current_Width;
            step_H = STEP;
            step_V = STEP * scale_WH;
            Log.d(TAG, "step_H:" + step_H + " step_V:" + step_V);
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (((current_Width < screen_W) || (current_Height < screen_H))) {
                if (left > 0) {
                    // Compound assignment casts back to int, so fractional steps still move whole
                    // pixels; for example, top 10 minus step_V 0.5 gives 9.5, stored as 9.
                    left -= step_H;
                }
                if (top > 0) {
                    top -= step_V;
                }
                if (right < screen_W) {
                    right += step_H;
                }
                if (bottom < screen_H) {
                    bottom += step_H;
                }

                Log.i("doInBackground", "left:" + left + "///////right:" + right
                        + "////////top:" + top + "//////bottom:" + bottom);
                current_Width = right - left;
                current_Height = bottom - top;
                // Called directly from the background thread rather than through publishProgress,
                // so onProgressUpdate hands the layout call to the UI thread itself.
                onProgressUpdate(left, top, right, bottom);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setPosition(values[0], values[1], values[2], values[3]);
                }
            });
        }
    }

    /**
     * Codes passed as the second argument to the listener: 0 to 3 are directions, and 4 and 5
     * report touch down and touch up.
     */
    public static final int PTZ_ORIENT_UP = 0;
    public static final int PTZ_ORIENT_DOWN = 1;
    public static final int PTZ_ORIENT_LEFT = 2;
    public static final int PTZ_ORIENT_RIGHT = 3;
    public static final int PTZ_TOUCH_DOWN = 4;
    public static final int PTZ_TOUCH_UP = 5;

    /**
     * Raw displacement in pixels needed before a swipe counts as a direction. Because it is above
     * the 20 px click threshold, a move between 20 and 30 px is neither a click nor a direction.
     */
    public final int CONTROL_THREHOLD = 30;

    /**
     * Records the last direction sent and whether its start is still waiting for a stop.
     */
    public class OrienAction {
        public int orientation;
        public boolean start;

        public OrienAction() {
        }
    }

    /**
     * Starts with orientation 0 and no start pending, so the first direction is always sent.
     */
    private OrienAction mOrienAction = new OrienAction();

    private DragTextureView.OnPtzOrientationListener mOnPtzOrientationListener = null;

    /**
     * Passing null turns off all direction and touch callbacks.
     */
    public void setOnPtzOrientationListener(DragTextureView.OnPtzOrientationListener mListener) {
        mOnPtzOrientationListener = mListener;
    }

    /**
     * Sets the same limits and size as the layout listener but does not post a stored image.
     * Because it makes screen_H nonzero, the layout listener then does nothing, so it must be
     * called before setImage for the image to be scaled.
     */
    public void setWidthAndHright(int w, int h){
        MAX_W = w * 5;
        MAX_H = h * 5;
        MIN_W = w / 2;
        MIN_H = h / 2;
        setScreen_H(h);
        setScreen_W(w);
    }

}
