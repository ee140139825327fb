/*
 * Wraps an inflated edit box and a right-hand icon in one view, letting callers set the text,
 * hint, focus and icon and switch between masked and plain display. setSecret changes the
 * transformation method and the icon together and moves the cursor to the end, while showPwdAction
 * flips whichever mode setSecret last set.
 */
package com.dorsavik.s680;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LuCustomTextEditView extends FrameLayout {
    private Context m_context = null;
    private LuCustomTextEditViewCallback mInterface = null;
    private EditText mEditText = null;
    private ImageView mRightImageView = null;
    /**
     * Only setSecret changes this flag; showPwdAction reads it to flip the mode.
     */
    private boolean mIsSecret = false;
    private boolean mIsSSIDMode = false;

    public interface LuCustomTextEditViewCallback {

    }

    public LuCustomTextEditView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuCustomTextEditView(@NonNull Context context,
                                @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuCustomTextEditView(@NonNull Context context,
                                @Nullable AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * All three constructors route here; attrs and defStyleAttr are accepted but not read.
     */
    private void init(@NonNull Context context,
                      @Nullable AttributeSet attrs,
                      int defStyleAttr) {
        m_context = context;

        // 加载布局文件
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_config_wifi_textedit, this, true);

        mEditText = view.findViewById(R.id.ssid_edittext);
        mRightImageView = view.findViewById(R.id.righticon_imageview);


    }

    public void setFocous(boolean isFocous) {
        if (isFocous) {
            mEditText.requestFocus();
        } else {
            mEditText.clearFocus();
        }
    }

    /**
     * Masked mode shows the pwd_visible icon and plain mode shows pwd_invisible. Afterwards the
     * cursor goes to the end of the text when that text is a Spannable.
     */
    public void setSecret(boolean isYes) {
        mIsSecret = isYes;
        if (!isYes) {
            mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mRightImageView.setImageResource(R.mipmap.pwd_invisible);
        } else {
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mRightImageView.setImageResource(R.mipmap.pwd_visible);
        }
        CharSequence text = mEditText.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    public void setInterface(LuCustomTextEditViewCallback callback) {
        this.mInterface = callback;
    }

    public void setRightIcon(int res) {
        mRightImageView.setImageResource(res);
    }

    public void showRightIcon(boolean isShow) {
        mRightImageView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setRightViewClickedListen(OnClickListener onClickListener) {
        mRightImageView.setOnClickListener(onClickListener);
    }

    public void setText(String text) {
        // Null becomes an empty string, as in setHint.
        if (text == null) {
            mEditText.setText("");
        } else {
            mEditText.setText(text);
        }
    }

    public String getText() {
        // Returns the text untrimmed.
        return mEditText.getText().toString();
    }

    public void setHint(String hint) {
        if (hint == null) {
            mEditText.setHint("");
        } else {
            mEditText.setHint(hint);
        }
    }

    public void showPwdAction() {
        // Flips between masked and plain, starting from the last value setSecret stored, which is
        // plain until setSecret is first called.
        setSecret(!mIsSecret);
    }

}
