package com.dorsavik.s680;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.adapter.MsgPupopWindowListAdapter;

/**
 * A text field that shows the current entry of a list of choices. A tap drops the list down
 * below the field; picking an entry makes it current and tells the listener its position. The
 * position is the value the settings screens exchange with the camera.
 */
public class ComboBox extends TextView {
    private final List<String> mData = new ArrayList<String>();
    private int mCurPos = 0;
    private ListViewItemClickListener mListener = null;
    private MsgPupopWindowListAdapter mAdapter = null;
    private PopupWindow mPopupWindow = null;

    public ComboBox(Context context) {
        super(context);
        init();
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    /**
     * Replaces the choices. The current position is kept when the new list still has it, else it
     * goes back to 0.
     */
    public void setData(String[] data) {
        mData.clear();
        if (data != null) {
            mData.addAll(Arrays.asList(data));
        }
        if (mCurPos >= mData.size()) {
            mCurPos = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the entry at pos; a position outside the list is ignored. The listener is not told.
     */
    public void setCurPos(int pos) {
        if (pos >= 0 && pos < mData.size()) {
            mCurPos = pos;
            showCurrent();
        }
    }

    public int getCurPos() {
        return mCurPos;
    }

    public void setListViewOnClickListener(ListViewItemClickListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        showCurrent();
    }

    private void showCurrent() {
        setText(mCurPos < mData.size() ? mData.get(mCurPos) : "");
    }

    private void showList() {
        if (mData.size() == 0) {
            return;
        }
        ListView listView = new ListView(getContext());
        mAdapter = new MsgPupopWindowListAdapter(getContext(), mData);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurPos = position;
                showCurrent();
                mPopupWindow.dismiss();
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });
        // a long list gets at most 40 % of the screen's height and scrolls
        int height = mData.size() > 6
                ? getResources().getDisplayMetrics().heightPixels * 2 / 5
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(listView,
                getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        mPopupWindow.setOutsideTouchable(true);
        listView.setSelection(mCurPos);
        mPopupWindow.showAsDropDown(this);
    }

    public interface ListViewItemClickListener {
        void onItemClick(int pos);
    }
}
