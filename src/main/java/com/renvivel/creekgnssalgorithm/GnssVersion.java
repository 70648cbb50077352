/*
 * Immutable pair of version numbers returned by NativeBridge.getVersion and stored exactly as
 * passed.
 */
package com.renvivel.creekgnssalgorithm;

public class GnssVersion {
    public final int mainVersion;
    public final int subVersion;

    public GnssVersion(int mainVersion, int subVersion) {
        this.mainVersion = mainVersion;
        this.subVersion = subVersion;
    }
}
