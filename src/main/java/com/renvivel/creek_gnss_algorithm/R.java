package com.renvivel.creek_gnss_algorithm;

public final class R {
    private R() {
    }
}
