/*
 * Stand-in for the AMap map controller: keeps the polygons that are added and the settings, draws
 * nothing.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    private final UiSettings uiSettings = new UiSettings();

    private final List<Polygon> polygons = new ArrayList<>();

    private MyLocationStyle myLocationStyle;

    private boolean myLocationEnabled;

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Only keeps the polygon in a list, unlike AMap, which also draws it on the map.
     */
    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }
}
