/*
 * Builds a pan-tilt-zoom control pad in one of three variants chosen by an XML attribute. Portrait
 * has direction arrows, cruise buttons and zoom buttons; one landscape variant has arrows only;
 * the other has zoom buttons only. After asynchronous inflation, only the widgets present in the
 * chosen layout are looked up and wired. Arrow and zoom buttons share one touch listener that
 * reports a start on press and a stop on release or cancel, so the owner can run movement exactly
 * as long as the finger is down. Cruise buttons use a click listener, and all events are dropped
 * while no callback is set.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;

import com.dorsavik.s680.LocalAlbum.LuBasicView;
import com.dorsavik.s680.R;
import com.noober.background.drawable.DrawableCreator;

import object.p2pipcam.utils.MyUtil;

public class LuPTZControlView extends LuBasicView {
    private Context             m_context = null;

    /**
     * Receiver for every control event. It is null until setCallback is called, and each call site
     * checks it.
     */
    LuPTZControlViewCallback  mInterface = null;

    /**
     * Highlight overlays shown while the matching arrow is held. They stay null in the zoom-only
     * layout.
     */
    private ImageView mUpMaskImgView = null;
    private ImageView mDownMaskImgView = null;
    private ImageView mLeftMaskImgView = null;
    private ImageView mRightMaskImgView = null;
    private ImageButton mUpBtn = null;
    private ImageButton mDownBtn = null;
    private ImageButton mLeftBtn = null;
    private ImageButton mRightBtn = null;
    private ImageButton mHCruiseBtn = null;
    private ImageButton mVCruiseBtn = null;
    private ImageButton mZoominBtn = null;
    private ImageButton mZoomoutBtn = null;

    /**
     * Direction codes stored as each arrow's view tag and passed unchanged to willStartPTZ.
     */
    public static final int LuBtnDirectTag_up      = 0;
    public static final int LuBtnDirectTag_down    = 2;
    public static final int LuBtnDirectTag_left    = 4;
    public static final int LuBtnDirectTag_right   = 6;

    /**
     * Values of the first styleable attribute. 0 (portrait) is also the value used when no
     * attributes are given.
     */
    public static final int LuPTZControlType_portrait = 0;
    public static final int LuPTZControlType_land_direct = 1;
    public static final int LuPTZControlType_land_zoom = 2;
    private int mPTZType = LuPTZControlType_portrait;

    public LuPTZControlView(Context context) {
        super(context);
        Init(context, null);
    }

    public LuPTZControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);
    }

    public LuPTZControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context, attrs);
    }

    private void Init(Context context, AttributeSet attrs) {
        Log.d(TAG, "will oncreate LuPTZControlView enter");

        m_context = context;

        if (attrs != null) {
            TypedArray a = m_context.obtainStyledAttributes(attrs, R.styleable.LuPTZControlView);
            // first attribute of the styleable: control type
            mPTZType = a.getInt(0, 0);
            a.recycle();
        }

        // Any type other than the two landscape values keeps the portrait layout.
        int layoutid = R.layout.view_lu_ptz_control;
        if (mPTZType == LuPTZControlType_land_direct) {
            layoutid = R.layout.view_lu_land_ptz_control;
        } else if (mPTZType == LuPTZControlType_land_zoom) {
            layoutid = R.layout.view_lu_land_ptz_zoom;
        }

        AsyncLayoutInflater penInflater = new AsyncLayoutInflater(m_context);
        penInflater.inflate(layoutid, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View inflatedView, int resid, ViewGroup parent) {

                parent.addView(inflatedView);
                // Each block looks up only widgets that exist in the chosen layout. A missing id
                // would make findViewById return null, and the following setTag or listener call
                // would throw.
                if (mPTZType == LuPTZControlType_land_direct || mPTZType == LuPTZControlType_portrait) {
                    mUpMaskImgView = (ImageView) inflatedView.findViewById(R.id.top_mask_img_view);
                    mDownMaskImgView = (ImageView) inflatedView.findViewById(R.id.down_mask_img_view);
                    mLeftMaskImgView = (ImageView) inflatedView.findViewById(R.id.left_mask_img_view);
                    mRightMaskImgView = (ImageView) inflatedView.findViewById(R.id.right_mask_img_view);

                    mUpBtn = (ImageButton) inflatedView.findViewById(R.id.ptz_up_btn);
                    // The tag is read back in the touch listener to tell the callback which
                    // direction is pressed.
                    mUpBtn.setTag(LuBtnDirectTag_up);
                    mDownBtn = (ImageButton) inflatedView.findViewById(R.id.ptz_down_btn);
                    mDownBtn.setTag(LuBtnDirectTag_down);
                    mLeftBtn = (ImageButton) inflatedView.findViewById(R.id.ptz_left_btn);
                    mLeftBtn.setTag(LuBtnDirectTag_left);
                    mRightBtn = (ImageButton) inflatedView.findViewById(R.id.ptz_right_btn);
                    mRightBtn.setTag(LuBtnDirectTag_right);

                    mUpBtn.setOnTouchListener(mOnTouchListen);
                    mDownBtn.setOnTouchListener(mOnTouchListen);
                    mLeftBtn.setOnTouchListener(mOnTouchListen);
                    mRightBtn.setOnTouchListener(mOnTouchListen);
                }
                // Cruise buttons are wired only in portrait, so mHCruiseBtn and mVCruiseBtn stay
                // null in both landscape variants.
                if (mPTZType == LuPTZControlType_portrait) {
                    mHCruiseBtn = (ImageButton) inflatedView.findViewById(R.id.h_cruise_btn);
                    mVCruiseBtn = (ImageButton) inflatedView.findViewById(R.id.v_cruise_btn);

                    mHCruiseBtn.setOnClickListener(mOnClickedListen);
                    mVCruiseBtn.setOnClickListener(mOnClickedListen);
                }
                if (mPTZType == LuPTZControlType_land_zoom || mPTZType == LuPTZControlType_portrait) {
                    mZoominBtn = (ImageButton) inflatedView.findViewById(R.id.zoom_in_btn);
                    mZoomoutBtn = (ImageButton) inflatedView.findViewById(R.id.zoom_out_btn);

                    mZoominBtn.setOnTouchListener(mOnTouchListen);
                    mZoomoutBtn.setOnTouchListener(mOnTouchListen);
                }

                // Only the zoom-only landscape panel gets the 8dp rounded background.
                if (mPTZType == LuPTZControlType_land_zoom) {
                    Drawable drawable = new DrawableCreator.Builder()
                            .setCornersRadius(MyUtil.dip2px(m_context, 8))
                            .setSolidColor(ContextCompat.getColor(m_context, R.color.general_land_tool_bg))
                            .build();
                    inflatedView.setBackground(drawable);
                }

                Log.d(TAG, "will oncreate liveview devsetting exit");
            }
        });
    }

    private OnTouchListener mOnTouchListen = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true below consumes every event, so this listener receives the full press
            // and release sequence and the buttons' own click handling never runs.
            Log.d(TAG, "touch action " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Zoom buttons are matched by id first because they carry no tag, and the
                    // Integer cast further down would fail on a null tag.
                    if (v.getId() == R.id.zoom_in_btn) {
                        if (mInterface != null) {
                            mInterface.willStartDigitZoomin(true);
                        }
                    } else if (v.getId() == R.id.zoom_out_btn) {
                        if (mInterface != null) {
                            mInterface.willStartDigitZoomout(true);
                        }
                    } else {
                        // Example: pressing the left arrow reads tag 4, shows the left overlay and
                        // calls willStartPTZ(true, 4).
                        int tag = (Integer) v.getTag();
                        switch (v.getId()) {
                            case R.id.ptz_up_btn :
                                mUpMaskImgView.setVisibility(View.VISIBLE);
                                break;
                            case R.id.ptz_down_btn :
                                mDownMaskImgView.setVisibility(View.VISIBLE);
                                break;
                            case R.id.ptz_left_btn :
                                mLeftMaskImgView.setVisibility(View.VISIBLE);
                                break;
                            case R.id.ptz_right_btn :
                                mRightMaskImgView.setVisibility(View.VISIBLE);
                                break;
                        }
                        if (mInterface != null) {
                            mInterface.willStartPTZ(true, tag);
                        }
                    }
                    break;
                // Cancel is handled like release, so a gesture taken over by a parent still sends
                // the stop call and hides the overlay.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (v.getId() == R.id.zoom_in_btn) {
                        if (mInterface != null) {
                            mInterface.willStartDigitZoomin(false);
                        }
                    } else if (v.getId() == R.id.zoom_out_btn) {
                        if (mInterface != null) {
                            mInterface.willStartDigitZoomout(false);
                        }
                    } else {
                        // Release reads the same tag and sends it with start false, pairing with
                        // the press call so the owner can stop the matching direction.
                        int tag = (Integer) v.getTag();
                        switch (v.getId()) {
                            case R.id.ptz_up_btn :
                                mUpMaskImgView.setVisibility(View.GONE);
                                break;
                            case R.id.ptz_down_btn :
                                mDownMaskImgView.setVisibility(View.GONE);
                                break;
                            case R.id.ptz_left_btn :
                                mLeftMaskImgView.setVisibility(View.GONE);
                                break;
                            case R.id.ptz_right_btn :
                                mRightMaskImgView.setVisibility(View.GONE);
                                break;
                        }
                        if (mInterface != null) {
                            mInterface.willStartPTZ(false, tag);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Used only by the portrait layout. The horizontal cruise button passes false and the vertical
     * one passes true to willStartPTZCruise.
     */
    private OnClickListener mOnClickedListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_cruise_btn:
                    if (mInterface != null) {
                        mInterface.willStartPTZCruise(false);
                    }
                    break;
                case R.id.v_cruise_btn:
                    if (mInterface != null) {
                        mInterface.willStartPTZCruise(true);
                    }
                    break;
            }
        }
    };

    /**
     * Replaces any earlier callback. Passing null silences every control without unwiring the
     * listeners.
     */
    public void setCallback(LuPTZControlViewCallback callback) {
        mInterface = callback;
    }

    public interface LuPTZControlViewCallback {
        public void willStartPTZ(boolean start, int btnTag);
        public void willStartDigitZoomin(boolean start);
        public void willStartDigitZoomout(boolean start);
        public void willStartPTZCruise(boolean horizon);
    }
}
