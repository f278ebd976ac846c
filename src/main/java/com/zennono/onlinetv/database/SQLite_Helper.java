package com.zennono.onlinetv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the programme reminders saved from the schedule screen, one row per reminder. Job_Id
 * links a row to its SmartScheduler job.
 */
public class SQLite_Helper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Schedule.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Schedule_Table";

    private static final String COL_PROGRAM_POSITION = "Program_Position";
    private static final String COL_PROGRAM_NAME = "Program_Name";
    private static final String COL_PROGRAM_IMAGE = "Program_Image";
    private static final String COL_PROGRAM_TIME = "Program_Time";
    private static final String COL_PROGRAM_DATE = "Program_Date";
    private static final String COL_SCHEDULE_TIME = "Schedule_Time";
    private static final String COL_JOB_ID = "Job_Id";

    /**
     * Separator of the fields getAllDetails joins.
     */
    private static final String SEPARATOR = "@!#";

    public SQLite_Helper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_PROGRAM_POSITION + " TEXT, "
                + COL_PROGRAM_NAME + " TEXT, "
                + COL_PROGRAM_IMAGE + " TEXT, "
                + COL_PROGRAM_TIME + " TEXT, "
                + COL_PROGRAM_DATE + " TEXT, "
                + COL_SCHEDULE_TIME + " TEXT, "
                + COL_JOB_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Saves one reminder. Returns false, saving nothing, when the same programme name, date and
     * time is already saved, or when the insert fails.
     */
    public boolean insertToUser(String programPosition, String programName, String programImage, String programTime,
                                String programDate, String scheduleTime, String jobId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE_NAME + " WHERE " + COL_PROGRAM_NAME + " = ? AND "
                        + COL_PROGRAM_DATE + " = ? AND " + COL_PROGRAM_TIME + " = ?",
                new String[]{programName, programDate, programTime});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        if (exists) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COL_PROGRAM_POSITION, programPosition);
        values.put(COL_PROGRAM_NAME, programName);
        values.put(COL_PROGRAM_IMAGE, programImage);
        values.put(COL_PROGRAM_TIME, programTime);
        values.put(COL_PROGRAM_DATE, programDate);
        values.put(COL_SCHEDULE_TIME, scheduleTime);
        values.put(COL_JOB_ID, jobId);
        return db.insert(TABLE_NAME, null, values) != -1;
    }

    /**
     * All saved reminders in the order they were saved. The caller reads it and leaves it open.
     */
    public Cursor getAllChannels() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY rowid", null);
    }

    /**
     * Deletes the rows of this job id; true when at least one row went.
     */
    public boolean deleteSchedule(String jobId) {
        return getWritableDatabase().delete(TABLE_NAME, COL_JOB_ID + " = ?", new String[]{jobId}) > 0;
    }

    /**
     * The row of this job id as position, name, time, date, image, schedule time and job id,
     * joined with "@!#", so index 1 is the programme name and index 2 its time. Returns ""
     * when there is no such row; a null field becomes "".
     */
    public String getAllDetails(String jobId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COL_PROGRAM_POSITION + ", " + COL_PROGRAM_NAME + ", "
                        + COL_PROGRAM_TIME + ", " + COL_PROGRAM_DATE + ", " + COL_PROGRAM_IMAGE + ", "
                        + COL_SCHEDULE_TIME + ", " + COL_JOB_ID + " FROM " + TABLE_NAME + " WHERE " + COL_JOB_ID
                        + " = ? ORDER BY rowid DESC LIMIT 1",
                new String[]{jobId});
        StringBuilder details = new StringBuilder();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0) {
                    details.append(SEPARATOR);
                }
                String value = cursor.getString(i);
                details.append(value == null ? "" : value);
            }
        }
        cursor.close();
        return details.toString();
    }
}
