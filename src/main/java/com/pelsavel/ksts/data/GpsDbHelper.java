/*
 * Owns gps.db, a separate database with one table of location points. onCreate builds gps_record
 * with an autoincrement row id and a creation time. addGpsRecord appends a row stamped with the
 * current epoch milliseconds.
 */
package com.pelsavel.ksts.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GpsDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "gps.db";

    private static final int DB_VERSION = 1;

    public GpsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String sql = "CREATE TABLE gps_record (\n" +
                "    rid       INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
                "    latitude  DOUBLE   NOT NULL,\n" +
                "    longitude DOUBLE   NOT NULL,\n" +
                "    create_ts integer NOT NULL\n" +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table gps_record");
    }

    /**
     * Values are passed as bind arguments, and each call appends a new row, so repeated identical
     * points are all kept.
     */
    public void addGpsRecord(double latitude,double longitude){
        getWritableDatabase().execSQL("insert into gps_record (latitude,longitude,create_ts) values (?, ?, ?)",
                new Object[]{latitude, longitude, System.currentTimeMillis()});
    }
}
