/*
 * Builds a tool bar of three LuLinearLayoutButton controls for delete, download and share,
 * inflated from view_lu_album_tool into this view. Each click is forwarded to the
 * LuAlbumToolViewCallback set through setInterface, and clicks made before a listener is set are
 * dropped. setToolViewType chooses which of download and share are shown, while delete stays
 * visible in every mode. setEnabled passes the enabled state down to all three buttons.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsavik.s680.R;

public class LuAlbumToolView extends LuBasicView {
    /**
     * Mode values for setToolViewType. The constructor starts in local-album mode, which shows
     * share and hides download.
     */
    public static int LuToolViewType_local_album = 0;
    public static int LuToolViewType_dev_file = 1;
    public static int LuToolViewType_message = 2;

    private Context m_context = null;
    private LuLinearLayoutButton mDeleteBtn = null;
    private LuLinearLayoutButton mDownloadBtn = null;
    private LuLinearLayoutButton mShareBtn = null;

    private LuAlbumToolViewCallback mInterface = null;

    public LuAlbumToolView(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    /**
     * All three constructors share this method. It runs after the LuBasicView constructor, so the
     * buttons exist before any caller can reach setToolViewType or setEnabled.
     */
    private void Init(Context context) {
        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_album_tool, this, true);

        mDeleteBtn = view.findViewById(R.id.delete_btn);
        mDeleteBtn.setTitleText(R.string.operation_delete);
        mDeleteBtn.setImageResource(R.mipmap.file_delete, R.mipmap.file_delete);
        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing instead of failing.
                if (mInterface != null) {
                    mInterface.willDeleteFiles();
                }
            }
        });

        mDownloadBtn = view.findViewById(R.id.download_btn);
        mDownloadBtn.setTitleText(R.string.download);
        mDownloadBtn.setImageResource(R.mipmap.file_delete, R.mipmap.file_delete);
        mDownloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willDownloadFiles();
                }
            }
        });

        mShareBtn = view.findViewById(R.id.share_btn);
        mShareBtn.setTitleText(R.string.str_share);
        mShareBtn.setImageResource(R.mipmap.file_share, R.mipmap.file_share);
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null)
                    mInterface.willShareFiles();
            }
        });

        // Applies the default mode so the first visibility matches local-album use.
        setToolViewType(LuToolViewType_local_album);
    }

    /**
     * Only the download and share buttons change here. Any value other than the three constants
     * leaves their current visibility as it is. For example, dev_file (1) shows download and hides
     * share, and message (2) hides both.
     */
    public void setToolViewType(int nViewType) {
        if (nViewType == LuToolViewType_local_album) {
            mDownloadBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.VISIBLE);
        } else if (nViewType == LuToolViewType_dev_file) {
            mDownloadBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.GONE);
        } else if (nViewType == LuToolViewType_message) {
            mDownloadBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on so each child button also retints its title and icon through
        // LuLinearLayoutButton.setEnabled.
        super.setEnabled(enabled);
        mDeleteBtn.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mDownloadBtn.setEnabled(enabled);
    }

    //interface
    public void setInterface(LuAlbumToolViewCallback intf) {
        // Replaces any earlier listener. Passing null makes all three buttons ignore taps.
        mInterface = intf;
    }

    /**
     * Each method is called from a click listener on the UI thread and takes no arguments, so the
     * host decides for itself which files the action applies to.
     */
    public static interface LuAlbumToolViewCallback {
        void willDeleteFiles();

        void willDownloadFiles();

        void willShareFiles();
    }
}
