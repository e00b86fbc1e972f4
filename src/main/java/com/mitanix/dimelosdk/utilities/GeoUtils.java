/*
 * Computes a latitude/longitude box around a point for a radius in metres, returned as {minLat,
 * minLon, maxLat, maxLon}.
 */
package com.mitanix.dimelosdk.utilities;

public class GeoUtils {
    private static double kmPerDegreeOfLongitude(double latitude)
    {
        return Math.cos(Math.toRadians(latitude)) * 110.572833;
    }

    public static double[] computeBoundingBox(double latitude, double longitude, double radius)
    {
        final double distDegLat = ( radius / 1000.0 ) / 110.574235;
        // Example at latitude 60: cos gives 0.5, so 1000 m spans about 0.0181 degrees of longitude
        // against 0.0090 of latitude.
        final double distDegLon = ( radius / 1000.0 ) / kmPerDegreeOfLongitude(latitude);

        return new double[] {latitude - distDegLat, longitude - distDegLon,
                latitude + distDegLat, longitude + distDegLon};
    }
}
