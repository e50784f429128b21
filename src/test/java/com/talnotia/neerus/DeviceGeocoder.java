package com.talnotia.neerus;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder in tests (use with @Config(shadows = DeviceGeocoder.class)): every Geocoder
 * answers both lookups from the addresses a test gives it. Robolectric's ShadowGeocoder keeps its
 * results per instance (the app makes a new Geocoder for each lookup) and answers getFromLocationName
 * only through a listener, which SDK 35's synchronous getFromLocationName(String, int) does not reach.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    public static List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}
