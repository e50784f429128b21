/*
 * Builds one marker overlay from the JSON extra by walking the array recursively, then fits the
 * map to the bounding box of the placed points. addItems fills the overlay and uses address for
 * each item's snippet. onCreate reads the overlay's points only after addItems returns, so the
 * centring covers every item. A missing or unparsable extra leaves the map with no overlay and its
 * default view.
 */
package com.talnotia.neerus.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talnotia.neerus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows on a map the items of the "mapItems" extra, a JSON array string. The array holds merchant
 * objects, or sections {section, stores:[...]} of them. Entries without coordinates (no
 * latitude/longitude, unparsable, or both 0) and entries that are not objects are skipped. Every
 * caller passes merchants ("mapItemType" = "merchant"), so an item is titled with the merchant name
 * and described by its street, area and city. The map is centred on the items and zoomed to show
 * them all.
 */
public class MapViewActivity extends MapActivity {

    private static final String EXTRA_MAP_ITEMS = "com.talnotia.neerus.ui.MapViewActivity.mapItems";
    private static final String EXTRA_GD_TITLE = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view);

        String title = getIntent().getStringExtra(EXTRA_GD_TITLE);
        if (title != null) {
            setTitle(title);
        }

        MapView mapView = (MapView) findViewById(R.id.map_view);
        mapView.setBuiltInZoomControls(true);

        // One star drawable serves as the marker for every item.
        MapItemsOverlay overlay = new MapItemsOverlay(
                getResources().getDrawable(android.R.drawable.star_big_on));
        try {
            String items = getIntent().getStringExtra(EXTRA_MAP_ITEMS);
            if (items != null) {
                addItems(new JSONArray(items), overlay);
            }
        } catch (Exception e) {
            // Unparsable items leave the map empty.
        }

        // An empty overlay is never added. The bounds below need at least one point, or minLat
        // would stay at Integer.MAX_VALUE.
        if (overlay.size() > 0) {
            mapView.getOverlays().add(overlay);
            // Bounds start at the opposite extremes so the first point sets both min and max; all
            // values are microdegrees.
            int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
            int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
            for (int i = 0; i < overlay.size(); i++) {
                GeoPoint point = overlay.getItem(i).getPoint();
                minLat = Math.min(minLat, point.getLatitudeE6());
                maxLat = Math.max(maxLat, point.getLatitudeE6());
                minLng = Math.min(minLng, point.getLongitudeE6());
                maxLng = Math.max(maxLng, point.getLongitudeE6());
            }
            MapController controller = mapView.getController();
            // The midpoint of the box: latitudes 12970000 and 12990000 give 12980000. A sum of two
            // E6 coordinates is at most 360000000, which fits in an int.
            controller.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2));
            // A single point has a span of 0, so a fixed zoom of 15 is used instead of zoomToSpan.
            if (overlay.size() == 1) {
                controller.setZoom(15);
            } else {
                controller.zoomToSpan(maxLat - minLat, maxLng - minLng);
            }
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Sections with a stores key are expanded in place, so a merchant inside a section is placed
     * like a top-level one. Entries that are not objects give null from optJSONObject and are
     * skipped.
     */
    private void addItems(JSONArray items, MapItemsOverlay overlay) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // A section is never placed itself, even with coordinates, and a stores value that is
            // not an array adds nothing.
            if (item.has("stores")) {
                JSONArray stores = item.optJSONArray("stores");
                if (stores != null) {
                    addItems(stores, overlay);
                }
                continue;
            }
            try {
                // getString throws on a missing key and parseDouble on text that is not a number.
                // Both go to the catch below, which skips only this entry.
                double latitude = Double.parseDouble(item.getString("latitude"));
                double longitude = Double.parseDouble(item.getString("longitude"));
                // The point 0,0 counts as having no location.
                if (latitude == 0.0 && longitude == 0.0) {
                    continue;
                }
                // Degrees become microdegrees, rounded rather than truncated: 12.9716 becomes
                // 12971600.
                GeoPoint point = new GeoPoint((int) Math.round(latitude * 1E6),
                        (int) Math.round(longitude * 1E6));
                overlay.addItem(new OverlayItem(point, item.optString("name"), address(item)));
            } catch (Exception e) {
                // No coordinates: not placed.
            }
        }
    }

    /**
     * Joins the non-empty street, area and city with ", ". A street and a city with no area give
     * "Main St, Springfield", and all three missing give an empty string.
     */
    private static String address(JSONObject item) {
        StringBuilder address = new StringBuilder();
        for (String key : new String[] { "street", "area", "city" }) {
            String part = item.optString(key);
            if (part.length() > 0) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }

    private static class MapItemsOverlay extends ItemizedOverlay<OverlayItem> {

        private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

        MapItemsOverlay(Drawable marker) {
            super(marker);
        }

        void addItem(OverlayItem item) {
            mItems.add(item);
            // populate runs after every add so the overlay reads size and createItem again; n
            // items repopulate n times.
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            // Called by populate for each index below size.
            return mItems.get(i);
        }

        @Override
        public int size() {
            return mItems.size();
        }
    }
}
