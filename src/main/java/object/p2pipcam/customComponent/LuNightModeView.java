/*
 * Shows a three-button night-mode selector (infrared, color, auto) and inflates it asynchronously,
 * choosing the portrait or landscape layout from an XML attribute. Clicking a button only asks the
 * callback for that mode. The highlighted button changes only when setNightMode is called, so the
 * owner decides when the selection moves. mCurMode holds the last mode given to setNightMode, so a
 * call made before inflation finishes is applied once the buttons exist.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;

import com.dorsavik.s680.LocalAlbum.LuBasicView;
import com.dorsavik.s680.R;
import com.noober.background.drawable.DrawableCreator;

import object.p2pipcam.utils.MyUtil;

public class LuNightModeView extends LuBasicView {
    private Context             m_context = null;

    LuNightModeViewCallback  mInterface = null;
    private Button mInfraredModeBtn = null;
    private Button mColorModeBtn = null;
    private Button mAutoModeBtn = null;
    private boolean isLandscape = false;

    /**
     * Last mode passed to setNightMode. It is read again in the inflate callback to restore the
     * selection.
     */
    private int mCurMode = LuNightMode_unknown;

    /**
     * Mode codes sent to the callback and accepted by setNightMode. The unknown code 0 highlights
     * no button.
     */
    public final static int LuNightMode_unknown = 0;
    public final static int LuNightMode_infrared = 1;
    public final static int LuNightMode_auto = 3;
    public final static int LuNightMode_color = 4;

    public LuNightModeView(Context context) {
        super(context);
        Init(context, null);
    }

    public LuNightModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);
    }

    public LuNightModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context, attrs);
    }

    private void Init(Context context, AttributeSet attrs) {
        Log.d(TAG, "will oncreate LuNightModeView enter");

        m_context = context;
        // Without attributes, as in code-only construction, isLandscape stays false and the
        // portrait layout is used.
        if (attrs != null) {
            TypedArray a = m_context.obtainStyledAttributes(attrs, R.styleable.LuNightModeView);
            // first attribute of the styleable: landscape layout flag
            isLandscape = a.getBoolean(0, false);
            a.recycle();
        }
        int layoutid = isLandscape?R.layout.view_lu_night_mode_land:R.layout.view_lu_night_mode;
        AsyncLayoutInflater penInflater = new AsyncLayoutInflater(m_context);
        penInflater.inflate(layoutid, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View inflatedView, int resid, ViewGroup parent) {

                parent.addView(inflatedView);

                mInfraredModeBtn = (Button) inflatedView.findViewById(R.id.infrared_mode_btn);
                mColorModeBtn = (Button) inflatedView.findViewById(R.id.color_mode_btn);
                mAutoModeBtn = (Button) inflatedView.findViewById(R.id.auto_mode_btn);

                // Applies any mode set before the buttons existed. With none set, mCurMode is
                // still unknown, so all three buttons start unselected.
                setNightMode(mCurMode);

                mInfraredModeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willSetNightMode(LuNightMode_infrared);
                        }
                    }
                });

                mColorModeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willSetNightMode(LuNightMode_color);
                        }
                    }
                });

                mAutoModeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willSetNightMode(LuNightMode_auto);
                        }
                    }
                });

                // The landscape panel gets a solid background with 8dp rounded corners, converted
                // to pixels for this context.
                if (isLandscape) {
                    Drawable drawable = new DrawableCreator.Builder()
                            .setCornersRadius(MyUtil.dip2px(m_context, 8))
                            .setSolidColor(ContextCompat.getColor(m_context, R.color.general_land_tool_bg))
                            .build();
                    inflatedView.setBackground(drawable);
                }
                Log.d(TAG, "will oncreate LuNightModeView exit");
            }
        });
    }

    /**
     * Stores the mode first, then updates the buttons only if they have been inflated. Before
     * that, the stored value waits for the inflate callback. Example: mode 3 selects the auto
     * button and clears infrared and color, while a value matching no constant, such as 2, clears
     * all three.
     */
    public void setNightMode(int mode) {
        mCurMode = mode;
        if (mInfraredModeBtn != null && mColorModeBtn != null && mAutoModeBtn != null) {
            Log.i(TAG, "night mode is " + mode);

            mInfraredModeBtn.setSelected(mode == LuNightMode_infrared?true:false);
            mColorModeBtn.setSelected(mode == LuNightMode_color?true:false);
            mAutoModeBtn.setSelected(mode == LuNightMode_auto?true:false);
        }
    }

    public void setCallback(LuNightModeViewCallback callback) {
        mInterface = callback;
    }

    public interface LuNightModeViewCallback {
        public void willSetNightMode(int nightmode);
    }
}
