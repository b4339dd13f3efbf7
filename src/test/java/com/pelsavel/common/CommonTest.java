/*
 * Robolectric tests of the shared helpers and the database. They cover logging to logcat and to a
 * dated log file, rectangle and line geometry, little-endian number encoding with hex conversion,
 * and storage of exception days. Every expected value is worked out by hand. As a result, a change
 * in rounding, byte order or day boundaries shows up as a failure rather than passing silently.
 * The database test also checks that the query methods close the cursors they open.
 */
package com.pelsavel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Environment;

import com.pelsavel.ksts.data.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void loggerWritesLogcatAndTheLogFile() throws Exception {
        // External storage is reported as mounted before logging, because the assertions below
        // read the log file back from external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Logger.i("GpsService", "蓝牙已开启");
        Logger.e(new IllegalStateException("坏了"));
        assertEquals("蓝牙已开启", ShadowLog.getLogsForTag("GpsService").get(0).msg);

        // The log folder is named after the current date in yyyyMMdd format, under alogdog in
        // external storage.
        File day = new File(Environment.getExternalStorageDirectory(), "alogdog/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File[] files = day.listFiles();
        // Both log calls end up in one file whose name is six digits followed by .txt.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{6}\\.txt"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // An info line reads: a leading 0, two space-free tokens separated by one space, then the
        // level, the tag and the message, each separated by two spaces.
        assertTrue(lines.get(0).matches("0  \\S+ \\S+  info  GpsService  蓝牙已开启"));
        // The error call is written under the tag log, with the exception's toString following
        // "Error info:".
        assertTrue(lines.get(1).contains("error  log  Error info:java.lang.IllegalStateException: 坏了"));
    }

    /**
     * A short factory that keeps the point lists below readable.
     */
    static PointD p(double x, double y) {
        return new PointD(x, y);
    }

    @Test
    public void geometry() {
        // Rectangles sharing the square 5..10 yield that square. Rectangles that only touch along
        // x = 10 count as not overlapping and yield null.
        assertEquals(new Rect(5, 5, 10, 10), GeometryUtils.overlap(new Rect(0, 0, 10, 10), new Rect(5, 5, 20, 20)));
        assertNull("touching", GeometryUtils.overlap(new Rect(0, 0, 10, 10), new Rect(10, 0, 20, 10)));
        // offset moves all four sides: left and right by 3, top and bottom by 4.
        assertEquals(new Rect(3, 4, 13, 14), GeometryUtils.offset(new Rect(0, 0, 10, 10), 3, 4));

        // toLine with two points gives the line through them, and toLine with a number and a point
        // gives the line of that slope through the point. Slope −1 through (2,0) is y = −x + 2,
        // which meets y = x at (1,1).
        Line diagonal = GeometryUtils.toLine(p(0, 0), p(1, 1));
        PointD cross = GeometryUtils.intersectionPoint(diagonal, GeometryUtils.toLine(-1, p(2, 0)));
        assertEquals(1, cross.x, 1e-9);
        assertEquals(1, cross.y, 1e-9);
        // Lines with equal slopes give null instead of a point.
        assertNull("parallel", GeometryUtils.intersectionPoint(diagonal, GeometryUtils.toLine(1, p(0, 5))));
        // Slope 0 through (0,2) is the line y = 2, and (7,5) lies 3 above it. For the diagonal,
        // the distance from (2,0) to y = x is |2 − 0| / √2 = √2.
        assertEquals(3, GeometryUtils.distanceP2L(GeometryUtils.toLine(0, p(0, 2)), p(7, 5)), 1e-9);
        assertEquals(Math.sqrt(2), GeometryUtils.distanceP2L(diagonal, p(2, 0)), 1e-9);
        // Two points with the same x form a vertical line, which the slope form cannot represent.
        // toLine therefore throws a RuntimeException with exactly this message.
        try {
            GeometryUtils.toLine(p(1, 0), p(1, 5));
            throw new AssertionError("vertical line");
        } catch (RuntimeException expected) {
            assertEquals("p1.x can not be equaled p2.x", expected.getMessage());
        }

        // vertical, horizontal and sloped segments, with the foot inside and outside them
        assertEquals(2, GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(0, 10), p(2, 5)), 1e-9);
        // The point (3,14) lies beyond the end (0,10), so the distance is measured to that end:
        // √(9 + 16) = 5.
        assertEquals(5, GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(0, 10), p(3, 14)), 1e-9);
        assertEquals(4, GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(10, 0), p(5, 4)), 1e-9);
        // The point (−3,4) lies before the start (0,0), so the distance is √(9 + 16) = 5 rather
        // than the height 4.
        assertEquals(5, GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(10, 0), p(-3, 4)), 1e-9);
        // The foot of (3,1) on y = x is (2,2), which lies inside the segment, giving √(1 + 1). The
        // point (−1,−1) lies before (0,0), so the distance is measured to that end.
        assertEquals(Math.sqrt(2), GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(4, 4), p(3, 1)), 1e-9);
        assertEquals(Math.sqrt(2), GeometryUtils.minDistanceP2SegmentLine(p(0, 0), p(4, 4), p(-1, -1)), 1e-9);

        List<PointD> square = Arrays.asList(p(0, 0), p(10, 0), p(10, 10), p(0, 10));
        // The distance to a polygon is the smallest distance to any of its edges. (1,4) is 1 from
        // the left edge, and (5,12) is 2 above the top edge.
        assertEquals(1, GeometryUtils.minDistanceP2Polygon(square, p(1, 4)), 1e-9);
        assertEquals(2, GeometryUtils.minDistanceP2Polygon(square, p(5, 12)), 1e-9);
        // The nearest vertex to (50,1) is (50,4), at distance 3. The edge from (0,0) to (100,0) is
        // only 1 away, so edges decide, not vertices.
        assertEquals("long edge away from the nearest vertex", 1,
                GeometryUtils.minDistanceP2Polygon(Arrays.asList(p(0, 0), p(100, 0), p(50, 4)), p(50, 1)), 1e-9);
        // An empty point list yields exactly Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, GeometryUtils.minDistanceP2Polygon(Arrays.<PointD>asList(), p(1, 1)), 0);
    }

    @Test
    public void numberRoundTrips() {
        // getBytes writes little-endian, so the low byte 0x78 comes first.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, NumberUtil.getBytes(0x12345678));
        // Negative values survive the round trip, so the sign bits are preserved.
        assertEquals(-123456789, NumberUtil.getInt(NumberUtil.getBytes(-123456789)));
        // The long is copied to offset 2 of a ten-byte buffer. This checks that getLong starts at
        // the given offset and that a value with the top bit set reads back unchanged.
        byte[] framed = new byte[10];
        System.arraycopy(NumberUtil.getBytes(0x8877665544332211L), 0, framed, 2, 8);
        assertEquals(0x8877665544332211L, NumberUtil.getLong(framed, 2));
        assertEquals(Long.MIN_VALUE + 5, NumberUtil.getLong(NumberUtil.getBytes(Long.MIN_VALUE + 5)));
        assertEquals(-2, NumberUtil.getShort(NumberUtil.getBytes((short) -2), 0));
        assertEquals('开', NumberUtil.getChar(NumberUtil.getBytes('开'), 0));
        // Bits are compared because −0.0f and 0.0f are equal as floats. Only the bit pattern shows
        // whether the sign survived.
        assertEquals(Float.floatToIntBits(-0.0f), Float.floatToIntBits(NumberUtil.getFloat(NumberUtil.getBytes(-0.0f))));
        assertEquals(Math.PI, NumberUtil.getDouble(NumberUtil.getBytes(Math.PI)), 0);

        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        // toHexString produces upper-case pairs with no separator. toHexStringBlank takes a start
        // index and a count, here bytes 1 and 2, and puts a space after each pair.
        assertEquals("0AFF007F", NumberUtil.toHexString(bytes));
        assertEquals("FF 00 ", NumberUtil.toHexStringBlank(bytes, 1, 2));
        // Lower-case input parses. With an odd length such as "123", the trailing digit is
        // dropped, leaving just 0x12.
        assertArrayEquals(bytes, NumberUtil.hexStrToByteArray("0aff007f"));
        assertArrayEquals(new byte[]{0x12}, NumberUtil.hexStrToByteArray("123"));
        // null input gives null, while an empty string gives an empty array.
        assertNull(NumberUtil.hexStrToByteArray(null));
        assertEquals(0, NumberUtil.hexStrToByteArray("").length);
    }

    @Test
    public void exceptionDays() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Today's midnight in GMT+8, in epoch milliseconds, is the key under which exception days
        // are read back.
        long day = Utils.getZeroClock(new Date()).getTime();
        // A time at 05:00 today is stored under the day's midnight. A second insert at 01:00 on
        // the same day is therefore a duplicate and returns −1.
        assertTrue(db.setExceptionDay(day + 5 * 3600000L, "广交会") > 0);
        assertEquals("duplicate", -1, db.setExceptionDay(day + 3600000L, null));
        // Besides the day stored above, the returned map also holds fixed holidays, which the next
        // two checks read by their keys.
        Map<Long, String> days = db.getExceptionDay(day, day);
        assertEquals("广交会", days.get(day));
        assertEquals("fixed holiday", "国庆", days.get(1569859200000L));
        assertEquals("元旦", days.get(Utils.getZeroClock(new Date(1546099200000L + 20 * 3600000L)).getTime()));
        // Deleting with any time inside the day, here 23:00, removes that day's entry.
        db.deleteExceptionDay(day + 23 * 3600000L);
        assertTrue(!db.getExceptionDay(day, day).containsKey(day));

        // CloseGuard errors are reset so that only the four queries below are judged. A cursor
        // they leave open is reported with AbstractCursor in its message.
        ShadowCloseGuard.reset();
        db.findTravelRecord(day, day);
        db.getExceptionRegion();
        db.getLimitRegion();
        db.getExceptionDay(day, day);
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse("cursor left open", String.valueOf(open.getMessage()).contains("AbstractCursor"));
        }
    }
}
