/*
 * A tab button for the album bar: a title text with an underline view below it, inflated from its
 * own layout. Selection is shown as a bold title with a visible underline, and the enabled state
 * as white versus grey title text. LuAlbumActionBar sets the title and toggles both states.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorsavik.s680.R;

@SuppressWarnings("ALL")
public class LuAlbumSegmentBtn extends LuBasicView {

    private Context m_context = null;
    private TextView mTitleTextView = null;
    private View mLineView = null;

    public LuAlbumSegmentBtn(Context context) {
        super(context);

        m_context = context;

        Init(context);
    }

    public LuAlbumSegmentBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_context = context;

        Init(context);
    }

    public LuAlbumSegmentBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        m_context = context;

        Init(context);
    }

    /**
     * Inflates into this view and caches the title and line children that every setter below uses,
     * so it must run before any of them.
     */
    private void Init(Context context) {

        m_context = context;
        LayoutInflater.from(m_context).inflate(R.layout.view_lu_album_segment_btn, this, true);

        mTitleTextView = this.findViewById(R.id.title_textview);
        mLineView = this.findViewById(R.id.bottom_line_view);
    }

    @Override
    public void setSelected(boolean selected) {
        // Bold text plus the underline marks the active tab; the action bar calls this on all
        // three tabs whenever it switches.
        if (selected) {
            mTitleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            showBottomLine(true);
        }else {
            mTitleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            showBottomLine(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super keeps click handling in step with the color, so a grey tab also ignores taps.
        super.setEnabled(enabled);

        if (enabled) {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.white));
        }else {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.generalSplitColor));
        }

    }

    public void showBottomLine(boolean show) {

        mLineView.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * Takes a string resource id rather than text, as the action bar passes it.
     */
    public void setTitleText(int resourceId) {
        mTitleTextView.setText(resourceId);
    }
}
