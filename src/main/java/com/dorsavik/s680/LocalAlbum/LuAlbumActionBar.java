/*
 * A custom top bar for the local album. It inflates a layout holding three segment tabs (picture,
 * video, download), a back button, and Edit, Cancel and Select buttons. Taps change nothing
 * locally: each click is passed to the LuAlbumActionBarCallback, and the bar's look changes only
 * when the host calls setSegmentIndex, setEdit or setSelectAll. Edit mode swaps the Edit button
 * for Cancel and Select, and leaving edit mode resets select-all. If no callback is set, taps do
 * nothing.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.dorsavik.s680.R;

@SuppressWarnings("ALL")
public class LuAlbumActionBar extends FrameLayout {

    /**
     * Tab indices used both in willSelectSegmentIndex requests and by setSegmentIndex;
     * setSegmentIndex ignores any other value.
     */
    public static final int g_pictureSegmentIndex = 0;
    public static final int g_videoSegmentIndex = 1;
    public static final int g_downloadSegmentIndex = 2;

    /**
     * Handlers for the bar's clicks. None of them is followed by a state change inside the bar, so
     * the host must call back to switch tab, mode or label.
     */
    public interface LuAlbumActionBarCallback {
        public void willSelectSegmentIndex(int index);
        public void willReturnBack();
        public void willEnterEditMode(boolean isEdit);
        /**
         * Receives the opposite of the current select-all flag, so one button acts as a toggle.
         */
        public void willSelectAll(boolean isSelectAll);

    }

    private Context m_context = null;
    private LuAlbumActionBarCallback mInterface = null;

    private LuAlbumSegmentBtn mPictureSegmentBtn = null;
    private LuAlbumSegmentBtn mVideoSegmentBtn = null;
    private LuAlbumSegmentBtn mDownloadSegmentBtn = null;
    private Button mCancelBtn = null;
    private Button mSelectBtn = null;
    private ImageButton mBackBtn = null;
    private Button mEditBtn = null;

    /**
     * isEdit mirrors which buttons are visible. isSelectall chooses the Select button's label and
     * is inverted in the request sent by selectBtnAction.
     */
    private boolean isEdit = false;
    private boolean isSelectall = false;
    private int segmentIndex = -1;

    /**
     * All three constructors end in Init, so the child views exist whichever constructor creates
     * the bar.
     */
    public LuAlbumActionBar(Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuAlbumActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Init(context);
    }

    private void Init(Context context) {
        m_context = context;

        // Attaches the inflated children directly to this FrameLayout, which is why the
        // findViewById calls below can find them on this view.
        LayoutInflater.from(m_context).inflate(R.layout.view_lu_album_action_bar, this, true);

        mBackBtn = findViewById(R.id.back_button);
        mEditBtn = findViewById(R.id.edit_button);
        mPictureSegmentBtn = findViewById(R.id.picture_segment_btn);
        mPictureSegmentBtn.setTitleText(R.string.global_picture);
        // Picture starts as the selected tab; later changes come only through setSegmentIndex.
        mPictureSegmentBtn.setSelected(true);
        mPictureSegmentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mInterface != null) mInterface.willSelectSegmentIndex(g_pictureSegmentIndex);

            }
        });

        mVideoSegmentBtn = findViewById(R.id.video_segment_btn);
        mVideoSegmentBtn.setTitleText(R.string.global_video);
        mVideoSegmentBtn.setSelected(false);
        mVideoSegmentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) mInterface.willSelectSegmentIndex(g_videoSegmentIndex);
            }
        });

        mDownloadSegmentBtn = findViewById(R.id.download_segment_btn);
        mDownloadSegmentBtn.setTitleText(R.string.global_download);
        mDownloadSegmentBtn.setSelected(false);
        mDownloadSegmentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mInterface != null) mInterface.willSelectSegmentIndex(g_downloadSegmentIndex);
            }
        });

        // Cancel and Select start hidden. setEdit(false) at the end of Init repeats this and also
        // sets the Select label.
        mCancelBtn = findViewById(R.id.cancel_button);
        mCancelBtn.setVisibility(View.GONE);

        mSelectBtn = findViewById(R.id.select_button);
        mSelectBtn.setVisibility(View.GONE);

        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backBtnAction(view);
            }
        });

        mEditBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editBtnAction(view);

            }
        });

        mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelBtnAction(view);

            }
        });

        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBtnAction(view);

            }
        });

        // Leaves the bar in normal mode: Edit shown, Cancel and Select hidden, and select-all
        // cleared so the label reads select-all.
        setEdit(false);
    }

    public void showBackBtn(boolean show) {
        mBackBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showEditBtn(boolean show) {
        mEditBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides disabling the button, this changes its text color: white when enabled and the split
     * color when disabled.
     */
    public void enableEdit(boolean enable) {
        mEditBtn.setEnabled(enable);
        int color = enable ? ContextCompat.getColor(m_context, R.color.white) : ContextCompat.getColor(m_context, R.color.generalSplitColor);
        mEditBtn.setTextColor(color);
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Edit mode hides Edit and shows Cancel and Select; normal mode does the reverse.
     */
    public void setEdit(boolean edit) {

        isEdit = edit;

        if (isEdit) {
            mEditBtn.setVisibility(View.GONE);
            mSelectBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.VISIBLE);

        }else {
            mEditBtn.setVisibility(View.VISIBLE);
            mSelectBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            // Leaving edit mode always clears select-all, so the next edit session starts with the
            // select-all label.
            setSelectAll(false);
        }
    }

    public void setSelectAll(boolean selectAll) {
        isSelectall = selectAll;

        // When everything is selected, the button shows the reverse-selection string; otherwise it
        // shows select-all.
        if (selectAll) {
            mSelectBtn.setText(m_context.getString(R.string.main_select_reverse));
        } else {
            mSelectBtn.setText(m_context.getString(R.string.main_select_all));
        }
    }

    public void setInterface(LuAlbumActionBarCallback callback) {
        mInterface = callback;
    }

    /**
     * At most one tab is bold and underlined at a time. For example, index 1 selects video and
     * clears picture and download, while an index such as 5 leaves the current tab unchanged.
     */
    public void setSegmentIndex(int index) {
        if (index == g_pictureSegmentIndex) {
            mPictureSegmentBtn.setSelected(true);
            mVideoSegmentBtn.setSelected(false);
            mDownloadSegmentBtn.setSelected(false);

        } else if (index == g_videoSegmentIndex) {
            mPictureSegmentBtn.setSelected(false);
            mVideoSegmentBtn.setSelected(true);
            mDownloadSegmentBtn.setSelected(false);
        }else if (index == g_downloadSegmentIndex) {
            mPictureSegmentBtn.setSelected(false);
            mVideoSegmentBtn.setSelected(false);
            mDownloadSegmentBtn.setSelected(true);
        }
    }

    /**
     * Enables or disables all three tabs together; the Edit, Cancel and Back buttons are left as
     * they are.
     */
    public void setEnable(boolean enable) {
        mPictureSegmentBtn.setEnabled(enable);
        mVideoSegmentBtn.setEnabled(enable);
        mDownloadSegmentBtn.setEnabled(enable);
    }

    public void backBtnAction(View view) {
        if (mInterface != null) mInterface.willReturnBack();
    }

    public void editBtnAction(View view) {
        if (mInterface != null) mInterface.willEnterEditMode(true);
    }

    public void cancelBtnAction(View view) {
        if (mInterface != null) mInterface.willEnterEditMode(false);
    }

    /**
     * Sends !isSelectall, so from false it requests select-all. The flag and label change only
     * when the host then calls setSelectAll.
     */
    public void selectBtnAction(View view) {
        if (mInterface != null) mInterface.willSelectAll(!isSelectall);
    }


}
