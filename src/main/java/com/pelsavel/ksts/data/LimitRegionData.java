/*
 * Builds the restricted area as a list that holds one polygon of AMap LatLng points.
 */
package com.pelsavel.ksts.data;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "开四停四" 管控区域: 广州市中心城区 (荔湾, 越秀, 海珠, 天河及白云, 黄埔, 番禺的相邻部分),
 * 取主要边界点的简化多边形, 高德 (GCJ-02) 坐标
 */
public class LimitRegionData {

    /**
     * Each row is {latitude, longitude}. The eight vertices are used in table order, and the last
     * one does not repeat the first.
     */
    private static final double[][] CENTER = {
            {23.2400, 113.1900},
            {23.2600, 113.3000},
            {23.2200, 113.4300},
            {23.1000, 113.4700},
            {23.0400, 113.4000},
            {23.0300, 113.2400},
            {23.0700, 113.1700},
            {23.1700, 113.1600},
    };

    public static List<List<LatLng>> getRegion() {
        List<LatLng> polygon = new ArrayList<>(CENTER.length);
        for (double[] point : CENTER) {
            polygon.add(new LatLng(point[0], point[1]));
        }
        // Each call returns a fresh, mutable outer list, so callers may add further polygons
        // without affecting later calls.
        return new ArrayList<>(Arrays.asList(polygon));
    }
}
