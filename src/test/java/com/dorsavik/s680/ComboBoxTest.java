/*
 * Checks that ComboBox shows the chosen item's text and reports picks from its popup list. setData
 * and setCurPos update the shown text directly, while a tap on the box opens a PopupWindow whose
 * ListView item click both notifies the listener and moves the current position.
 */
package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A settings choice: the position shown is the value sent to the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComboBoxTest {
    @Test
    public void showsTheCurrentChoiceAndAPickFromTheListChangesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComboBox box = new ComboBox(activity);
        activity.setContentView(box);
        // A one-element array, because the anonymous listener can only write through an
        // effectively final reference.
        final int[] picked = {-1};
        box.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                picked[0] = pos;
            }
        });
        box.setData(new String[]{"50Hz", "60Hz"});
        assertEquals("50Hz", box.getText().toString());
        // Position 5 is past the two items, and the box stays at 0, the first item selected by
        // setData.
        box.setCurPos(5);
        assertEquals(0, box.getCurPos());
        box.setCurPos(1);
        assertEquals("60Hz", box.getText().toString());

        box.performClick();
        // Robolectric's application shadow remembers the most recently shown PopupWindow, which
        // here is the one opened by performClick.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        list.performItemClick(null, 0, 0);
        assertEquals(0, picked[0]);
        assertEquals(0, box.getCurPos());
        assertEquals("50Hz", box.getText().toString());
    }
}
