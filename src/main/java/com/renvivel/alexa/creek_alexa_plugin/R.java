package com.renvivel.alexa.creek_alexa_plugin;

public final class R {
    private R() {}
}
