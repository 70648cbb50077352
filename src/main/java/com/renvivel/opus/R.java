package com.renvivel.opus;

public final class R {
    private R() {
    }
}
