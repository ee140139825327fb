package com.dorsavik.s680.LocalAlbum.sghGridLib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of an sghGridView: consecutive items with the same header id form one section, shown
 * under the header view of its first item.
 */
public interface sghSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /**
     * position is the position of the section's first item.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
