// Stand-in for Flutter's FlutterCallbackInformation: Dart's PluginUtilities hands out handles for
// top-level functions; here whoever plays Dart registers them with register().
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> CALLBACKS = new HashMap<>();
    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;

    private FlutterCallbackInformation(String name, String className, String libraryPath) {
        callbackName = name;
        callbackClassName = className;
        callbackLibraryPath = libraryPath;
    }

    public static synchronized void register(long handle, String name, String libraryPath) {
        CALLBACKS.put(handle, new FlutterCallbackInformation(name, "", libraryPath));
    }

    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return CALLBACKS.get(handle);
    }
}
