/*
 * Stores the app's per-day and region data in ksts.db. It keeps a travel state per date, exception
 * days with a short note, and two sets of polygon regions saved as point rows grouped by region
 * id. Readers build maps by walking cursors. Exception-day writers derive their key through
 * Utils.getZeroClock, and region writers replace a whole region inside one transaction.
 * getExceptionDay also merges a fixed built-in list of labelled days into what it reads.
 */
package com.pelsavel.ksts.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavel.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ksts.db";

    private static final int DB_VERSION = 1;

    /**
     * Public int codes named for travel states; replaceTravelRecord stores whatever int it is
     * given, so these codes are not checked here.
     */
    public static final int TRAVEL_LIMIT = 4, TRAVEL_OUT = 3, TRAVEL_OFF = 2, TRAVEL_ON = 1;


    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are stored as epoch-millisecond integers and act as primary keys, so each date
        // table holds at most one row per date. The region tables instead use an autoincrement rid
        // and repeat region_id on every point row.
        final String sql1 = "CREATE TABLE travel_record (\n" +
                "    travel_date INTEGER  PRIMARY KEY,\n" +
                "    state       INTEGER NOT NULL\n" +
                ")";
        db.execSQL(sql1);
        final String sql2 = "CREATE TABLE exception_day (\n" +
                "    except_date INTEGER  PRIMARY KEY,\n" +
                "    brief varchar(10) )";
        db.execSQL(sql2);
        final String sql3 = "CREATE TABLE limit_region (\n" +
                "    rid       INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
                "    latitude double not null,\n" +
                "    longitude DOUBLE   NOT NULL,\n" +
                "    region_id integer   NOT NULL\n" +
                ")";
        db.execSQL(sql3);
        final String sql4 = "CREATE TABLE exception_region (\n" +
                "    rid       INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
                "    latitude double not null,\n" +
                "    longitude DOUBLE   NOT NULL,\n" +
                "    region_id integer   NOT NULL\n" +
                ")";
        db.execSQL(sql4);
    }

    /**
     * KstsMonitor, MainActivity and GpsService open ksts.db through helpers of their own on
     * different threads. Opening one at a time keeps the first start from running onCreate twice,
     * which fails with "table already exists".
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (DBHelper.class) {
            return super.getReadableDatabase();
        }
    }

    /**
     * Uses the same class-level lock as getReadableDatabase, so a reader and a writer also open
     * one at a time.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (DBHelper.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table travel_record");
        db.execSQL("drop table exception_day");
    }

    /**
     * Returns stored exception days whose key lies within [dateStart, dateEnd], both ends
     * inclusive, then adds a fixed set of labelled days. Those entries are put after the query, so
     * they are added whatever range is asked for, and they replace any stored brief that has the
     * same key.
     */
    public Map<Long,String> getExceptionDay(long dateStart, long dateEnd){
        String sql = String.format("select except_date,brief from exception_day where except_date>=%d and except_date<=%d",dateStart,dateEnd);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        Map<Long,String> res = new HashMap<>();
        while (cursor.moveToNext()){
            long date = cursor.getLong(0);
            String brief = cursor.getString(1);
            res.put(date,brief);
        }
        cursor.close();
        res.put(1546099200000L,"元旦");
        res.put(1546185600000L,"元旦");
        res.put(1546272000000L,"元旦");
        res.put(1549209600000L,"春节");
        res.put(1549296000000L,"春节");
        res.put(1549382400000L,"春节");
        res.put(1549468800000L,"春节");
        res.put(1549555200000L,"春节");
        res.put(1549641600000L,"春节");
        res.put(1549728000000L,"春节");
        res.put(1554393600000L,"清明");
        res.put(1554480000000L,"清明");
        res.put(1554566400000L,"清明");
        res.put(1556640000000L,"劳动节");
        res.put(1559836800000L,"端午");
        res.put(1559923200000L,"端午");
        res.put(1560009600000L,"端午");
        res.put(1568304000000L,"中秋");
        res.put(1568390400000L,"中秋");
        res.put(1568476800000L,"中秋");
        res.put(1569859200000L,"国庆");
        res.put(1569945600000L,"国庆");
        res.put(1570032000000L,"国庆");
        res.put(1570118400000L,"国庆");
        res.put(1570204800000L,"国庆");
        res.put(1570291200000L,"国庆");
        res.put(1570377600000L,"国庆");
        // 广交会
        res.put(1555257600000L,"广交会");
        res.put(1555344000000L,"广交会");
        res.put(1555430400000L,"广交会");
        res.put(1555516800000L,"广交会");
        res.put(1555603200000L,"广交会");
        res.put(1555948800000L,"广交会");
        res.put(1556035200000L,"广交会");
        res.put(1556121600000L,"广交会");
        res.put(1556208000000L,"广交会");
        res.put(1556294400000L,"广交会");
        res.put(1556726400000L,"广交会");
        res.put(1556812800000L,"广交会");
        res.put(1556899200000L,"广交会");
        res.put(1556985600000L,"广交会");

        res.put(1571068800000L,"广交会");
        res.put(1571155200000L,"广交会");
        res.put(1571241600000L,"广交会");
        res.put(1571328000000L,"广交会");
        res.put(1571414400000L,"广交会");
        res.put(1571760000000L,"广交会");
        res.put(1571846400000L,"广交会");
        res.put(1571932800000L,"广交会");
        res.put(1572019200000L,"广交会");
        res.put(1572105600000L,"广交会");
        res.put(1572451200000L,"广交会");
        res.put(1572537600000L,"广交会");
        res.put(1572624000000L,"广交会");
        res.put(1572710400000L,"广交会");
        res.put(1572796800000L,"广交会");
        return res;
    }

    public long setExceptionDay(long date,String brief){
        // Both setExceptionDay and deleteExceptionDay derive the key through Utils.getZeroClock,
        // so they match the same row. The method returns the new row id, or -1 from
        // SQLiteDatabase.insert if the row fails, for example when that except_date already exists
        // as primary key. A null brief is stored as an empty string.
        long zeroClock = Utils.getZeroClock(new Date(date)).getTime();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues(2);
        values.put("except_date", zeroClock);
        values.put("brief", brief==null?"":brief);
        return db.insert("exception_day",null,values);
    }

    public void deleteExceptionDay(long date){
        // Removes the row whose key equals the normalised date; a date with no row is a no-op.
        long zeroClock = Utils.getZeroClock(new Date(date)).getTime();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("delete from exception_day where except_date=%d",zeroClock));
    }

    /**
     * 设置禁限行区域
     * @param regionID 区域编号
     */
    @Deprecated
    public void setLimitRegion(int regionID,List<LatLon> points){
        SQLiteDatabase db = getWritableDatabase();
        // args is reused for every point: slot 0 keeps the region id, while slots 1 and 2 are
        // overwritten per point.
        String[] args = new String[3];
        args[0] = String.valueOf(regionID);
        // The delete and all inserts share one transaction, and endTransaction commits only if
        // setTransactionSuccessful was reached. A failing insert, swallowed by the empty catch,
        // therefore rolls back the delete as well and keeps the old points.
        db.beginTransaction();
        db.execSQL(String.format("delete from limit_region where region_id = %d",regionID));
        try {
            for (LatLon ll:points){
                args[1] = String.valueOf(ll.getLatitude());
                args[2] = String.valueOf(ll.getLongitude());
                db.execSQL("insert into limit_region (region_id,latitude,longitude) values ( ?, ?, ?)",args);
            }
            db.setTransactionSuccessful();
        }catch (Throwable t){

        }finally {
            db.endTransaction();
        }
    }

    /**
     * 设置例外区域
     * @param regionID  区域编号
     * @param points 例外区域的点序列
     */
    public void setExceptionRegion(int regionID,List<LatLon> points){
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[3];
        args[0] = String.valueOf(regionID);
        db.beginTransaction();
        // With an empty points list the region is just deleted. Otherwise this works like
        // setLimitRegion on exception_region, and the caller gets no signal of a rollback because
        // errors are not rethrown.
        db.execSQL(String.format("delete from exception_region where region_id = %d",regionID));
        try {
            for (LatLon ll:points){
                args[1] = String.valueOf(ll.getLatitude());
                args[2] = String.valueOf(ll.getLongitude());
                db.execSQL("insert into exception_region (region_id,latitude,longitude) values (?, ?, ?)",args);
            }
            db.setTransactionSuccessful();
        }catch (Throwable t){

        }finally {
            db.endTransaction();
        }
    }

    @Deprecated
    public Map<Integer,List<LatLon>> getLimitRegion(){
        // Groups point rows into one list per region_id, and the TreeMap keeps regions in
        // ascending id order. Within a region, points follow the order in which the cursor returns
        // them, and each point gets 0L as its third LatLon argument.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select latitude,longitude,region_id from limit_region order by region_id";
        Cursor cursor = db.rawQuery(sql,null);
        Map<Integer,List<LatLon>> res = new TreeMap<>();
        while (cursor.moveToNext()){
            double lat = cursor.getDouble(0);
            double lon = cursor.getDouble(1);
            int id = cursor.getInt(2);
            List<LatLon> region = res.get(id);
            if (region==null){
                region = new ArrayList<>();
                res.put(id,region);
            }
            region.add(new LatLon(lat,lon,0L));
        }
        cursor.close();
        return res;
    }

    /**
     * 获取例外区域
     * @return key：区域编号  value：点序列
     */
    public Map<Integer,List<LatLon>> getExceptionRegion(){
        // Uses the same grouping as getLimitRegion but reads exception_region; an empty table
        // yields an empty map, not null.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select latitude,longitude,region_id from exception_region order by region_id";
        Cursor cursor = db.rawQuery(sql,null);
        Map<Integer,List<LatLon>> res = new TreeMap<>();
        while (cursor.moveToNext()){
            double lat = cursor.getDouble(0);
            double lon = cursor.getDouble(1);
            int id = cursor.getInt(2);
            List<LatLon> region = res.get(id);
            if (region==null){
                region = new ArrayList<>();
                res.put(id,region);
            }
            region.add(new LatLon(lat,lon,0L));
        }
        cursor.close();
        return res;
    }


    /**
     * 替换行程情况
     * @param travelDate 行程日期
     * @param state 行程状态
     */
    public void replaceTravelRecord(long travelDate, int state){
        // SQLiteDatabase.replace removes any row with the same travel_date primary key and inserts
        // the new one, so each date keeps only its latest state. travelDate is stored as given,
        // without normalisation.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues(2);
        values.put("travel_date", travelDate);
        values.put("state", state);
        db.replace("travel_record",null,values);
    }

    /**
     * 查找出行管理的历史记录
     * @param lowDate 包含
     * @param highDate 包含
     * @return key：行程日期  value：行程记录
     */
    public Map<Long,TravelBean> findTravelRecord(long lowDate, long highDate){
        // Both bounds are inclusive, and keys are the stored travel_date values as they are, so
        // lookups need the exact millisecond value that was written. Example: a row written with
        // 1000 is found for the range [1000, 1000] but not for [1001, 2000].
        String sql = String.format("select travel_date,state from travel_record where travel_date >= %d and travel_date<=%d",lowDate,highDate);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        Map<Long,TravelBean> res = new HashMap<>();
        while (cursor.moveToNext()){
            long date = cursor.getLong(0);
            int state = cursor.getInt(1);
            TravelBean travelBean = new TravelBean(new Date(date),state);
            res.put(date,travelBean);
        }
        cursor.close();
        return res;
    }
}
