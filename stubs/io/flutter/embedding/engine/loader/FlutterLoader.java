// Stand-in for Flutter's FlutterLoader: there is no Dart snapshot to load, it only records that it was initialised.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context context) {
        initialized = true;
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        if (!initialized) throw new IllegalStateException("startInitialization must be called first");
    }

    public boolean initialized() {
        return initialized;
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
