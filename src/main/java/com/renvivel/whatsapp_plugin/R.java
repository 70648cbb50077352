package com.renvivel.whatsapp_plugin;

public final class R {
    private R() {
    }
}
