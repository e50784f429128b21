/*
 * Computes the great-circle distance, in miles or kilometres, between two latitude/longitude
 * points given in degrees, using the haversine formula.
 */
package com.talnotia.neerus.util;

public class GreatCircleDistance {
	private static final double nm2m = 1.15078;
	private static final double m2km = 1.60934;
	private static final double d2r = Math.PI/180;
	
	public static double getDistanceInMile(double lat1, double lon1, double lat2, double lon2) {
	    double x1 = Math.toRadians(lat1);
	    double y1 = Math.toRadians(lon1);
	    double x2 = Math.toRadians(lat2);
	    double y2 = Math.toRadians(lon2);
	
	    // Math.min(1, ...) stops rounding from pushing the asin argument above 1, which would give
	    // NaN for near-antipodal points.
	    double dist = 2*Math.asin(
	        Math.min(1, 
	            Math.sqrt(
	                    Math.pow(Math.sin((x2-x1)/2),2) + 
	                    Math.cos(x1)*Math.cos(x2)*
	                    Math.pow(Math.sin((y2-y1)/2),2)
	            )
	        )
	    );
	    // One minute of arc is one nautical mile, so points 1 degree apart give 60 nm, then 69.05
	    // miles, and 111.1 km through getDistanceInKM.
	    dist = Math.toDegrees(dist); // degrees
	    dist *= 60.0; // nautical miles
	    dist *= nm2m; // miles
	    return dist; // distance in miles
	}
	public static double getDistanceInKM(double lat1, double lon1, double lat2, double lon2) {

	    return m2km*getDistanceInMile(lat1,lon1,lat2,lon2);
	}
}
