/*
 * A single instance is both the listener given to LocationManager and the point that passes fixes
 * on. startLocationUpdate registers it with each enabled provider. Every fix, including the last
 * known one passed on at once, goes through onLocationChanged to a snapshot of the listeners.
 * Registering listeners is separate from start and stop.
 */
package com.talnotia.neerus.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide location source over Android's LocationManager: while started, it hands each fix from
 * the network and GPS providers to the registered listeners on the main thread.
 */
public class LocationHandler implements LocationListener {

	private static final String DEBUG_TAG = "LocationHandler";
	private static LocationHandler instance = new LocationHandler();
	private final List<LocationUpdate> listeners = new ArrayList<LocationUpdate>();

	private LocationHandler() {
	}

	public static LocationHandler getInstance() {
		return instance;
	}

	public synchronized void registerForLocationUpdate(LocationUpdate listener) {
		// Duplicates are ignored, so a listener gets each fix once and a single unregister removes
		// it.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unregisterForLocationUpdate(LocationUpdate listener) {
		listeners.remove(listener);
	}

	/** Asks each enabled provider for updates, and hands on the newest last-known fix at once. */
	public void startLocationUpdate(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (!manager.isProviderEnabled(provider))
					continue;
				// A minimum time and distance of 0 ask for every update. Callbacks run on the main
				// looper whatever thread makes this call.
				manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(provider);
				// Keeps the newest of the last known fixes: a network fix at time 5000 beats a GPS
				// fix at 3000.
				if (known != null && (last == null || known.getTime() > last.getTime()))
					last = known;
			} catch (Exception e) {
				// A failure for one provider is logged, and the next provider is still tried.
				Log.w(DEBUG_TAG, "provider " + provider + " unavailable", e);
			}
		}
		// Passing on the stored fix gives listeners a location before the first live update.
		if (last != null)
			onLocationChanged(last);
	}

	public void stopLocationUpdate(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			manager.removeUpdates(this);
		} catch (Exception e) {
			Log.w(DEBUG_TAG, "removeUpdates failed", e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationUpdate[] current;
		synchronized (this) {
			// The copy is taken under the lock, so listeners run outside it and can unregister
			// from inside updateLocation.
			current = listeners.toArray(new LocationUpdate[listeners.size()]);
		}
		for (LocationUpdate listener : current)
			listener.updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
