package dev.pelvirex.display_metrics_android;

public final class R {

    private R() {
    }

}
