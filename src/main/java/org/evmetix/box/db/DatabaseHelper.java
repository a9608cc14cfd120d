/*
 * SQLite store for EPG programmes in a single table of channel id, title, start and end time, all
 * TEXT. Queries compare times as strings, which works because Utils writes them as fixed-width UTC
 * text that sorts in time order. A schema version change drops the table and recreates it,
 * discarding stored programmes.
 */
package org.evmetix.box.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.evmetix.box.model.ProgramModel;
import org.evmetix.box.utils.Utils;

/**
 * The EPG database: one row per programme, its times in Utils' EPG time format (UTC).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "epg.db";
    public static final String TABLE_EPG = "epg";
    public static final String COLUMN_TVG_ID = "tvg_id", COLUMN_TITLE = "title",
            COLUMN_START_TIME = "start_time", COLUMN_END_TIME = "end_time";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EPG + " (" + COLUMN_TVG_ID + " TEXT, " + COLUMN_TITLE + " TEXT, "
                + COLUMN_START_TIME + " TEXT, " + COLUMN_END_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPG);
        onCreate(db);
    }

    /**
     * Returns the channel's programmes sorted by start time, or an empty list when the id has
     * none; try-with-resources closes the cursor.
     */
    public ArrayList<ProgramModel> getEPGDataWith(String tvgId) {
        ArrayList<ProgramModel> array_list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_EPG, new String[]{COLUMN_TITLE, COLUMN_START_TIME, COLUMN_END_TIME},
                COLUMN_TVG_ID + " = ?", new String[]{tvgId}, null, null, COLUMN_START_TIME)) {
            while (cursor.moveToNext())
                array_list.add(new ProgramModel(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        return array_list;
    }

    /**
     * Picks the programme running now: started at or before now and ending after it, so one ending
     * exactly now is excluded; the earliest start wins if rows overlap, and empty text means none.
     */
    public String getCurrentProTitle(String tvgId) {
        String now = Utils.getUTCTime();
        try (Cursor cursor = getReadableDatabase().query(TABLE_EPG, new String[]{COLUMN_TITLE},
                COLUMN_TVG_ID + " = ? AND " + COLUMN_START_TIME + " <= ? AND " + COLUMN_END_TIME + " > ?",
                new String[]{tvgId, now, now}, null, null, COLUMN_START_TIME, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
