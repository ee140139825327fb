/*
 * Drives AlarmLogAdapter directly with alarm beans. The first test feeds single records added at
 * the top, then a server page, then one new report, and expects one entry per creation time,
 * newest first, with a date list of the distinct days. After clearing it, a filter date limits the
 * count to that day while the date list still takes both days. The second test puts matching rows
 * in the database and a real picture file, then ticks and deletes one record.
 */
package object.p2pipcam.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.io.File;
import java.util.Arrays;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The alarm list: records from the phone's database, the server's pages and new reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmLogAdapterTest {
    /**
     * Builds an alarm with fixed content; filepath is either not_download or a real file path.
     */
    private static AlarmLogBean alarm(String createtime, String filepath) {
        AlarmLogBean b = new AlarmLogBean();
        b.setCreatetime(createtime);
        b.setContent("Motion");
        b.setFilepath(filepath);
        return b;
    }

    /**
     * Reads the creation time of the bean kept under alarmLogBean in the item map at that
     * position.
     */
    private static String time(AlarmLogAdapter adapter, int position) {
        return ((AlarmLogBean) adapter.getItem(position).get("alarmLogBean")).getCreatetime();
    }

    @Test
    public void mergesTheRecordsNewestFirstOnceEachAndFiltersByDate() {
        AlarmLogAdapter adapter = new AlarmLogAdapter(RuntimeEnvironment.getApplication());
        // the database gives them oldest first, each added at the top
        adapter.addAlarmLog(alarm("2024-01-01 10:00:00", "not_download"), 0);
        // Inserting at index 0 each time puts the later record first.
        adapter.addAlarmLog(alarm("2024-01-02 09:00:00", "not_download"), 0);
        // a server page, newest first, repeats one of them
        adapter.addAlarmLogList(Arrays.asList(alarm("2024-01-03 08:00:00", "not_download"),
                alarm("2024-01-02 09:00:00", "not_download"), alarm("2024-01-01 12:00:00", "not_download")));
        // Given a time already in the list, so nothing is added and the count stays 4.
        adapter.checkAndAddAlarmLog(alarm("2024-01-03 08:00:00", "not_download"), 0);

        // Six records went in but only four distinct times remain. The page's later record of the
        // oldest day sits ahead of the earlier one added first, so the order follows time, not
        // arrival.
        assertEquals(4, adapter.getCount());
        assertEquals("2024-01-03 08:00:00", time(adapter, 0));
        assertEquals("2024-01-02 09:00:00", time(adapter, 1));
        assertEquals("2024-01-01 12:00:00", time(adapter, 2));
        assertEquals("2024-01-01 10:00:00", time(adapter, 3));
        // Each day appears once, newest first.
        assertEquals(Arrays.asList("2024-01-03", "2024-01-02", "2024-01-01"), adapter.mDateList);

        adapter.clearAllAlarmLog();
        adapter.mFilterDate = "2024-01-01";
        adapter.addAlarmLog(alarm("2024-01-01 10:00:00", "not_download"), 0);
        adapter.addAlarmLog(alarm("2024-01-02 09:00:00", "not_download"), 0);
        // The filter leaves one record in the count, but mDateList still holds both days.
        assertEquals(1, adapter.getCount());
        assertEquals(2, adapter.mDateList.size());
    }

    @Test
    public void deletesTheTickedRecordsWithTheirPictureAndDatabaseRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture's name joins the creation time and camera id; it is created empty so that
        // its removal can be checked.
        File pic = new File(app.getFilesDir(), "2024-01-02 09:00:00_CAM1.jpg");
        pic.createNewFile();
        DatabaseUtil db = new DatabaseUtil(app);
        db.open();
        // The database gets rows for the same two times under CAM1.
        db.addAlarmLog("CAM1", "Motion", "2024-01-01 10:00:00");
        db.addAlarmLog("CAM1", "Motion", "2024-01-02 09:00:00");
        db.close();

        AlarmLogAdapter adapter = new AlarmLogAdapter(app);
        adapter.addAlarmLog(alarm("2024-01-01 10:00:00", "not_download"), 0);
        // After two inserts at the top, this record is at position 0, so checkAlarmDel(0) ticks
        // it.
        adapter.addAlarmLog(alarm("2024-01-02 09:00:00", pic.getAbsolutePath()), 0);
        assertFalse(adapter.isEditing());
        adapter.checkAlarmDel(0);
        // Ticking a record puts the adapter into editing.
        assertTrue(adapter.isEditing());
        // Removes the ticked record from the list, deletes its picture file and deletes its
        // database row for the given camera id.
        adapter.delcheck("CAM1");

        assertEquals(1, adapter.getCount());
        assertEquals("2024-01-01 10:00:00", time(adapter, 0));
        assertFalse(pic.exists());
        db.open();
        Cursor c = db.queryAllAlarmLog("CAM1");
        // Only the unticked record's row is left.
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }
}
