/*
 * A latitude and longitude in degrees together with a time stamp. Only the coordinates have
 * getters; the time is stored but never read here.
 */
package com.pelsavel.ksts.data;

/**
 * 带时间的经纬度点
 */
public class LatLon {

    private double latitude;

    private double longitude;

    private long time;

    public LatLon(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
