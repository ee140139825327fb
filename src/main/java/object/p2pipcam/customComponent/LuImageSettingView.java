/*
 * Builds an image-adjustment panel whose layout is inflated off the main thread. Once the inflate
 * callback runs, four seek bars (saturation, brightness, contrast and sharpness) are wired to one
 * shared listener, and a reset button and horizontal and vertical flip controls get click
 * handlers. Dragging a bar updates its value label live, and only releasing it forwards the final
 * value to the registered callback. setImageParam pushes camera-supplied values into the bars,
 * which must not happen before inflation has assigned them. Every outgoing event is dropped while
 * no callback is set.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.dorsavik.s680.LocalAlbum.LuBasicView;
import com.dorsavik.s680.R;

import object.p2pipcam.bean.JSONStructProtocal;

public class LuImageSettingView extends LuBasicView {
    private Context             m_context = null;

    /**
     * Receiver for all user actions. It is null until setCallback is called, and each handler
     * checks it, so events before then are discarded.
     */
    LuImageSettingViewCallback  mInterface = null;

    /**
     * Assigned only inside the inflate callback, so these are null right after construction.
     */
    private SeekBar mSaturationSeekbar = null;
    private SeekBar mBrightSeekbar = null;
    private SeekBar mContrastSeekbar = null;
    private SeekBar mSharpSeekbar = null;

    public LuImageSettingView(Context context) {
        super(context);
        Init(context);
    }

    public LuImageSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuImageSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {
        Log.d(TAG, "will oncreate LuImageSettingView enter");

        m_context = context;
        // Inflation runs in the background, so the child views do not exist until
        // onInflateFinished runs on the UI thread. Nothing in this method can touch them.
        AsyncLayoutInflater penInflater = new AsyncLayoutInflater(m_context);
        penInflater.inflate(R.layout.view_lu_image_setting, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View inflatedView, int resid, ViewGroup parent) {

                // The inflater gets this view as parent only to build layout params, so the result
                // must be added explicitly or it would never appear.
                parent.addView(inflatedView);

                mSaturationSeekbar = (SeekBar) inflatedView.findViewById(R.id.saturation_seekbar);
                mSaturationSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);

                mBrightSeekbar = (SeekBar) inflatedView.findViewById(R.id.bright_seekbar);
                mBrightSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);

                mContrastSeekbar = (SeekBar) inflatedView.findViewById(R.id.contrast_seekbar);
                mContrastSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);

                mSharpSeekbar = (SeekBar) inflatedView.findViewById(R.id.sharp_seekbar);
                mSharpSeekbar.setOnSeekBarChangeListener(mOnSeekbarChangeListener);

                View defaultBtn = inflatedView.findViewById(R.id.resetdefault_btn);
                defaultBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willRestoreImageSetting();
                        }
                    }
                });

                inflatedView.findViewById(R.id.h_flip_layout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willHFlipVideo();
                        }
                    }
                });
                inflatedView.findViewById(R.id.v_flip_layout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterface != null) {
                            mInterface.willVFlipVideo();
                        }
                    }
                });

                Log.d(TAG, "will oncreate LuImageSettingView exit");
            }
        });
    }

    /**
     * Precondition: the layout has finished inflating, because the seek bars are null until then.
     * setProgress also fires onProgressChanged, so the value labels refresh, but it does not
     * trigger onStopTrackingTouch, so loading device values never echoes them back through the
     * callback. Example: a cfg.Brightness of 50 moves the brightness bar to 50 and its label then
     * reads 50.
     */
    public void setImageParam(final JSONStructProtocal.IPCNetCamColorCfg_st cfg) {
        mSaturationSeekbar.setProgress(cfg.Saturtion);
        mBrightSeekbar.setProgress(cfg.Brightness);
        mContrastSeekbar.setProgress(cfg.Contrast);
        mSharpSeekbar.setProgress(cfg.Acutance);
    }

    /**
     * Shared by all four bars. Each method tells them apart by comparing the SeekBar reference
     * against the stored fields.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every step of a drag and for programmatic changes, so it only updates the
            // matching label and sends nothing to the callback.
            Log.i(TAG, "onProgressChanged...." + seekBar.getProgress());
            if (seekBar == mSaturationSeekbar) {
                // findViewById on this view searches the inflated child, which was added to this
                // view in the inflate callback.
                TextView progressTextView = (TextView) findViewById(R.id.saturation_value_textview);
                progressTextView.setText("" + seekBar.getProgress());
            } else if (seekBar == mBrightSeekbar) {
                TextView progressTextView = (TextView) findViewById(R.id.bright_value_textview);
                progressTextView.setText("" + seekBar.getProgress());
            } else if (seekBar == mContrastSeekbar) {
                TextView progressTextView = (TextView) findViewById(R.id.contrast_value_textview);
                progressTextView.setText("" + seekBar.getProgress());
            } else if (seekBar == mSharpSeekbar) {
                TextView progressTextView = (TextView) findViewById(R.id.sharp_value_textview);
                progressTextView.setText("" + seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the value at release is sent, so one drag produces a single callback instead of
            // one per step.
            int finalProgress = seekBar.getProgress();
            Log.i(TAG, "onStopTrackingTouch...." + seekBar.getProgress());
            if (seekBar == mSaturationSeekbar) {
                if (mInterface != null) {
                    mInterface.willSetSaturation(finalProgress);
                }
            } else if (seekBar == mBrightSeekbar) {
                if (mInterface != null) {
                    mInterface.willSetBrightness(finalProgress);
                }
            } else if (seekBar == mContrastSeekbar) {
                if (mInterface != null) {
                    mInterface.willSetContrast(finalProgress);
                }
            } else if (seekBar == mSharpSeekbar) {
                if (mInterface != null) {
                    mInterface.willSetSharp(finalProgress);
                }
            }
        }
    };

    public void setCallback(LuImageSettingViewCallback callback) {
        mInterface = callback;
    }

    public interface LuImageSettingViewCallback {
        public void willSetSaturation(int saturation);
        public void willSetBrightness(int bright);
        public void willSetContrast(int contrast);
        public void willSetSharp(int sharp);
        public void willRestoreImageSetting();

        public void willHFlipVideo();
        public void willVFlipVideo();
    }
}
