/*
 * Immutable event pairing a list of map polygons with a type that says whether they mark limit
 * regions or exception regions.
 */
package com.pelsavel.ksts.data;

import com.amap.api.maps.model.Polygon;

import java.util.List;

public class EventPolygon {

    public enum PolygonType{
        TYPE_LIMIT,TYPE_EXCEPTION
    }

    private List<Polygon> region;

    private PolygonType type;

    public EventPolygon(List<Polygon> region, PolygonType type) {
        this.region = region;
        this.type = type;
    }

    public List<Polygon> getRegion() {
        return region;
    }

    public PolygonType getType() {
        return type;
    }
}
