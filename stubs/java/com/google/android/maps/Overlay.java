// Stand-in for the Google Maps add-on's Overlay (outside device library; plain stand-in): a layer
// on a MapView.
package com.google.android.maps;

public abstract class Overlay {
}
