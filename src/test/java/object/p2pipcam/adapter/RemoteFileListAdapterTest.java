/*
 * Builds a small tree of FileItems (root, month folder, day folder, recording) and shows the day's
 * list through RemoteFileListAdapter. Drawing a row fills in the recording's date, start time and
 * length from its folder and file names. The adapter is then switched to the root list, and the
 * recording is found by its download path.
 */
package object.p2pipcam.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.FrameLayout;

import java.util.ArrayList;

import object.p2pipcam.bean.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SD card list: what a shown recording gives to playback and download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteFileListAdapterTest {
    /**
     * A child's path is the parent's path, a slash and the name, and the child is appended to the
     * parent's list, so every item can be reached from the root.
     */
    private static FileItem item(FileItem parent, String name, int type) {
        FileItem fi = new FileItem();
        fi.name = name;
        fi.type = type;
        fi.path = parent == null ? name : parent.path + "/" + name;
        fi.parent = parent;
        fi.list = new ArrayList<FileItem>();
        if (parent != null) {
            parent.list.add(fi);
        }
        return fi;
    }

    @Test
    public void aShownRecordingGetsItsDateTimeAndLengthAndItsDownloadIsFoundFromAnyFolder() {
        FileItem root = item(null, "/mnt/s0/media/vi0", 4);
        FileItem month = item(root, "202401", 4);
        FileItem day = item(month, "15", 4);
        // The name holds start 143000 and end 143130; 14:30:00 to 14:31:30 gives the 90 seconds
        // checked below.
        FileItem rec = item(day, "143000-143130_0.mp4", 0);

        RemoteFileListAdapter adapter = new RemoteFileListAdapter(RuntimeEnvironment.getApplication(), day.list, root.path);
        // getView fills in these fields, so it must run before any of them is read.
        adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals(2024, rec.year);
        assertEquals(1, rec.month);
        assertEquals(15, rec.day);
        assertEquals(90, rec.duration);
        assertEquals("2024-01-15 14:30:00", rec.time);

        rec.downloadPath = "/sdcard/S680/download/143000-143130_0.mp4";
        adapter.setFileItemList(root.list);
        // Only the root list is held now, so the lookup has to go down through the month and day
        // folders.
        assertSame(rec, adapter.getFileItemByDownloadingPath(rec.downloadPath));
    }
}
