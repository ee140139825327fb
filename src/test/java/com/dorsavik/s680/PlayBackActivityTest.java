/*
 * Walks the camera's card in RemoteVideoListActivity down to its first recording and picks play
 * from that file's dialog. PlayBackActivity is then built from the intent that was started, and
 * the test waits until it shows a decoded frame 320 pixels wide.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;


import object.p2pipcam.adapter.RemoteFileListAdapter;
import object.p2pipcam.bean.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Native graphics: the frames come as RGB565 pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayBackActivityTest {

    @Test
    public void aRecordingChosenInTheCardListPlays() throws Exception {
        ScreenTests.connectFrontDoor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteVideoListActivity.class);
        intent.putExtra("cameraid", FRONT_DOOR);
        // An empty path lists the card from its top.
        intent.putExtra("path", "");
        Intent play;
        try (ActivityController<RemoteVideoListActivity> files = Robolectric.buildActivity(RemoteVideoListActivity.class, intent).setup()) {
            final ListView list = (ListView) files.get().findViewById(R.id.listview);
            // down the month and day folders to the first recording
            while (true) {
                ScreenTests.waitFor("the card's files", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
                final FileItem first = ((RemoteFileListAdapter) list.getAdapter()).getFileItem(0);
                list.performItemClick(null, 0, 0);
                // A first item of type 4 is gone into; any other type ends the loop, its tap
                // having already opened the file's dialog.
                if (first.type != 4) {
                    break;
                }
                // This is an identity check: the list has moved on once its first item's parent is
                // the very item that was tapped.
                ScreenTests.waitFor("the folder " + first.path, () -> ((RemoteFileListAdapter) list.getAdapter()).getFileItem(0).parent == first);
            }
            ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.remote_media_file_dialog_lv);
            // The first entry of the dialog's menu starts the playback.
            menu.performItemClick(null, 0, 0);
            // The started intent is kept, so the list screen closes before the playback screen is
            // built from it.
            play = ScreenTests.started(files.get(), PlayBackActivity.class);
        }

        try (final ActivityController<PlayBackActivity> c = Robolectric.buildActivity(PlayBackActivity.class, play).setup()) {
            ScreenTests.waitFor("a picture of the recording", () -> ((ImageView) c.get().findViewById(R.id.playback_img)).getDrawable() instanceof BitmapDrawable);
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) c.get().findViewById(R.id.playback_img)).getDrawable();
            assertEquals(320, shown.getBitmap().getWidth());
        }
    }
}
