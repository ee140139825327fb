/*
 * Builds a compound button from a title and an icon that sits on the left or the right, inflated
 * from view_lu_linearlayout_button into this view. setContentMode picks which image view is
 * visible, and setTitleText and setImageResource fill in the content. setEnabled tints the text
 * and both icons with one of two color resources, so the disabled look needs no separate drawable.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dorsavik.s680.R;

public class LuLinearLayoutButton extends LuBasicView {
    private Context m_context = null;

    private TextView mTitleTextView = null;
    private ImageView mLeftImageView = null;
    private ImageView mRightImageView = null;

    /**
     * Normal and disabled drawable ids recorded by setImageResource.
     */
    private int mNormalResid, mDisableResid;

    public LuLinearLayoutButton(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuLinearLayoutButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLinearLayoutButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context) {
        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_linearlayout_button, this, true);

        mTitleTextView = (TextView) view.findViewById(R.id.title_textview);
        mLeftImageView = (ImageView) view.findViewById(R.id.left_imageview);
        mRightImageView = (ImageView) view.findViewById(R.id.right_imageview);

        // Starts with the icon on the left.
        setContentMode(1);
    }

    public void setContentMode(int nViewMode) {
        //nViewMode == 1 把图片放在左边 == 2 把图片放在右边
        if (nViewMode == 1) { //pic leftside
            mRightImageView.setVisibility(GONE);
            mLeftImageView.setVisibility(VISIBLE);
        } else { //pic at right
            mRightImageView.setVisibility(VISIBLE);
            mLeftImageView.setVisibility(GONE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The color filter goes on both image views, including the hidden one, so switching sides
        // later with setContentMode keeps the tint.
        int color;
        if (enabled) {
            color = ContextCompat.getColor(m_context, R.color.generalTextColor);
        } else {
            color = ContextCompat.getColor(m_context, R.color.disableStateColor);
        }
        mTitleTextView.setTextColor(color);
        mLeftImageView.setColorFilter(color);
        mRightImageView.setColorFilter(color);
    }

    public void setTitleText(int resid) {
        mTitleTextView.setText(resid);
    }

    public void setImageResource(int aResid, int bResid) {
        mNormalResid = aResid;
        mDisableResid = bResid;
        // Only the left image view gets the drawable, so in right mode this call puts no icon in
        // the visible image view.
        mLeftImageView.setImageResource(aResid);
    }
}
