/*
 * Read-only result returned by NativeBridge.process: final public fields set once in the
 * constructor, with no checks or derived values.
 */
package com.renvivel.creekgnssalgorithm;

public class GnssResult {
    public final int latitude;
    public final int longitude;
    public final long distanceCm;
    public final long speedKmh;
    public final long speedPerKm;
    public final int gnssEnable;
    public final int saveFlag;
    public final int remainTime;
    public final int locationRssi;

    /**
     * Stores each argument as given; parameter order mirrors field order, so swapping same-typed
     * neighbours such as the three long values still compiles.
     */
    public GnssResult(
            int latitude,
            int longitude,
            long distanceCm,
            long speedKmh,
            long speedPerKm,
            int gnssEnable,
            int saveFlag,
            int remainTime,
            int locationRssi
    ) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceCm = distanceCm;
        this.speedKmh = speedKmh;
        this.speedPerKm = speedPerKm;
        this.gnssEnable = gnssEnable;
        this.saveFlag = saveFlag;
        this.remainTime = remainTime;
        this.locationRssi = locationRssi;
    }
}
