// Stand-in for the Google Maps add-on's ItemizedOverlay (outside device library; plain stand-in):
// an overlay of items, taken from the subclass by populate(). The stand-in draws no markers.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        if (defaultMarker == null) {
            throw new IllegalArgumentException("defaultMarker may not be null");
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items from createItem(0 .. size()-1). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }
}
