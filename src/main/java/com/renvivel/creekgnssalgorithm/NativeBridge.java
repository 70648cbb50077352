/*
 * Declares three JNI methods served by the creek_gnss_algorithm library.
 */
package com.renvivel.creekgnssalgorithm;

public class NativeBridge {
    static {
        // Runs once at class initialization; if the library is missing, loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("creek_gnss_algorithm");
    }

    public native void init(float headerMeters);

    public native GnssVersion getVersion();

    public native GnssResult process(GnssLocation location, int enableAlg);
}
