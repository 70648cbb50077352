/*
 * Mutable input for NativeBridge.process: every field is public, so callers can fill it field by
 * field or through the all-fields constructor.
 */
package com.renvivel.creekgnssalgorithm;

public class GnssLocation {
    public int utcTime;
    public int rmcLocationStatus;
    public int rmcLatitude;
    public int rmcLongitude;
    public int rmcNorthOrSouth;
    public int rmcEastOrWest;
    public float gsaPdop;
    public float hacc;
    public float rmcSpeed;
    public float rmcCog;

    /**
     * Leaves every field at Java's default of zero, for callers that set fields one at a time.
     */
    public GnssLocation() {
    }

    /**
     * Parameters follow the field declaration order, so two neighbouring arguments of the same
     * type, such as the four trailing floats, can be swapped without a compile error.
     */
    public GnssLocation(
            int utcTime,
            int rmcLocationStatus,
            int rmcLatitude,
            int rmcLongitude,
            int rmcNorthOrSouth,
            int rmcEastOrWest,
            float gsaPdop,
            float hacc,
            float rmcSpeed,
            float rmcCog
    ) {
        this.utcTime = utcTime;
        this.rmcLocationStatus = rmcLocationStatus;
        this.rmcLatitude = rmcLatitude;
        this.rmcLongitude = rmcLongitude;
        this.rmcNorthOrSouth = rmcNorthOrSouth;
        this.rmcEastOrWest = rmcEastOrWest;
        this.gsaPdop = gsaPdop;
        this.hacc = hacc;
        this.rmcSpeed = rmcSpeed;
        this.rmcCog = rmcCog;
    }
}
