package com.renvivel.app.core_plugin;

public final class R {
    private R() {
    }
}
