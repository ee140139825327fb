/*
 * Draws a day-long time axis that can be scrolled and zoomed. It shows a window of MAX_STEP_NUM
 * steps of mStepSec seconds each, with tick marks, time labels, a red centre marker and coloured
 * bands for the record periods held in a DatePeriodBean. Every change to the window (scroll,
 * pinch, SetCurPos, added periods) repaints an off-screen bitmap through drawDegreeOnCanvas, which
 * clears it, draws the border lines and centre marker, then calls drawScale; onDraw only copies
 * that bitmap to the screen. Touches reach onTouch, which hands single-pointer events to a
 * GestureDetector and multi-pointer events to a ScaleGestureDetector; both edit the shared
 * mStartSec, mStepSec and mCurPos. When a single finger lifts, the listener receives the date and
 * the centre time split into hours, minutes and seconds.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.bean.DatePeriodBean;

public class TimeAxisView extends View implements View.OnTouchListener {
    private final String TAG = "TimeAxisView";
    private Path path;
    private Paint paint;
    private Bitmap mSnapshot;
    private int mXSize;
    private int mYSize;
    private boolean isEditable;
    private OnTimeAxisViewListener mOnTimeAxisViewListener;
    private Canvas cacheCanvas;
    private Paint cachePaint;
    private Bitmap cacheBitmap;
    private Bitmap bgbm;

    /**
     * Second of the day under the centre marker. onScroll sets it to mStartSec + mStepSec *
     * MAX_STEP_NUM / 2, and onScale re-centres the window around that same second.
     */
    private int mCurPos = 43200; //当前位置
    /**
     * Seconds between adjacent ticks. onScale keeps it within 5..3600, so the window spans 100 s
     * to 20 h; the default 360 gives a 2 h window.
     */
    private int mStepSec = 360; //一个步长
    /**
     * Replaced in init by a bean for the current date; its three period lists are what drawScale
     * paints as bands.
     */
    private DatePeriodBean mDatePeriodBean = new DatePeriodBean(2020,2,16);
    /**
     * Steps across the view width; one step is getWidth()/20 pixels after integer division.
     */
    private static final int MAX_STEP_NUM = 20;
    /**
     * Second of the day at the left edge. It goes negative when the window starts before midnight;
     * onScroll keeps it within -10*mStepSec .. 86400 - 10*mStepSec, so the centre stays inside the
     * day.
     */
    private int mStartSec;
    /**
     * True from the first onScroll of a drag until the next ACTION_DOWN or ACTION_UP; while it is
     * set, SetCurPos ignores updates.
     */
    private boolean mScrolling = false;
    /**
     * Tick lengths in pixels; drawScale recomputes both from the view height on every draw.
     */
    private int shortLen = 20 ;
    private int longLen = 40;

    private Paint keduPaint;
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    private Paint bgPaint;
    private GestureDetector mGestureDetector;
    private int mYear;
    private int mMonth;

    public TimeAxisView(Context context) {
        super(context);
        init(context);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        keduPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        keduPaint.setStrokeWidth(3);
        keduPaint.setColor(Color.parseColor("#969696"));
        keduPaint.setStyle(Paint.Style.STROKE);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStrokeWidth(3);
        bgPaint.setColor(Color.parseColor("#ffffffff"));
        bgPaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(context,mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context,mSimpleOnScaleGestureListener);

        long msec = System.currentTimeMillis();
        long nowsec = msec/1000;
        long datesecOffset = nowsec % (24*3600);
        Log.d(TAG, "msec:"+msec+" nowsec:"+nowsec+" datesecOffset:"+datesecOffset);

        Calendar calendar =Calendar.getInstance();
        Log.d(TAG, "time:"+String.format("%d:%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND)));
        // Calendar.MONTH counts from zero, hence the +1 here and for mMonth.
        mDatePeriodBean = new DatePeriodBean(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        // Local time of day in seconds, e.g. 14:30:15 gives 14*3600 + 30*60 + 15 = 52215.
        mCurPos = calendar.get(Calendar.HOUR_OF_DAY)*60*60+calendar.get(Calendar.MINUTE)*60+calendar.get(Calendar.SECOND);
        // Centre the window on now. Near the day's start or end the window may extend past the
        // day, as a scroll allows, so mCurPos stays at the window centre.
        if (mCurPos >= mStepSec * MAX_STEP_NUM / 2){
            if ((24*3600 - mCurPos) >= (mStepSec * MAX_STEP_NUM / 2)){
                mStartSec = mCurPos - mStepSec * MAX_STEP_NUM / 2;
            }else {
                mStartSec = mCurPos - mStepSec * MAX_STEP_NUM / 2;
            }
        }else {
            mStartSec = mCurPos - mStepSec * MAX_STEP_NUM / 2;
        }
    }

    /**
     * Only swaps the bean; nothing is redrawn until RedrawAllPeriod or a gesture repaints the
     * buffer.
     */
    public void SetDatePeriodBean(DatePeriodBean datePeriodBean) {
        mDatePeriodBean = datePeriodBean;
    }

    /**
     * Before the first onDraw, mBufferCanvas is null, so only invalidate runs; onDraw then builds
     * the buffer with the current bean.
     */
    public void RedrawAllPeriod(){
        drawDegreeOnCanvas(mBufferCanvas);
        invalidate();
    }

    public int GetCurPeriodDate(){
        return mDatePeriodBean.GetDateNum();
    }

    /**
     * Repaints the buffer but does not invalidate, so the new band shows at the next invalidate
     * (RedrawAllPeriod, scroll or zoom). The same holds for the two methods below.
     */
    public void AddCommonRecordTimePeriod(int start, int len){
        mDatePeriodBean.AddCommonRecordTimePeriod(start, len);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    public void AddSoundAlarmRecordTimePeriod(int start, int len){
        mDatePeriodBean.AddSoundAlarmRecordTimePeriod(start, len);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    public void AddMoveAlarmRecordTimePeriod(int start, int len){
        mDatePeriodBean.AddMoveAlarmRecordTimePeriod(start, len);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown");
            // Returning true for the down event makes onTouch return true, so the view keeps
            // receiving the rest of the gesture and scroll events can arrive.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d(TAG, "onShowPress");
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onSingleTapUp x:"+e.getX()+" y:"+e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "onScroll distanceX:"+distanceX+" distanceY:"+distanceY);
            mScrolling = true;
            // Pixels per step, e.g. 1000 px wide gives 50.
            int xStepPx = getWidth()/MAX_STEP_NUM;
            // Converts the finger's pixel distance into seconds, e.g. distanceX 25 px with 50 px
            // steps and mStepSec 360 adds 180 s. A positive distanceX (finger moving left) moves
            // the window later in the day; the compound assignment truncates the result to int.
            mStartSec += distanceX/xStepPx * mStepSec;
            // Keeps the centre at or after 00:00: a start of -10 steps puts midnight exactly under
            // the marker. The upper clamp likewise stops the centre at 86400.
            if (mStartSec < -(mStepSec * 10)){
                mStartSec = -(mStepSec * 10);
            }
            if (mStartSec > 86400 - (mStepSec * 10)){
                mStartSec = 86400 - (mStepSec * 10);
            }

            // mBufferCanvas exists only after the first onDraw; before that, the new position is
            // drawn when the buffer is created.
            if (mBufferCanvas!=null) {
                drawDegreeOnCanvas(mBufferCanvas);
                invalidate();
            }
            // Recomputed after the clamps so the reported centre matches the drawn window; 20 here
            // equals MAX_STEP_NUM.
            mCurPos = mStartSec + mStepSec * 20 / 2;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG, "onFling velocityX:" + velocityX +" velocityY:"+velocityY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "onDoubleTap");
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d(TAG, "onDoubleTapEvent");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "onSingleTapConfirmed");
            return true;
        }
    };

    /**
     * View.onTouchEvent is not overridden, so this runs only if the view is registered with
     * setOnTouchListener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            mScrolling = false;
        }
        int cnt = event.getPointerCount();
        Log.e(TAG,"pointcnt:"+cnt+" -------------------------------------");
        // Two or more pointers go only to the scale detector, so a pinch never scrolls, and
        // lifting during a pinch does not report a time.
        if (cnt > 1){ //magnify
            return mScaleGestureDetector.onTouchEvent(event);
        } else {
            boolean ret = mGestureDetector.onTouchEvent(event);
            // Fires after any single-finger gesture, including a plain tap, and reports the
            // current centre.
            if (event.getAction() == MotionEvent.ACTION_UP){
                mScrolling = false;
                if (mOnTimeAxisViewListener!=null) {
                    // mCurPos 52215 is reported as 14, 30, 15; at the far right clamp, mCurPos
                    // 86400 is reported as 24, 0, 0.
                    mOnTimeAxisViewListener.OnTimeAxisChanged(mDatePeriodBean.year, mDatePeriodBean.month, mDatePeriodBean.day, mCurPos / 3600, (mCurPos % 3600) / 60, mCurPos % 60);
                }
            }
            return ret;
        }
    }

    private boolean mScaleValid = false;

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.e(TAG,"onScaleBegin -------------------------------");
            // Allows one step change for this pinch; the super call returns true so the detector
            // goes on with the gesture.
            mScaleValid = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            //缩放的比例分为x轴和y轴
            float xFactor = detector.getCurrentSpanX() / detector.getPreviousSpanX();
            float yFactor = detector.getCurrentSpanY() / detector.getPreviousSpanY();
            Log.e(TAG,"xFactor = " + xFactor + ",yFactor = " + yFactor);
            float scaleFactor = detector.getScaleFactor();
            Log.e(TAG,"scaleFactor = " + scaleFactor);
            Log.e(TAG,"mStepSec:"+mStepSec + " mScaleValid:"+mScaleValid);

            // Acts once per pinch, on the first onScale where the horizontal span has changed;
            // mScaleValid is cleared at once, so the remaining callbacks of this gesture change
            // nothing.
            if (mScaleValid && xFactor != 1.0) {
                mScaleValid = false;
                // The increment is the largest of 1800, 600, 300, 60, 30, 10 that is below the
                // current step, or 5; e.g. mStepSec 360 gives 300.
                int ent = 30;
                if (mStepSec > 1800){
                    ent = 1800;
                }else if (mStepSec > 600) {
                    ent = 600;
                } else if (mStepSec > 300) {
                    ent = 300;
                } else if (mStepSec > 60) {
                    ent = 60;
                } else if (mStepSec > 30){
                    ent = 30;
                } else if (mStepSec > 10){
                    ent = 10;
                } else {
                    ent = 5;
                }
                // The current centre second, used after the change to keep the same time under the
                // marker.
                int midSec = mStartSec + (mStepSec * MAX_STEP_NUM / 2);

                // Spreading the fingers (xFactor > 1) shrinks the step and zooms in; pinching
                // grows it and zooms out.
                if (xFactor > 1.0) {
                    Log.e(TAG,"----> decrease:"+ent);
                    mStepSec -= ent;
                } else {
                    Log.e(TAG,"----> increase:"+ent);
                    mStepSec += ent;
                    // Rounds down to a multiple of the increment, e.g. 360 + 300 = 660 becomes
                    // 600. Zooming in from 360 gives 360 - 300 = 60.
                    mStepSec -= mStepSec % ent;
                }

                if (mStartSec < 0){
                    mStartSec = 0;
                }
                if (mStepSec < 0){
                    mStepSec = -mStepSec;
                }
                // Final range 5..3600 s; e.g. zooming out from 3600 gives 5400, which becomes
                // 3600, and zooming in from 5 gives 0, which becomes 5.
                if (mStepSec < 5){
                    mStepSec = 5;
                }
                if (mStepSec > 3600){
                    mStepSec = 3600;
                }
                // Re-centres on midSec with the new width; e.g. midSec 43200 and step 600 give
                // mStartSec 43200 - 6000 = 37200. This start is not clamped.
                mStartSec = midSec - (mStepSec * MAX_STEP_NUM / 2);
                Log.e(TAG,"---> mStepSec:"+mStepSec + " mScaleValid:"+mScaleValid);
                if (mBufferCanvas!=null) {
                    drawDegreeOnCanvas(mBufferCanvas);
                    invalidate();
                }
            }
            // SimpleOnScaleGestureListener.onScale returns false, so the detector keeps measuring
            // spans from the gesture start rather than from the last event.
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.e(TAG,"onScaleEnd -------------------------------");
            mScaleValid = false;
            super.onScaleEnd(detector);
        }
    };
    private ScaleGestureDetector mScaleGestureDetector;

    private int[] mArea;
    private ArrayList<Rect> mAreaList = new ArrayList<>();
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Paints the record bands, then the ticks and labels, for the window starting at start_sec.
     * Drawn only into the buffer by drawDegreeOnCanvas.
     */
    private void drawScale(Canvas canvas, int start_sec){
        int xStepPx = getWidth()/MAX_STEP_NUM;
        // First step-aligned second after start_sec, e.g. start 40000 and step 360: 40000 % 360 =
        // 40, so secPos = 40320. An aligned start such as 39960 gives 40320 as well, so no tick is
        // drawn on the left edge itself.
        int secPos = start_sec + mStepSec - start_sec % mStepSec;
        // Pixel position of secPos: with 50 px steps, (360 - 40) / 360 * 50 = 44.
        int nPos = (int) ((mStepSec - start_sec % mStepSec)/(float)mStepSec * xStepPx);
        int txtHeight = xStepPx;
        // Long ticks take a quarter of the height from the top and bottom edges; short ticks take
        // half of that.
        longLen = getHeight()/4;
        shortLen = longLen / 2;
        Log.d(TAG, "mStepSec:"+mStepSec+" startSec:"+start_sec);
        // Interval in seconds between long, labelled ticks, chosen from the step. E.g. step 360
        // gives 1800, so every fifth 6-minute tick is long. Only steps below 10 keep 30, the one
        // case whose labels show seconds.
        int longLenDuration = 30;
        if (mStepSec >= 60*60){
            longLenDuration = 6 * 60 * 60;
        }else if (mStepSec >= 40 * 60){
            longLenDuration = 2 * 60 * 60;
        } else if (mStepSec >= 20 * 60){
            longLenDuration = 2 * 60 * 60;
        } else if (mStepSec >= 10 * 60){
            longLenDuration = 60 * 60;
        } else if (mStepSec >= 5 * 60){
            longLenDuration = 30 * 60;
        } else if (mStepSec >= 2 * 60){
            longLenDuration = 10 * 60;
        } else if (mStepSec >= 60){
            longLenDuration = 5 * 60;
        } else if (mStepSec >= 30){
            longLenDuration = 2 * 60;
        } else if (mStepSec >= 10){
            longLenDuration = 60;
        }
        Log.d(TAG, "longLenDuration:"+longLenDuration);
        Paint circlePaint;
        //draw common time period
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(2);
        circlePaint.setColor(0xAAAAAAAA);
        // Each period's start and end are converted to seconds from the window's left edge, then
        // scaled by width / (mStepSec * 20). E.g. a 1000 px width, step 360 and mStartSec 34200: a
        // period from 10:00 to 10:30 covers 250..500 px. Parts outside the window fall off the
        // canvas.
        ArrayList<DatePeriodBean.TimePeriod> periodList = mDatePeriodBean.mCommonTimePeriodList;
        for (DatePeriodBean.TimePeriod period : periodList) {
            int start = period.start.hour * 3600 + period.start.minute * 60 + period.start.second - mStartSec;
            int end = period.end.hour * 3600 + period.end.minute * 60 + period.end.second - mStartSec;
            canvas.drawRect(
                    (int) (start/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    1,
                    (int) (end/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    getHeight()-1,
                    circlePaint);
        }

        //draw sound alarm time period
        circlePaint.setColor(0xAA2AB9B7);
        // Drawn after the grey bands, so where periods overlap, the later translucent colour lies
        // on top; movement bands below are drawn last.
        ArrayList<DatePeriodBean.TimePeriod> soundAlarmPeriodList = mDatePeriodBean.mSoundAlarmTimePeriodList;
        for (DatePeriodBean.TimePeriod period : soundAlarmPeriodList) {
            int start = period.start.hour * 3600 + period.start.minute * 60 + period.start.second - mStartSec;
            int end = period.end.hour * 3600 + period.end.minute * 60 + period.end.second - mStartSec;
            canvas.drawRect(
                    (int) (start/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    1,
                    (int) (end/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    getHeight()-1,
                    circlePaint);
        }

        //draw move alarm time period
        circlePaint.setColor(0xAAFF8000);
        ArrayList<DatePeriodBean.TimePeriod> moveTimePeriodList = mDatePeriodBean.mMoveAlarmTimePeriodList;
        for (DatePeriodBean.TimePeriod period : moveTimePeriodList) {
            int start = period.start.hour * 3600 + period.start.minute * 60 + period.start.second - mStartSec;
            int end = period.end.hour * 3600 + period.end.minute * 60 + period.end.second - mStartSec;
            canvas.drawRect(
                    (int) (start/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    1,
                    (int) (end/((float)(mStepSec*MAX_STEP_NUM))*getWidth()),
                    getHeight()-1,
                    circlePaint);
        }

        // When 00:00 lies within the window's first step (start_sec in -step..0), the loop skips
        // it, so it gets its own long tick labelled 00:00 where midnight is.
        if (secPos == mStepSec && start_sec <= 0) {
            // E.g. start -100 with step 360: secPos is 360, nPos is 63, and midnight lands at 63 -
            // 50 = 13 px; the value is kept at least 1 so the line stays on screen.
            int zeroPos = Math.max(1, nPos - xStepPx);
            canvas.drawLine(zeroPos,1,zeroPos,longLen,keduPaint);
            canvas.drawLine(zeroPos,getHeight()-1-longLen,zeroPos,getHeight()-1,keduPaint);
            String label;
            if (longLenDuration < 60){
                int labelSec = secPos - mStepSec;
                label = String.format("%02d:%02d:%02d", labelSec/3600,(labelSec%3600)/60,labelSec%60);
            } else {
                label = String.format("%02d:%02d", (secPos - mStepSec) / 3600, (secPos - mStepSec) % 3600 / 60);
            }

            Paint txtPaint = new Paint();
            txtPaint.setStrokeWidth(2);
            txtPaint.setColor(Color.BLUE);
            txtPaint.setTextSize(xStepPx);
            canvas.drawText(label, 1, getHeight()/2+txtHeight/2, txtPaint);
        }
        // One tick per step, drawn at most MAX_STEP_NUM times; seconds before midnight are skipped
        // but still advance the position.
        for (int i = 0; i < MAX_STEP_NUM; i ++) {
            // Once secPos passes 86400, both counters stop advancing, so the remaining iterations
            // draw nothing and no ticks appear past the end of the day.
            if (secPos <= 86400) {
                if (secPos >= 0) {
                    // Only multiples of longLenDuration get a long tick and a label, e.g. with
                    // step 360, only 10:00, 10:30 and so on.
                    if ((secPos % longLenDuration) == 0) {
                        canvas.drawLine(nPos, 1, nPos, longLen, keduPaint);
                        canvas.drawLine(nPos, getHeight() - 1 - longLen, nPos, getHeight() - 1, keduPaint);
                        String label;
                        if (longLenDuration < 60){
                            int labelSec = secPos;
                            label = String.format("%d:%02d:%02d", labelSec/3600,(labelSec%3600)/60,labelSec%60);
                        } else {
                            label = String.format("%d:%02d", secPos / 3600, secPos % 3600 / 60);
                        }

                        Paint txtPaint = new Paint();
                        txtPaint.setStrokeWidth(2);
                        txtPaint.setColor(Color.BLUE);
                        txtPaint.setTextSize(xStepPx);
                        // The label starts one step left of its tick and is clamped to 0 at the
                        // left edge. Its text size equals one step's width, and its baseline sits
                        // half a step below the middle of the view.
                        int textPos = nPos - xStepPx;
                        if (textPos < 0) {
                            textPos = 0;
                        }
                        canvas.drawText(label, textPos, getHeight() / 2 + txtHeight / 2, txtPaint);
                    } else {
                        canvas.drawLine(nPos, 1, nPos, shortLen, keduPaint);
                        canvas.drawLine(nPos, getHeight() - 1 - shortLen, nPos, getHeight() - 1, keduPaint);
                    }
                }
                nPos += xStepPx;
                secPos += mStepSec;
            }
        }
        // secPos reaches mStepSec * MAX_STEP_NUM only when the loop began at 0 and made all 20
        // steps. The start formula yields 0 for start_sec in (-2*mStepSec, -mStepSec].
        if (secPos == mStepSec * MAX_STEP_NUM){
            canvas.drawLine(getWidth()-1,1,getWidth()-1,longLen,keduPaint);
            canvas.drawLine(getWidth()-1,getHeight()-1-longLen,getWidth()-1,getHeight()-1,keduPaint);
            String label;
            if (longLenDuration < 60){
                int labelSec = secPos - mStepSec;
                label = String.format("%d:%02d:%02d", labelSec/3600,(labelSec%3600)/60,labelSec%60);
            } else {
                label = String.format("%d:%02d", secPos / 3600, secPos % 3600 / 60);
            }

            Paint txtPaint = new Paint();
            txtPaint.setStrokeWidth(2);
            txtPaint.setColor(Color.BLUE);
            txtPaint.setTextSize(xStepPx);
            canvas.drawText(label, getWidth()-1-xStepPx-xStepPx, getHeight()/2+txtHeight/2, txtPaint);
        }
    }

    /**
     * Rebuilds the whole buffer in the order clear, border lines, centre marker, then drawScale.
     * It does nothing while the buffer is missing.
     */
    private void drawDegreeOnCanvas(Canvas canvas){
        if (canvas == null){
            return;
        }

        // Clears to full transparency first; otherwise, old ticks and bands would stay under the
        // new ones.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint circlePaint;
        int xStepPx = getWidth()/MAX_STEP_NUM;
        // The top and bottom border lines cover only the part of the window that lies inside the
        // day.
        if (mStartSec >= 0){
            // Pixels from the left edge to 24:00, e.g. mStartSec 84000 and step 360 with 50 px
            // steps: 2400 / 360 * 50 = 333 px.
            int endpos = (int) ((86400 - mStartSec)/(float)(mStepSec) * xStepPx);
            if (endpos >= getWidth()){
                canvas.drawLine(0,1,getWidth(),1,keduPaint);
                canvas.drawLine(0,getHeight()-1,getWidth(),getHeight()-1,keduPaint);
            }else {
                canvas.drawLine(0, 1, endpos, 1, keduPaint);
                canvas.drawLine(0, getHeight() - 1, endpos, getHeight() - 1, keduPaint);
            }
        }else {
            // Pixel position of 00:00, e.g. mStartSec -1800: 1800 / 360 * 50 = 250 px; the lines
            // run from there to the right edge.
            int nBeginPos = (int) (-mStartSec/(float)(mStepSec) * xStepPx);
            canvas.drawLine(nBeginPos,1,getWidth(),1,keduPaint);
            canvas.drawLine(nBeginPos,getHeight()-1,getWidth(),getHeight()-1,keduPaint);
        }
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(2);
        circlePaint.setColor(Color.RED);
        // A red line with a triangle at each end, at the view's horizontal middle, marks mCurPos.
        int nEntryStart = getWidth()/2;
        Path path = new Path();
        int triHeight = 15;
        path.moveTo(nEntryStart - triHeight, 1);
        path.lineTo(nEntryStart + triHeight, 1);
        path.lineTo(nEntryStart, triHeight);
        path.setFillType(Path.FillType.WINDING);
        path.close();
        canvas.drawPath(path, circlePaint);
        canvas.drawLine(nEntryStart,1,nEntryStart,getHeight()-1,circlePaint);
        path.reset();
        path.moveTo(nEntryStart-triHeight, getHeight()-1);
        path.lineTo(nEntryStart+triHeight,getHeight()-1);
        path.lineTo(nEntryStart,getHeight()-triHeight);
        path.setFillType(Path.FillType.WINDING);
        path.close();
        canvas.drawPath(path, circlePaint);

        drawScale(canvas, mStartSec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The buffer is created at the size of the first draw and again whenever the view's size
        // differs from it. createBitmap rejects a zero width or height, so the view needs a
        // non-zero size by then.
        if (this.mBufferBitmap == null || this.mBufferBitmap.getWidth() != getWidth() || this.mBufferBitmap.getHeight() != getHeight()) {
            this.mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.mBufferCanvas = new Canvas(this.mBufferBitmap);
            drawDegreeOnCanvas(mBufferCanvas);
        }

        if (this.mBufferBitmap == null)
            return;

        // Only copies the prepared buffer; every change to the axis must repaint mBufferCanvas
        // first, or the old image stays on screen.
        canvas.drawBitmap(this.mBufferBitmap, 0.0f, 0.0f, null);
    }

    public void setOnTimeAxisViewListener(OnTimeAxisViewListener onTimeAxisViewListener){
        mOnTimeAxisViewListener = onTimeAxisViewListener;
    }

    /**
     * A position update from outside, in seconds of the day. It is ignored during a drag so it
     * cannot fight the finger.
     */
    public void SetCurPos(int pos){
        if (mScrolling){
            return;
        }
        // Only forward moves are taken, and the window shifts by the same amount, e.g. mCurPos
        // 43200 and pos 43210 move mStartSec from 39600 to 39610; a smaller pos leaves everything
        // as it is.
        if (pos > mCurPos) {
            mStartSec += pos - mCurPos;
            mCurPos = pos;
            // Same end-of-day clamp as onScroll; mCurPos has already taken pos, so after the clamp
            // it can lie right of the drawn centre.
            if (mStartSec > 86400 - (mStepSec * 10)){
                mStartSec = 86400 - (mStepSec * 10);
            }
            if (mBufferCanvas!=null) {
                drawDegreeOnCanvas(mBufferCanvas);
                invalidate();
            }
        }
    }

}
