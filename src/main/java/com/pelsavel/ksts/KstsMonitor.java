/*
 * Keeps one process-wide monitor that decides, from GPS fixes, whether travel inside the limit
 * region today has passed a distance threshold. Fixes are handled one at a time on a single-thread
 * executor, which also loads today's stored state in init, so only that thread changes the track
 * and distance fields. Points inside an exception region, near a limit edge or outside the limit
 * region end the current track. Points inside add their distance from the previous point, and past
 * 300 today is written as TRAVEL_ON once.
 */
package com.pelsavel.ksts;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.haibin.calendarview.Calendar;
import com.pelsavel.common.GeometryUtils;
import com.pelsavel.common.PointD;
import com.pelsavel.common.Utils;
import com.pelsavel.ksts.data.DBHelper;
import com.pelsavel.ksts.data.LatLon;
import com.pelsavel.ksts.data.TravelBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KstsMonitor {

    public static final KstsMonitor MONITOR = new KstsMonitor();

    private Context context;

    private List<Polygon> limitRegion;
    private List<Polygon> exceptionRegion;

    /**
     * Tasks run one at a time in submission order, so the init task creates dbHelper before any
     * calLocation task queued after it.
     */
    private ExecutorService executor= Executors.newSingleThreadExecutor();
    /**
     * Each inner list is one boundary for isOnEdge. The list starts empty, which makes isOnEdge
     * false.
     */
    private List<List<PointD>> limitEdge=new ArrayList<>();

    /**
     * Distance summed over today's tracks inside the limit region; a new day resets it.
     */
    private double countTravelLen=0;

    /**
     * Midnight of the day the current distance began.
     */
    private long lastDate;
    /**
     * Previous point of the current track; null means the next inside point starts a new track.
     */
    private LatLon lastLocation;
    private DBHelper dbHelper;
    private long today;
    /**
     * Keeps today's run record from being written more than once.
     */
    private boolean todayIsRun;

    public List<Polygon> getLimitRegion() {
        return limitRegion;
    }

    public void setLimitRegion(List<Polygon> limitRegion) {
        this.limitRegion = limitRegion;
    }

    public List<List<PointD>> getLimitEdge() {
        return limitEdge;
    }

    public void setLimitEdge(List<List<PointD>> limitEdge) {
        this.limitEdge = limitEdge;
    }

    public List<Polygon> getExceptionRegion() {
        return exceptionRegion;
    }

    public void setExceptionRegion(List<Polygon> exceptionRegion) {
        this.exceptionRegion = exceptionRegion;
    }

    public static KstsMonitor getDefault() {
        return MONITOR;
    }

    public static void initMonitor(Context context) {
        MONITOR.init(context);
    }

    /**
     * On the executor, reads stored records for one day either side and sets todayIsRun when
     * today's record is TRAVEL_ON.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();
        today=Utils.getZeroClock(new Date()).getTime();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dbHelper=new DBHelper(KstsMonitor.this.context);
                Map<Long, TravelBean> record = dbHelper.findTravelRecord(System.currentTimeMillis()-1*24*3600*1000, System.currentTimeMillis()+1*24*3600*1000);
                if(record.containsKey(today)){
                    if(record.get(today).getState()==DBHelper.TRAVEL_ON){
                        todayIsRun=true;
                    }
                }
            }
        });
    }

    private Calendar getSchemeCalendar(Date date, int color, String text) {
        Calendar calendar = new Calendar();
        java.util.Calendar gmtCalendar = Utils.getGMT8(date);
        calendar.setYear(gmtCalendar.get(java.util.Calendar.YEAR));
        // java.util.Calendar counts months from 0, and the calendar view counts from 1.
        calendar.setMonth(gmtCalendar.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(gmtCalendar.get(java.util.Calendar.DATE));
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    public boolean isOnEdge(double x,double y) {
        double min=Double.MAX_VALUE;
        PointD p=new PointD(x,y);
        for (List<PointD> edge : limitEdge) {
            double d = GeometryUtils.minDistanceP2Polygon(edge, p);
            if(d<min){
                min=d;
            }
        }
        // Example: a smallest distance of 0.0004 gives 44.4, under 50, so the point is on the
        // edge. With no edges, min stays Double.MAX_VALUE and the result is false.
        return 111000*min<50;

    }


    public void calLocation(final double x, final double y) {
        // Zero, negative and near-zero coordinates are dropped.
        if(x<1e-7||y<1e-6)return;
        // Nothing is counted until both region lists are set.
        if(limitRegion==null||exceptionRegion==null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Polygon polygon : exceptionRegion) {
                    // Points in an exception region, or near the boundary, never count toward
                    // distance driven, and they end the track so the gap to the next point isn't
                    // counted either.
                    if(polygon.contains(new LatLng(x,y))) {
                        lastLocation=null;
                        return;
                    }
                }

                if(isOnEdge(x,y)){
                    lastLocation=null;
                    return;
                }
                boolean contain=false;
                for (Polygon polygon : limitRegion) {
                    if(polygon.contains(new LatLng(x,y))) {
                        contain=true;
                        break;
                    }
                }
                if(contain){
                    if(lastLocation==null){
                        // A track that starts on a later day drops the distance of the stored day.
                        if(System.currentTimeMillis()-lastDate>24*3600*1000) countTravelLen=0;
                        lastLocation=new LatLon(x,y,System.currentTimeMillis());
                        lastDate=Utils.getZeroClock(new Date()).getTime();

                    }else{
                        // Past midnight of a later day, the track is re-anchored at this point, so
                        // the distance added below is 0 and the count restarts. Example: lastDate
                        // Monday 00:00 and now Tuesday 00:30 gives 24.5 h > 24 h.
                        if(System.currentTimeMillis()-lastDate>24*3600*1000){
                            countTravelLen=0;
                            lastDate=Utils.getZeroClock(new Date()).getTime();
                            lastLocation= new LatLon(x,y,System.currentTimeMillis());
                        }
                        LatLon location = new LatLon(x, y, System.currentTimeMillis());
                        double distance = Utils.getDistance(lastLocation, location);
                        lastLocation=location;
                        countTravelLen+=distance;
                        // The threshold is in whatever units Utils.getDistance returns.
                        if(countTravelLen>300){
                            //今天运行了!
                            long zeroClock = Utils.getZeroClock(new Date()).getTime();
                            // If this day is already recorded, nothing more is written; a new day
                            // passes this check and writes its own record.
                            if(zeroClock==today&&todayIsRun) return;
                            todayIsRun=true;
                            today=zeroClock;
                            dbHelper.replaceTravelRecord(zeroClock,DBHelper.TRAVEL_ON);


                        }
                    }
                }else{
                    lastLocation=null;
                }
            }
        });


    }

}
