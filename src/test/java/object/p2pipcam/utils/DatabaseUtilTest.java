/*
 * Drives DatabaseUtil through its three tables of uses. Pictures and videos are stored per camera
 * and found again by full stamp or by day. Alarm logs are deduplicated per camera and time and
 * later given a picture path. An alarm table from an older schema gets its filepath column added.
 * Each test opens, works and closes the helper, and the first test reopens it to show that rows
 * outlive close.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseUtilTest {
    private static final String DID = "S680-000001-ABCDE";

    private static int count(Cursor c) {
        // Closes the cursor after counting, so the assertions can take a fresh query inline
        // without leaking cursors.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void picturesReadBackPerCameraAndStamp() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        db.addVideoOrPicture(DID, "/pic/a.jpg", "picture", "2024-10-05_08_15_42");
        db.addVideoOrPicture(DID, "/pic/b.jpg", "picture", "2024-10-05_08_15_42");
        db.addVideoOrPicture(DID, "/rec/c.mp4", "video", "2024-10-05_08_15_42");
        db.addVideoOrPicture("S680-000002-FGHIJ", "/pic/d.jpg", "picture", "2024-10-05_08_15_42");
        db.close();

        // Reopening after close shows the four rows were written to the database file, not held in
        // the helper.
        db.open();
        Cursor c = db.queryAllPicture(DID);
        // Two of the four rows match: the video and the other camera's picture are both filtered
        // out.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Both pictures carry the same stamp, and the row added last comes first.
        assertEquals("/pic/b.jpg", c.getString(c.getColumnIndex("filepath")));
        c.close();
        // PlayBack numbers a new snapshot after the ones of the same second, albums filter by day
        assertEquals(2, count(db.queryVideoOrPictureByDate(DID, "2024-10-05_08_15_42", "picture")));
        assertEquals(1, count(db.queryVideoOrPictureByDate(DID, "2024-10-05", "video")));
        assertEquals(0, count(db.queryVideoOrPictureByDate(DID, "2024-10-06", "picture")));

        assertTrue(db.deleteVideoOrPicture(DID, "/pic/a.jpg", "picture"));
        assertEquals(1, count(db.queryAllPicture(DID)));
        assertEquals(1, count(db.queryAllVideo(DID)));
        db.close();
    }

    @Test
    public void alarmLogKeepsOneRowPerAlarmAndItsDownloadedPicture() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        assertTrue(db.addAlarmLog(DID, "Motion", "2024-10-05 08:15:42"));
        assertTrue(db.addAlarmLog(DID, "Motion", "2024-10-04 21:12:05"));
        // A second alarm with the same camera and time is refused and returns false, so the table
        // keeps one row per alarm.
        assertFalse(db.addAlarmLog(DID, "Motion", "2024-10-05 08:15:42"));
        assertTrue(db.updateAlarmLogToDB(DID, "2024-10-05 08:15:42", "/alarmpic/2024-10-05 08:15:42_" + DID + ".jpg"));

        Cursor c = db.queryAllAlarmLog(DID);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The earlier time comes first even though it was added second, so rows are ordered by
        // createtime, not by insertion.
        assertEquals("2024-10-04 21:12:05", c.getString(c.getColumnIndex("createtime")));
        // A new alarm row holds "not_download" until updateAlarmLogToDB stores the picture path.
        assertEquals("not_download", c.getString(c.getColumnIndex("filepath")));
        c.moveToNext();
        assertEquals("Motion", c.getString(c.getColumnIndex("content")));
        assertEquals("/alarmpic/2024-10-05 08:15:42_" + DID + ".jpg", c.getString(c.getColumnIndex("filepath")));
        c.close();

        assertTrue(db.delAlarmLog(DID, "2024-10-04 21:12:05"));
        assertEquals(1, count(db.queryAllAlarmLog(DID)));
        assertTrue(db.delAlarmLogDid(DID));
        assertEquals(0, count(db.queryAllAlarmLog(DID)));
        db.close();
    }

    @Test
    public void anAlarmLogWithoutFilepathGetsTheColumn() {
        Context ctx = RuntimeEnvironment.getApplication();
        // an alarm log table from before pictures were downloaded
        SQLiteDatabase old = ctx.openOrCreateDatabase("s680.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE alarmlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, content TEXT, createtime TEXT)");
        old.setVersion(1);
        old.close();

        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        Cursor old1 = db.queryAllAlarmLog(DID);
        assertEquals(-1, old1.getColumnIndex("filepath"));
        old1.close();
        db.AddColumFilePath();
        // The second call must not fail even though the column already exists.
        db.AddColumFilePath();
        assertTrue(db.addAlarmLog(DID, "Motion", "2024-10-05 08:15:42"));
        Cursor c = db.queryAllAlarmLog(DID);
        c.moveToFirst();
        assertEquals("not_download", c.getString(c.getColumnIndex("filepath")));
        c.close();
        db.close();
    }
}
