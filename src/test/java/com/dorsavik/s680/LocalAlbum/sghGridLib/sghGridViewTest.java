/*
 * Checks that sghGridView wraps an sghSimpleAdapter so each run of equal header ids begins a new
 * row with a disabled header cell, padded out with filler cells. It also checks that item clicks
 * reach the listener with the wrapped adapter's own positions rather than grid positions.
 */
package com.dorsavik.s680.LocalAlbum.sghGridLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The album grid: a header row starts each date, and clicks report the album's own positions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class sghGridViewTest {
    /**
     * Minimal adapter whose header id is the day value at each position, so consecutive equal
     * values share one header. Every view is a fresh TextView because only counts, enabled flags
     * and click positions are asserted.
     */
    static class Dates extends BaseAdapter implements sghSimpleAdapter {
        final long[] days;

        Dates(long... days) {
            this.days = days;
        }

        @Override public int getCount() { return days.length; }
        @Override public Object getItem(int position) { return days[position]; }
        @Override public long getItemId(int position) { return position; }
        @Override public long getHeaderId(int position) { return days[position]; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }
    }

    @Test
    public void eachDateStartsARowUnderItsHeaderAndClicksGiveTheFilePosition() {
        sghGridView grid = new sghGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(3);
        // On three columns, four items of one day and one of another give 13 cells. The header and
        // 2 fillers make 3, the first three items make 3, and the fourth item plus 2 fillers make
        // 3. The second header and 2 fillers make 3 more, and the last item ends the grid with 1
        // unpadded cell.
        Dates dates = new Dates(20240102, 20240102, 20240102, 20240102, 20240101);
        grid.setAdapter(dates);
        final List<Integer> clicked = new ArrayList<>();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });

        // header, 2 fillers | 3 files | 1 file, 2 fillers | header, 2 fillers | 1 file
        assertEquals(13, grid.getAdapter().getCount());
        // Cell 0 is the first header; cell 6 starts the third row and holds the fourth item.
        assertFalse(grid.getAdapter().isEnabled(0));
        assertTrue(grid.getAdapter().isEnabled(6));
        // The header click adds nothing, while cells 6 and 12 report adapter positions 3 and 4.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 6, 6);
        grid.performItemClick(null, 12, 12);
        assertEquals(2, clicked.size());
        assertEquals(3, (int) clicked.get(0));
        assertEquals(4, (int) clicked.get(1));
    }
}
