/*
 * Wraps an sghSimpleAdapter in the inner SectionAdapter, which flattens it into a list of cells
 * tagged item, header or filler that GridView lays out row by row. Fillers finish each header's
 * row and the last item row before the next header, so every header lands in column 0. Clicks
 * arrive with cell positions and are mapped back through the cell list before the caller's
 * listeners see them. A new column count and the wrapped adapter's change notifications both
 * rebuild the cell list.
 */
package com.dorsavik.s680.LocalAlbum.sghGridLib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with section headers. Given an sghSimpleAdapter, each section starts on a new row
 * whose first cell is the section's header, followed by the section's items. Item clicks and
 * long clicks report the adapter's own positions; header and filler cells are not clickable.
 */
public class sghGridView extends GridView {
    /**
     * Cell kinds, kept in slot 0 of each SectionAdapter cell.
     */
    private static final int CELL_ITEM = 0;
    private static final int CELL_HEADER = 1;
    private static final int CELL_FILLER = 2;

    // set from the layout by GridView's constructor, before field initialisers would run
    private int mRequestedColumns;
    private SectionAdapter mSectionAdapter;

    public sghGridView(Context context) {
        super(context);
    }

    public sghGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public sghGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Remembered so columns() can prefer the requested count over getNumColumns.
        mRequestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (mSectionAdapter != null) {
            // Padding depends on the column count, so the cells are rebuilt for the new width.
            mSectionAdapter.rebuild();
        }
    }

    /**
     * Falls back to 1 when neither count is positive, such as auto_fit (-1), so the modulo in
     * build never divides by zero.
     */
    private int columns() {
        int n = mRequestedColumns > 0 ? mRequestedColumns : getNumColumns();
        return n > 0 ? n : 1;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregister from the old wrapped adapter first so its changes stop rebuilding a grid that
        // no longer shows it.
        if (mSectionAdapter != null) {
            mSectionAdapter.detach();
            mSectionAdapter = null;
        }
        if (adapter instanceof sghSimpleAdapter) {
            mSectionAdapter = new SectionAdapter((sghSimpleAdapter) adapter);
            super.setAdapter(mSectionAdapter);
        } else {
            // Any other adapter is shown as is and its positions pass straight through.
            super.setAdapter(adapter);
        }
    }

    /**
     * The adapter's position of the item in grid cell position, or -1 for a header or filler
     * cell.
     */
    private int getItemPosition(int cellPosition) {
        if (mSectionAdapter == null) {
            return cellPosition;
        }
        return mSectionAdapter.itemPosition(cellPosition);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        // GridView reports cell positions; the wrapper maps them and drops taps on headers and
        // fillers, so the caller gets adapter positions.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int p = getItemPosition(position);
                if (p >= 0) {
                    listener.onItemClick(parent, view, p, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        if (listener == null) {
            super.setOnItemLongClickListener(null);
            return;
        }
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int p = getItemPosition(position);
                // A long click on a header or filler returns false, leaving the event unconsumed.
                return p >= 0 && listener.onItemLongClick(parent, view, p, id);
            }
        });
    }

    /**
     * Lays the wrapped adapter's items out in cells: header, fillers to the row's end, the
     * section's items, fillers to the row's end, next header.
     */
    private class SectionAdapter extends BaseAdapter {
        private final sghSimpleAdapter mAdapter;
        // per cell: {kind, position in mAdapter}
        private final List<int[]> mCells = new ArrayList<>();
        /**
         * onChanged rebuilds and asks the grid to refresh; onInvalidated rebuilds and then tells
         * the grid its data is invalid.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };

        SectionAdapter(sghSimpleAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
            build();
        }

        void detach() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        /**
         * Example with 3 columns, items 0-1 under header A and 2-5 under header B: H0 F F, I0 I1
         * F, H2 F F, I2 I3 I4, I5, giving 13 cells; the last row is left short.
         */
        private void build() {
            mCells.clear();
            int cols = columns();
            int col = 0;
            long lastHeader = 0;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                long header = mAdapter.getHeaderId(i);
                // i == 0 forces the first header even if its id equals the initial lastHeader of
                // 0; sections split only where neighbouring ids differ, so equal ids further apart
                // make separate sections.
                if (i == 0 || header != lastHeader) {
                    if (col != 0) {
                        fill(cols - col);
                    }
                    mCells.add(new int[]{CELL_HEADER, i});
                    // A header owns a whole row: cols - 1 fillers follow it, none with one column.
                    fill(cols - 1);
                    col = 0;
                    lastHeader = header;
                }
                mCells.add(new int[]{CELL_ITEM, i});
                // col counts cells in the current item row and wraps to 0 at the row's end, so a
                // full row needs no padding.
                col = (col + 1) % cols;
            }
        }

        private void fill(int n) {
            for (int k = 0; k < n; k++) {
                mCells.add(new int[]{CELL_FILLER, -1});
            }
        }

        int itemPosition(int cell) {
            // Out-of-range, header and filler cells all answer -1.
            if (cell < 0 || cell >= mCells.size() || mCells.get(cell)[0] != CELL_ITEM) {
                return -1;
            }
            return mCells.get(cell)[1];
        }

        @Override
        public int getCount() {
            return mCells.size();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public Object getItem(int position) {
            int p = itemPosition(position);
            return p < 0 ? null : mAdapter.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            int p = itemPosition(position);
            return p < 0 ? -1 : mAdapter.getItemId(p);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header and filler cells are disabled, so isEnabled has to decide per cell.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int p = itemPosition(position);
            return p >= 0 && mAdapter.isEnabled(p);
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types after the wrapped ones, header at getViewTypeCount() and filler one
            // above it, so recycled header and filler views never reach the wrapped getView.
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] cell = mCells.get(position);
            if (cell[0] == CELL_HEADER) {
                return mAdapter.getViewTypeCount();
            } else if (cell[0] == CELL_FILLER) {
                return mAdapter.getViewTypeCount() + 1;
            }
            return mAdapter.getItemViewType(cell[1]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] cell = mCells.get(position);
            if (cell[0] == CELL_HEADER) {
                // Headers are built by the wrapped adapter from the position of the section's
                // first item.
                return mAdapter.getHeaderView(cell[1], convertView, parent);
            } else if (cell[0] == CELL_FILLER) {
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                    // A filler has zero height, so its row takes its height from the other cells
                    // in it.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, 0));
                }
                return convertView;
            }
            return mAdapter.getView(cell[1], convertView, parent);
        }
    }
}
