// Stand-in for the Google Maps add-on's MapController (outside device library; plain stand-in):
// moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    /** Zoom levels run from 1 (the world) to 21. */
    public int setZoom(int zoomLevel) {
        mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
        return mapView.zoomLevel;
    }

    /** Picks the closest zoom level that shows the given span (in microdegrees). */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int span = Math.max(Math.max(latSpanE6, lonSpanE6), 1);
        int level = 1;
        // Level 1 shows about 360 degrees; each level halves the span.
        while (level < 21 && (360000000L >> level) >= span) {
            level++;
        }
        setZoom(level);
    }
}
