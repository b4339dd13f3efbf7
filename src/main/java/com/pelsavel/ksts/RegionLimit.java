/*
 * Holds one shared instance with limit boundaries as LatLng lists and their map polygons; both
 * lists start empty and the setters replace them whole.
 */
package com.pelsavel.ksts;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class RegionLimit {

    /**
     * Created when the class loads, so get() never returns null.
     */
    private static RegionLimit regionLimit = new RegionLimit();
    List<List<LatLng>> limitEdge = new ArrayList<>();
    List<Polygon> limitPolygon = new ArrayList<>();

    public static RegionLimit get() {
        return regionLimit;
    }

    public List<List<LatLng>> getLimitEdge() {
        return limitEdge;
    }

    public void setLimitEdge(List<List<LatLng>> limitEdge) {
        this.limitEdge = limitEdge;
    }

    public List<Polygon> getLimitPolygon() {
        return limitPolygon;
    }

    public void setLimitPolygon(List<Polygon> limitPolygon) {
        this.limitPolygon = limitPolygon;
    }


}
