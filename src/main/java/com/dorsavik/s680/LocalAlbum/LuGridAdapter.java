/*
 * Feeds a GridView of local photo and video files, with header views that show each file's date
 * through the sghSimpleAdapter header methods. The adapter keeps its own copy of LuLocalFileModel
 * entries, which setList replaces. It draws each cell with a Glide-loaded preview, the file time
 * and a selection mark. Edit mode and select-all are driven either by direct calls or by two
 * broadcasts caught by a receiver registered in the constructor, which the owner releases with
 * removeReceivers. Selection lives in each model's isSelected flag, which getSelectCount,
 * hasSelectAny, hasSelectAll and getSelectFiles read back.
 */
package com.dorsavik.s680.LocalAlbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.dorsavik.s680.LocalAlbum.sghGridLib.sghSimpleAdapter;
import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import object.p2pipcam.utils.LuUtil;

public class LuGridAdapter extends BaseAdapter implements sghSimpleAdapter {

    private static final String TAG = "LuGridAdapter";

    private Context m_context = null;
    /**
     * Final, so every synchronized block on it locks the same object. Entries are copied in, so
     * adding or removing items in a caller's list later does not change this one.
     */
    private final List<LuLocalFileModel> mList = new ArrayList<LuLocalFileModel>();
    private LayoutInflater mInflater = null;
    private GridView mGridView = null;
    private LuAlbumStateReceiver mAlbumReceiver = null;
    /**
     * Read by getView: when true, each cell shows the selection mark and hides the video badge.
     */
    public boolean mIsEdit = false;


    public LuGridAdapter(Context context, GridView gridview) {
        this.m_context =context;
        mInflater = LayoutInflater.from(context);
        mGridView = gridview;
        init();
    }

    public LuGridAdapter(Context context, List<LuLocalFileModel> list, GridView gridview) {
        this.m_context =context;
        mInflater = LayoutInflater.from(context);
        mGridView = gridview;

        synchronized (mList) {
            mList.clear();
            mList.addAll(list);
        }

        init();
    }

    public void init() {
        mAlbumReceiver = new LuAlbumStateReceiver();
        IntentFilter albumIntent = new IntentFilter();
        albumIntent.addAction("g_albumEnterEditIntent");
        albumIntent.addAction("g_albumSelectAllIntent");
        // Registered on the context the adapter was built with. It stays registered until
        // removeReceivers is called.
        m_context.registerReceiver(mAlbumReceiver, albumIntent);
    }

    public void removeReceivers() {
        // Exceptions are swallowed, so a repeat call after the receiver is already unregistered
        // does nothing.
        try {
            m_context.unregisterReceiver(mAlbumReceiver);
        } catch (Exception e) {
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Debug helper: logs the index, header id and file name of each non-null entry, then
        // returns the default Object string.
        for (int i=0;i<mList.size(); i++) {
            LuLocalFileModel t = mList.get(i);
            if (t != null)
                Log.i(TAG, String.format(Locale.ENGLISH, "List[%3d]: [%-3d] %s", i, t.getHeaderID(), t.fileName));
        }
        return super.toString();
    }

    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
        // Entering or leaving edit mode clears every selection first.
        selectAll(false);
        notifyDataSetChanged();
    }

    public boolean hasSelectAny() {
        return getSelectCount() > 0;
    }

    public boolean hasSelectAll() {
        // An empty list counts as fully selected, since 0 == 0.
        return getSelectCount() == mList.size();
    }

    public void selectAll(boolean isSelect) {
        for (LuLocalFileModel value : mList) {
            value.isSelected = isSelect;
        }
        notifyDataSetChanged();
    }

    public int getSelectCount() {
        int selectCount = 0;
        synchronized (mList) {
            for (LuLocalFileModel value : mList) {
                if (value.isSelected) {
                    selectCount++;
                }
            }
        }
        return selectCount;
    }

    public List<LuLocalFileModel> getSelectFiles() {
        List<LuLocalFileModel> files = new ArrayList<>();
        synchronized (mList) {
            for (LuLocalFileModel value : mList) {
                if (value.isSelected) {
                    files.add(value);
                }
            }
        }
        return files;
    }

    public void setList(List<LuLocalFileModel> result) {
        synchronized (this) {
            // Replaces the whole list. A null result leaves the grid empty instead of failing.
            mList.clear();
            if (result != null) {
                mList.addAll(result);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int globalIndex) {
        // Out-of-range indexes return null instead of throwing.
        if (globalIndex >= 0 && globalIndex < mList.size()) {
            return mList.get(globalIndex);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled cell and its holder when the grid passes one back. Only a new cell is
        // inflated and tagged.
        if (view == null) {
            view = mInflater.inflate(R.layout.view_lu_album_gird_item, parent, false);
            AlbumGirdItemHolder holder = new AlbumGirdItemHolder(view);
            view.setTag(holder);
        }
        AlbumGirdItemHolder holder = (AlbumGirdItemHolder) view.getTag();
        // three columns, 16:10 cells
        int w = (int) (parent.getWidth() / 3 * 0.95);
        // Integer division happens first. A 1080 px parent gives 1080/3 = 360, times 0.95 = 342 px
        // wide, and 342*10/16 = 213 px high.
        view.setLayoutParams(new AbsListView.LayoutParams(w, w * 10 / 16));

        LuLocalFileModel model = mList.get(position);
        holder.mSelectImgView.setSelected(model.isSelected);
        holder.mFiletimeTextview.setText(model.getFileTime());
        if (model.isVideo) {
            // Videos show LuUtil.MBFromBytes of fileSize in this field. Photos clear it, because a
            // recycled cell may still hold a video's text.
            holder.mDurationTextview.setText(LuUtil.MBFromBytes(model.fileSize));
        } else {
            holder.mDurationTextview.setText("");
        }
        // Both visibilities are set on every bind, so recycled cells never keep the state of a
        // previous item.
        holder.mSelectImgView.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
        holder.mVideoFlagImgView.setVisibility((model.isVideo && !mIsEdit) ? View.VISIBLE : View.GONE);
        // Glide shows the placeholder until previewPath loads and drops any earlier request on
        // this reused ImageView.
        Glide.with(m_context).load(model.previewPath).placeholder(R.drawable.new_header_icon).fitCenter().into(holder.mPreviewImgView);

        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.view_lu_album_gird_header, parent, false);
            AlbumGirdHeaderHolder holder = new AlbumGirdHeaderHolder(view);
            view.setTag(holder);
        }
        AlbumGirdHeaderHolder holder = (AlbumGirdHeaderHolder) view.getTag();

        // A position outside the list gets a blank title instead of an exception.
        if (0 <= position && position < mList.size()) {
            LuLocalFileModel model = mList.get(position);
            holder.mTitleView.setText(model.getFileDate());
        } else {
            holder.mTitleView.setText("");
        }

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        return mList.get(position).getHeaderID();
    }

    class LuAlbumStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry a boolean extra named value, and getBoolean returns false when
            // the key is missing. A receiver registered this way runs on the main thread, so
            // notifyDataSetChanged is called from the right thread.
            if (intent.getAction().equals("g_albumEnterEditIntent")) {
                boolean isEdit = intent.getExtras().getBoolean("value");
                setEdit(isEdit);
            } else if (intent.getAction().equals("g_albumSelectAllIntent")) {
                boolean isSelectAll = intent.getExtras().getBoolean("value");
                selectAll(isSelectAll);
            }
        }
    }

    /**
     * Holds a cell's child views so getView skips findViewById on recycled cells.
     */
    public static class AlbumGirdItemHolder {
        public ImageView mPreviewImgView, mVideoFlagImgView, mSelectImgView;
        public TextView mFiletimeTextview, mDurationTextview;

        public AlbumGirdItemHolder(View v) {
            mPreviewImgView = (ImageView) v.findViewById(R.id.preview_imageview);
            mVideoFlagImgView = (ImageView) v.findViewById(R.id.video_flag_imageview);
            mSelectImgView = (ImageView) v.findViewById(R.id.select_imageview);
            mFiletimeTextview = (TextView) v.findViewById(R.id.filetime_textview);
            mDurationTextview = (TextView) v.findViewById(R.id.duration_textview);
        }
    }

    public static class AlbumGirdHeaderHolder {
        public TextView mTitleView;
        public Button mSelectBtn;

        public AlbumGirdHeaderHolder(View v) {
            mTitleView = (TextView) v.findViewById(R.id.title_textview);
        }
    }
}
