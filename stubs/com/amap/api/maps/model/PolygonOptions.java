/*
 * Stand-in for the AMap polygon options: the points and style of a polygon to add.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {

    /**
     * Polygon copies only points; style fields are stored, never drawn as AMap would.
     */
    final List<LatLng> points = new ArrayList<>();

    float strokeWidth;

    int strokeColor;

    int fillColor;

    boolean visible = true;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
