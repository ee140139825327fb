package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the cameras of the local list, each camera's thumbnail, the pictures
 * and videos saved on the phone, and the alarm log. Call open() before any query and close() when
 * done; a returned Cursor must be read before close().
 */
public class DatabaseUtil {
    private static final String DATABASE_NAME = "s680.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CAMERA = "camera";
    private static final String TABLE_FIRSTPIC = "firstpic";
    private static final String TABLE_MEDIA = "videopicture";
    private static final String TABLE_ALARMLOG = "alarmlog";

    public static final String KEY_DID = "did";
    public static final String KEY_NAME = "name";
    public static final String KEY_USER = "user";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_FILEPATH = "filepath";
    public static final String KEY_TYPE = "type";
    public static final String KEY_CREATETIME = "createtime";
    public static final String KEY_CONTENT = "content";

    private final Context mContext;
    private DatabaseHelper mHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CAMERA + " (" + KEY_DID + " TEXT PRIMARY KEY, "
                    + KEY_NAME + " TEXT, " + KEY_USER + " TEXT, " + KEY_PWD + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_FIRSTPIC + " (" + KEY_DID + " TEXT PRIMARY KEY, "
                    + KEY_FILEPATH + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DID + " TEXT, " + KEY_FILEPATH + " TEXT, " + KEY_TYPE + " TEXT, "
                    + KEY_CREATETIME + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_ALARMLOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DID + " TEXT, " + KEY_CONTENT + " TEXT, " + KEY_CREATETIME + " TEXT, "
                    + KEY_FILEPATH + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Only keeps the context: a screen may build this before it is attached, so the database is
     * reached in open().
     */
    public DatabaseUtil(Context context) {
        mContext = context;
    }

    /** Screens and the service open the database from several threads: one at a time creates it. */
    public void open() {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(mContext);
        }
        synchronized (DatabaseUtil.class) {
            mDb = mHelper.getWritableDatabase();
        }
    }

    public void close() {
        if (mHelper != null) {
            mHelper.close();
        }
        mDb = null;
    }

    // ---- cameras of the local list ----

    /** Adds the camera, or replaces the one with the same did. */
    public boolean addCamera(String did, String name, String user, String pwd) {
        return mDb.insertWithOnConflict(TABLE_CAMERA, null, cameraValues(did, name, user, pwd), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Changes the camera stored under oldDid, its did included. False when there is none. */
    public boolean updateCamera(String oldDid, String did, String name, String user, String pwd) {
        return mDb.update(TABLE_CAMERA, cameraValues(did, name, user, pwd), KEY_DID + "=?", new String[]{oldDid}) > 0;
    }

    private static ContentValues cameraValues(String did, String name, String user, String pwd) {
        ContentValues values = new ContentValues();
        values.put(KEY_DID, did);
        values.put(KEY_NAME, name);
        values.put(KEY_USER, user);
        values.put(KEY_PWD, pwd);
        return values;
    }

    public boolean deleteCamera(String did) {
        return mDb.delete(TABLE_CAMERA, KEY_DID + "=?", new String[]{did}) > 0;
    }

    /** Columns did, name, user, pwd, in the order the cameras were added. */
    public Cursor queryAllCamera() {
        return mDb.query(TABLE_CAMERA, null, null, null, null, null, "rowid");
    }

    // ---- thumbnail shown for each camera in the device list ----

    public void updateFirstpic(String did, String filepath) {
        ContentValues values = new ContentValues();
        values.put(KEY_DID, did);
        values.put(KEY_FILEPATH, filepath);
        mDb.insertWithOnConflict(TABLE_FIRSTPIC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** At most one row, column filepath. */
    public Cursor queryFirstpic(String did) {
        return mDb.query(TABLE_FIRSTPIC, null, KEY_DID + "=?", new String[]{did}, null, null, null);
    }

    // ---- pictures ("picture") and videos ("video") saved on the phone ----

    public void addVideoOrPicture(String did, String filepath, String type, String createtime) {
        ContentValues values = new ContentValues();
        values.put(KEY_DID, did);
        values.put(KEY_FILEPATH, filepath);
        values.put(KEY_TYPE, type);
        values.put(KEY_CREATETIME, createtime);
        mDb.insert(TABLE_MEDIA, null, values);
    }

    /** The camera's files of that type whose createtime begins with date. */
    public Cursor queryVideoOrPictureByDate(String did, String date, String type) {
        return mDb.query(TABLE_MEDIA, null,
                KEY_DID + "=? AND " + KEY_TYPE + "=? AND substr(" + KEY_CREATETIME + ", 1, length(?))=?",
                new String[]{did, type, date, date}, null, null, KEY_CREATETIME + " DESC");
    }

    /** Newest first, column filepath. */
    public Cursor queryAllPicture(String did) {
        return queryAll(did, "picture");
    }

    /** Newest first, column filepath. */
    public Cursor queryAllVideo(String did) {
        return queryAll(did, "video");
    }

    private Cursor queryAll(String did, String type) {
        return mDb.query(TABLE_MEDIA, null, KEY_DID + "=? AND " + KEY_TYPE + "=?",
                new String[]{did, type}, null, null, KEY_CREATETIME + " DESC, _id DESC");
    }

    public boolean deleteVideoOrPicture(String did, String filepath, String type) {
        return mDb.delete(TABLE_MEDIA, KEY_DID + "=? AND " + KEY_FILEPATH + "=? AND " + KEY_TYPE + "=?",
                new String[]{did, filepath, type}) > 0;
    }

    // ---- alarm log ----

    /**
     * Logs an alarm, its picture not downloaded yet (filepath "not_download"). False when the
     * camera already has an alarm at that createtime.
     */
    public boolean addAlarmLog(String did, String content, String createtime) {
        Cursor c = mDb.query(TABLE_ALARMLOG, new String[]{KEY_DID}, KEY_DID + "=? AND " + KEY_CREATETIME + "=?",
                new String[]{did, createtime}, null, null, null);
        boolean exists = c.getCount() > 0;
        c.close();
        if (exists) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_DID, did);
        values.put(KEY_CONTENT, content);
        values.put(KEY_CREATETIME, createtime);
        values.put(KEY_FILEPATH, "not_download");
        return mDb.insert(TABLE_ALARMLOG, null, values) != -1;
    }

    /** Oldest first, columns createtime, content and filepath. */
    public Cursor queryAllAlarmLog(String did) {
        return mDb.query(TABLE_ALARMLOG, null, KEY_DID + "=?", new String[]{did}, null, null,
                KEY_CREATETIME + ", _id");
    }

    /** Records the downloaded picture of the alarm at createtime. */
    public boolean updateAlarmLogToDB(String did, String createtime, String filepath) {
        ContentValues values = new ContentValues();
        values.put(KEY_FILEPATH, filepath);
        return mDb.update(TABLE_ALARMLOG, values, KEY_DID + "=? AND " + KEY_CREATETIME + "=?",
                new String[]{did, createtime}) > 0;
    }

    public boolean delAlarmLog(String did, String createtime) {
        return mDb.delete(TABLE_ALARMLOG, KEY_DID + "=? AND " + KEY_CREATETIME + "=?",
                new String[]{did, createtime}) > 0;
    }

    public boolean delAlarmLogDid(String did) {
        return mDb.delete(TABLE_ALARMLOG, KEY_DID + "=?", new String[]{did}) > 0;
    }

    /** Adds the filepath column to an alarm log table that lacks it. */
    public void AddColumFilePath() {
        // the table's own description: a cached SELECT keeps the columns it was compiled with
        Cursor c = mDb.rawQuery("PRAGMA table_info(" + TABLE_ALARMLOG + ")", null);
        boolean missing = true;
        while (c.moveToNext()) {
            if (KEY_FILEPATH.equals(c.getString(c.getColumnIndex("name")))) {
                missing = false;
            }
        }
        c.close();
        if (missing) {
            mDb.execSQL("ALTER TABLE " + TABLE_ALARMLOG + " ADD COLUMN " + KEY_FILEPATH + " TEXT");
            // a new connection: the cached SELECT * statements still have the old columns
            mHelper.close();
            mDb = mHelper.getWritableDatabase();
        }
    }
}
