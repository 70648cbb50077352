/*
 * Thin facade in which each method passes its arguments unchanged to one private NativeBridge and
 * returns what native code gives back.
 */
package com.renvivel.creekgnssalgorithm;

public class CreekGnssAlgorithm {
    private final NativeBridge nativeBridge = new NativeBridge();

    public void init(float headerMeters) {
        nativeBridge.init(headerMeters);
    }

    public GnssVersion getVersion() {
        return nativeBridge.getVersion();
    }

    public GnssResult process(GnssLocation location, int enableAlg) {
        return nativeBridge.process(location, enableAlg);
    }
}
