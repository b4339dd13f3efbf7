/*
 * A mutable point in the plane whose public x and y fields are read and set directly.
 */
package com.pelsavel.common;

/**
 * 平面上的点
 */

public class PointD {
    public double x;

    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
