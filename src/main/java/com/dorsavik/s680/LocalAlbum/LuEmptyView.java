/*
 * Shows an image with a line of text, inflated from view_lu_empty_view into this view. The host
 * fills both through either setEmptyInfo overload: one takes a string resource id and the other a
 * literal string, and both set the image from a drawable resource id.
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

import com.dorsavik.s680.R;

public class LuEmptyView extends LuBasicView {
    private Context m_context = null;

    private LuEmptyViewCallback mInterface = null;

    private ImageView mImageView = null;
    private TextView mTextView = null;

    public LuEmptyView(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    /**
     * Caches the image and text views once, so setEmptyInfo can update them without looking them
     * up again.
     */
    private void Init(Context context) {
        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_empty_view, this, true);
        mImageView = (ImageView) view.findViewById(R.id.imageview);
        mTextView = (TextView) view.findViewById(R.id.title_textview);
    }

    public void setInterface(LuEmptyViewCallback intf) {
        mInterface = intf;
    }

    /**
     * Declares no methods, so this class never calls the listener stored by setInterface.
     */
    public static interface LuEmptyViewCallback {

    }

    public void setEmptyInfo(int resTextId, int resImageId) {
        mTextView.setText(resTextId);
        mImageView.setImageResource(resImageId);
    }

    public void setEmptyInfo(String strText, int resImageId) {
        mTextView.setText(strText);
        mImageView.setImageResource(resImageId);
    }
}
