/*
 * Tests that locations become driving-day records. drive pushes simulated GPS fixes through
 * Robolectric's ShadowLocationManager and resends each until a new row appears in gps_record.
 * drivingDayRules skips the location stack and hands points straight to KstsMonitor.calLocation.
 * KstsMonitor is one object for the whole process, so resetMonitor runs before every test and
 * clears its last location, travelled length and today flag by reflection. Both tests read the
 * result back through DBHelper.findTravelRecord for today.
 */
package com.pelsavel.ksts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.pelsavel.ksts.data.DBHelper;
import com.pelsavel.ksts.data.GpsDbHelper;
import com.pelsavel.ksts.data.LatLon;
import com.pelsavel.ksts.data.TravelBean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

public class TrackingTest extends AppTestBase {

    /**
     * Counts the fixes fed during the test, so each gets a time one second after the previous one,
     * even when a point is resent.
     */
    int fed;

    /** Feeds GPS fixes along a line until the app has stored the given number of them. */
    void drive(double latitude, double longitude, int fixes) throws Exception {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        GpsDbHelper gpsDb = new GpsDbHelper(app);
        // simulateLocation only reaches registered listeners, so nothing is fed before the app has
        // asked for GPS updates.
        waitUntil("GPS request", () -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        for (int i = 0; i < fixes; i++) {
            int stored = count(gpsDb);
            long end = System.currentTimeMillis() + 20000;
            // A fix may go unstored, so the same point is sent again with a later time until the
            // row count grows or 20 s pass.
            while (count(gpsDb) == stored) {
                assertTrue("fix not stored", System.currentTimeMillis() < end);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                // Each stored fix lies 0.001° further north, about 111 m; the fifth is at 23.124.
                location.setLatitude(latitude + i * 0.001);
                location.setLongitude(longitude);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis() + 1000L * fed++);
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                gps.simulateLocation(location);
                idle(700);
            }
        }
    }

    static int count(GpsDbHelper gpsDb) {
        try (Cursor cursor = gpsDb.getReadableDatabase().rawQuery("select latitude from gps_record", null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void fixesInsideTheRegionRecordADrivingDay() throws Exception {
        MainActivity activity = startMain();
        GpsService service = startService(activity);
        GpsServiceTest.found("AA:BB:CC:DD:EE:09", "k4t4");
        drive(23.120, 113.330, 5);

        try (Cursor cursor = new GpsDbHelper(app).getReadableDatabase().rawQuery("select latitude,longitude from gps_record", null)) {
            assertTrue(cursor.moveToLast());
            // The 0.05° tolerance covers the 0.004° the last fix moved north.
            assertEquals(23.12, cursor.getDouble(0), 0.05);
            assertEquals(113.33, cursor.getDouble(1), 0.05);
        }
        long today = today();
        waitUntil("driving day", () -> {
            Map<Long, TravelBean> record = new DBHelper(app).findTravelRecord(today, today);
            return record.containsKey(today) && record.get(today).getState() == 1;
        });
    }

    /** KstsMonitor lives as long as the process; each test starts it on a new day's count. */
    @Before
    public void resetMonitor() throws Exception {
        for (String field : new String[]{"lastLocation", "countTravelLen", "todayIsRun"}) {
            Field f = KstsMonitor.class.getDeclaredField(field);
            f.setAccessible(true);
            // Field.set unboxes 0.0 into the travelled length and false into the flag; a field of
            // another primitive type would make it throw IllegalArgumentException.
            f.set(KstsMonitor.getDefault(), field.equals("lastLocation") ? null : field.equals("todayIsRun") ? (Object) false : (Object) 0.0);
        }
    }

    static void at(double latitude, double longitude) {
        KstsMonitor.getDefault().calLocation(latitude, longitude);
        sleep(200);
    }

    @Test
    public void drivingDayRules() throws Exception {
        DBHelper db = new DBHelper(app);
        db.setExceptionRegion(1, Arrays.asList(new LatLon(23.10, 113.30, 0), new LatLon(23.12, 113.30, 0),
                new LatLon(23.12, 113.32, 0), new LatLon(23.10, 113.32, 0)));
        startMain();
        waitUntil("regions", () -> KstsMonitor.getDefault().getExceptionRegion() != null
                && !KstsMonitor.getDefault().getExceptionRegion().isEmpty());
        long today = today();

        // Per the assertion message, none of these seven points may create a record: they cover
        // the exception region, its edge, the way round them and moves under 300 m. From 23.140 to
        // 23.142 is about 222 m of latitude; the step to 23.143 makes about 333 m, after which a
        // record is expected.
        at(23.130, 113.33);
        at(23.105, 113.305);
        at(23.115, 113.315);
        at(23.0340, 113.30);
        at(23.0346, 113.31);
        at(23.140, 113.33);
        at(23.142, 113.33);
        assertTrue("exception region, edge, the way round them and under 300 m", db.findTravelRecord(today, today).isEmpty());

        at(23.143, 113.33);
        waitUntil("driving day", () -> !db.findTravelRecord(today, today).isEmpty());
        // Once the day is recorded, a further point must not replace the stored TRAVEL_OFF: one
        // record a day.
        db.replaceTravelRecord(today, DBHelper.TRAVEL_OFF);
        at(23.146, 113.33);
        assertEquals("one record a day", DBHelper.TRAVEL_OFF, db.findTravelRecord(today, today).get(today).getState());
    }
}
