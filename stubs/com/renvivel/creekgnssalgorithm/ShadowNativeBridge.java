/*
 * Stand-in for the native creek_gnss_algorithm library, as a Robolectric shadow of NativeBridge
 * (registered in robolectric.properties). Input: latitude/longitude in millionths of a degree,
 * north/south and east/west flags 1 for S and W, utcTime in seconds, status 1 for a valid fix.
 * A point that lies at least headerMeters from the last saved point is saved (saveFlag 1) and its
 * distance added; speed is that distance over the time since the last saved point. With enableAlg
 * set, positions are smoothed by their accuracy (hacc) before use.
 */
package com.renvivel.creekgnssalgorithm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    private float headerMeters;
    private double lat = Double.NaN, lon, savedLat, savedLon;
    private int savedTime;
    private long distanceCm;
    private long speedKmh;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void init(float headerMeters) {
        this.headerMeters = headerMeters;
        lat = Double.NaN;
        distanceCm = 0;
        speedKmh = 0;
    }

    @Implementation
    protected GnssVersion getVersion() {
        return new GnssVersion(1, 0);
    }

    @Implementation
    protected GnssResult process(GnssLocation in, int enableAlg) {
        boolean valid = in.rmcLocationStatus == 1;
        if (valid) {
            double newLat = in.rmcLatitude / 1e6 * (in.rmcNorthOrSouth == 1 ? -1 : 1);
            double newLon = in.rmcLongitude / 1e6 * (in.rmcEastOrWest == 1 ? -1 : 1);
            if (Double.isNaN(lat)) {
                lat = savedLat = newLat;
                lon = savedLon = newLon;
                savedTime = in.utcTime;
            } else {
                double weight = enableAlg != 0 ? 1 / (1 + Math.max(0, in.hacc) / 10.0) : 1;
                lat += (newLat - lat) * weight;
                lon += (newLon - lon) * weight;
            }
        }
        int saveFlag = 0;
        if (valid) {
            double meters = meters(savedLat, savedLon, lat, lon);
            if (meters >= headerMeters && meters > 0) {
                int seconds = Math.max(1, in.utcTime - savedTime);
                distanceCm += Math.round(meters * 100);
                speedKmh = Math.round(meters / seconds * 3.6);
                savedLat = lat;
                savedLon = lon;
                savedTime = in.utcTime;
                saveFlag = 1;
            } else if (in.utcTime - savedTime > 0 && meters < headerMeters) {
                speedKmh = 0;
            }
        }
        long speedPerKm = speedKmh == 0 ? 0 : 3600 / speedKmh;
        int rssi = in.gsaPdop <= 0 ? 0 : (int) Math.max(0, Math.min(100, 100 - in.gsaPdop * 10));
        return new GnssResult((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6), distanceCm, speedKmh, speedPerKm,
                valid ? 1 : 0, saveFlag, 0, rssi);
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }
}
