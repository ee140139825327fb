/*
 * Builds a popup holding a ListView whose adapter is given mData itself, so the list and the click
 * lookup read the same entries. addData appends a text and notifies the adapter, so an open list
 * shows it at once. A tap fetches the text at the row's position from mData and passes both to the
 * handler, when one was given.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorsavik.s680.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.AdapterItemClick;
import object.p2pipcam.adapter.MsgPupopWindowListAdapter;

/**
 * A drop-down list of texts (the saved accounts of the login screen). A pick tells the handler
 * the row's position and text; the owner dismisses the window.
 */
public class SpinnerPopupWindow extends PopupWindow {
    private final List<String> mData = new ArrayList<String>();
    private final MsgPupopWindowListAdapter mAdapter;

    public SpinnerPopupWindow(Context context, final AdapterItemClick handler) {
        super(context);
        ListView listView = new ListView(context);
        mAdapter = new MsgPupopWindowListAdapter(context, mData);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (handler != null) {
                    // The position indexes mData directly, which holds because the adapter shows
                    // exactly that list in order.
                    handler.itemClick(position, mData.get(position));
                }
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the window take the back key and taps, and outside-touchable lets a tap
        // outside it close the window.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
    }

    public void addData(String value) {
        mData.add(value);
        mAdapter.notifyDataSetChanged();
    }
}
