package com.talnotia.neerus.util;

import android.location.Location;

/** Receives the location fixes that LocationHandler hands on. */
public interface LocationUpdate {

	public void updateLocation(Location location);
}
