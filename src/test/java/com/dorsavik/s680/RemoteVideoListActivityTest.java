/*
 * Drives the remote file list screen through two ways in: from the time-axis playback screen
 * stepped back one day, and from the cloud storage page's camera list. Each test connects the
 * front-door camera and builds the opening screen, keeping it in opener. It then takes the intent
 * that screen started and passes it to open, which builds the list screen and fills controller and
 * list. The helpers file, countShown, menu, time and ok all read or drive that controller's views,
 * so open has to run before any of them. close shuts both controllers after each test.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import object.p2pipcam.adapter.RemoteFileListAdapter;
import object.p2pipcam.bean.FileItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The recordings on the front door's card. Yesterday it recorded 08:00-08:30, 12:00-12:05 and
 * 18:30-19:00, one file a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoListActivityTest {
    /**
     * The screen that started the list; it is used only so close can shut it after the test.
     */
    private ActivityController<?> opener;
    /**
     * Set by open together with list; list is the screen's file list, whose adapter is what file
     * reads rows from.
     */
    private ActivityController<RemoteVideoListActivity> controller;
    private ListView list;

    @After
    public void close() {
        controller.close();
        opener.close();
    }

    /** From the playback's file button: the day shown there, page by page; a file deleted and one downloaded. */
    @Test
    public void theDayOfThePlaybackListedDeletedFromAndDownloaded() throws Exception {
        ScreenTests.connectFrontDoor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackOnTimeAxisActivity.class);
        intent.putExtra("camera_name", "Front door"); // as the device list's playback button
        intent.putExtra("cameraid", FRONT_DOOR);
        ActivityController<PlayBackOnTimeAxisActivity> playback = Robolectric.buildActivity(PlayBackOnTimeAxisActivity.class, intent).setup();
        opener = playback;
        // The day buttons are used only once the camera bean holds the card's record info.
        ScreenTests.waitFor("the card's config", () -> BridgeService.getCameraBean(FRONT_DOOR).mRecordInfoJson != null);
        // Steps the playback back one day, so the list opens on yesterday, the day whose
        // recordings the class comment gives.
        playback.get().findViewById(R.id.prev_day_lay).performClick();
        playback.get().findViewById(R.id.settimg_iv).performClick();
        open(ScreenTests.started(playback.get(), RemoteVideoListActivity.class));
        // The three spans come to 65 minutes of one-minute files, so at least 65 rows are
        // expected. The count label must also agree with the rows, so the list has stopped growing
        // before the first row is read.
        waitFor("yesterday's recordings", () -> list.getCount() >= 65 && countShown() == list.getCount());
        // Rows run from the earliest file, the one starting at 08:00.
        assertEquals("080000-080100_0.mp4", file(0).name);

        // Row 1, the 08:01 file, opens its menu; item 2 is delete, and the dialog's ok confirms
        // it.
        list.performItemClick(null, 1, 1);
        menu(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Once the delete has happened, row 1 no longer starts with 080100; the latest toast then
        // has to be the delete success text.
        waitFor("the file gone", () -> !file(1).name.startsWith("080100"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_operate_delete_success), ShadowToast.getTextOfLatestToast());

        // The row's FileItem is held directly, so its download status and progress can be read as
        // they change.
        final FileItem first = file(0);
        list.performItemClick(null, 0, 0);
        menu(1);
        waitFor("the download", () -> first.isDownloadStatus == FileItem.FILE_ITEM_DOWNLOAD_STATUS_DOWNLOADED);
        assertEquals(100, first.progress);
        // The download lands in a folder for yesterday: the camera id, then video, then the
        // four-digit year and two-digit month run together, then the two-digit day, then the
        // file's name.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        File downloaded = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/S680/download"),
                String.format(Locale.US, "%s/video/%tY%<tm/%<td/080000-080100_0.mp4", FRONT_DOOR, day));
        assertEquals(downloaded.getPath(), first.downloadPath);
        assertTrue(downloaded.length() > 1000);
        // No .dln file may be left beside the finished download.
        assertFalse(new File(downloaded.getPath() + ".dln").exists());
    }

    /** From the camera list of the cloud storage page (no path): the card's months, then a search by date and time. */
    @Test
    public void theWholeCardAndASearchOfATimeOfADay() throws Exception {
        ScreenTests.connectFrontDoor();
        // Built with no intent, so the list screen it starts gets no path.
        ActivityController<CloudStorageActivity> cloud = Robolectric.buildActivity(CloudStorageActivity.class).setup();
        opener = cloud;
        ListView cameras = cloud.get().findViewById(R.id.piclistview);
        cameras.performItemClick(null, 0, 0);
        open(ScreenTests.started(cloud.get(), RemoteVideoListActivity.class));
        // With no path, the list shows the card's months, not files: the first row has type 4 and
        // a path under /mnt/s0/media/vi0/.
        waitFor("the card's months", () -> list.getCount() > 0);
        assertEquals(4, file(0).type);
        assertTrue(file(0).path.startsWith("/mnt/s0/media/vi0/"));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Both date fields are set to yesterday through their pickers; ok runs each picker's
        // listener so the field takes the date.
        for (int field : new int[] {R.id.edit_date_begin, R.id.edit_date_end}) {
            controller.get().findViewById(field).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            ok(date);
        }
        time(R.id.edit_time_begin, 8, 0);
        time(R.id.edit_time_end, 8, 20);
        controller.get().findViewById(R.id.search_btn).performClick();
        // 08:00 through 08:20 inclusive is 21 one-minute files, 080000 to 082000, and the count
        // label has to show the same 21.
        waitFor("the files of 08:00 to 08:20", () -> list.getCount() == 21 && countShown() == 21);
        assertEquals("080000-080100_0.mp4", file(0).name);
        assertEquals("082000-082100_0.mp4", file(20).name);
    }

    /**
     * Builds the list screen from the started intent and keeps its list view for the helpers.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(RemoteVideoListActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.listview);
    }

    /**
     * i is an adapter position, read through the adapter's getFileItem rather than from a row
     * view.
     */
    private FileItem file(int i) {
        return ((RemoteFileListAdapter) list.getAdapter()).getFileItem(i);
    }

    /** The count the screen shows ("Total: n videos"). */
    private int countShown() {
        // Every non-digit is dropped before parsing, so "Total: 65 videos" becomes 65; a label
        // with no digits would throw NumberFormatException.
        return Integer.parseInt(((TextView) controller.get().findViewById(R.id.file_count_tv)).getText().toString().replaceAll("\\D", ""));
    }

    /** Picks an item of the file's menu: 0 play, 1 download, 2 delete, 3 details. */
    private static void menu(int item) {
        // The menu is taken to be the latest dialog, so this has to follow right after the row
        // click that opened it.
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ListView) menu.findViewById(R.id.remote_media_file_dialog_lv)).performItemClick(null, item, item);
    }

    private void time(int field, int hour, int minute) {
        // Opens the field's time picker, sets hour and minute, and presses OK through ok.
        controller.get().findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        ok(picker);
    }

    /** The dialog's OK: its listener runs from the main looper. */
    private static void ok(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling here lets the posted listener set the field before the next step reads or clicks
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
