/*
 * Static helpers for dates and distances. Calendars and midnights are computed in the fixed GMT+8
 * zone. Distance between two points is the great-circle distance by the haversine formula on a
 * sphere of radius 6371 km.
 */
package com.pelsavel.common;

import com.pelsavel.ksts.data.LatLon;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间与距离的帮助类; 日期一律按东八区计算
 */

public class Utils {

    private static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8");

    /**
     * 地球半径, 单位米
     */
    private static final double EARTH_RADIUS = 6371000;

    public static Calendar getGMT8(Date date) {
        Calendar calendar = Calendar.getInstance(GMT8);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 获取东八区当天的零点
     */
    public static Date getZeroClock(Date date) {
        Calendar calendar = getGMT8(date);
        // The fields below the hour are cleared while the calendar is in GMT+8. So 01:00 and 23:59
        // of the same GMT+8 day both map to that day's 00:00 GMT+8, which is 16:00 UTC of the
        // previous day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 俩点之间沿地球表面的距离 (米)
     */
    public static double getDistance(LatLon p1, LatLon p2) {
        double lat1 = Math.toRadians(p1.getLatitude());
        double lat2 = Math.toRadians(p2.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(p2.getLongitude() - p1.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        // sqrt(a) is clamped to 1 so that rounding cannot push the argument of asin above 1 and
        // yield NaN for nearly opposite points. The central angle is 2·asin, and multiplying by
        // the radius gives metres.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
