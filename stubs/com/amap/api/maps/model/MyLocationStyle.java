/*
 * Stand-in for the AMap my-location style: keeps the refresh interval.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {

    private long interval;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }
}
