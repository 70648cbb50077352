// Stand-in for Flutter's DartExecutor and its messenger. No Dart VM runs here: whoever plays
// Dart (stubs' AppRunner, or a test) installs a DartSide, calls handlers with callNative/listen,
// and is told of each native-to-Dart call, event and started entrypoint.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side receives from native code. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply);

        void onEvent(String channel, Object event, boolean endOfStream, String errorCode, String errorMessage);

        void onRun(String entrypoint, String libraryPath);
    }

    private static volatile DartSide dartSide;
    private static final List<DartExecutor> EXECUTORS = new ArrayList<>();
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private boolean isApplicationRunning;

    public DartExecutor() {
        synchronized (EXECUTORS) {
            EXECUTORS.add(this);
        }
    }

    public static void setDartSide(DartSide side) {
        dartSide = side;
    }

    /** The newest live executor with a handler on the channel, or null. */
    public static DartExecutor forChannel(String channel) {
        synchronized (EXECUTORS) {
            for (int i = EXECUTORS.size() - 1; i >= 0; i--) {
                if (EXECUTORS.get(i).handlers.containsKey(channel)) return EXECUTORS.get(i);
            }
        }
        return null;
    }

    public void detach() {
        handlers.clear();
        synchronized (EXECUTORS) {
            EXECUTORS.remove(this);
        }
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public boolean isExecutingDart() {
        return isApplicationRunning;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        if (isApplicationRunning) return;
        isApplicationRunning = true;
        DartSide side = dartSide;
        if (side != null) side.onRun(entrypoint.dartEntrypointFunctionName, entrypoint.dartEntrypointLibrary);
    }

    public void executeDartCallback(DartCallback callback) {
        if (isApplicationRunning) return;
        isApplicationRunning = true;
        DartSide side = dartSide;
        if (side != null && callback.callbackHandle != null) {
            side.onRun(callback.callbackHandle.callbackName, callback.callbackHandle.callbackLibraryPath);
        }
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) side.onInvoke(channel, method, arguments, callback);
        else if (callback != null) callback.notImplemented();
    }

    @Override
    public void sendEvent(String channel, Object event, boolean endOfStream, String errorCode, String errorMessage) {
        DartSide side = dartSide;
        if (side != null) side.onEvent(channel, event, endOfStream, errorCode, errorMessage);
    }

    /** Dart calls a method: the channel's handler answers, or notImplemented when there is none. */
    public void callNative(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            // As in Flutter, a handler that throws answers Dart with an "error" result.
            try {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        } else {
            reply.notImplemented();
        }
    }

    /** Dart listens to (or, with cancel, leaves) an event channel; false when nothing serves it. */
    public boolean listen(String channel, Object arguments, boolean cancel) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) return false;
        EventChannel.StreamHandler stream = (EventChannel.StreamHandler) handler;
        if (cancel) stream.onCancel(arguments);
        else stream.onListen(arguments, EventChannel.sinkFor(this, channel));
        return true;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this(pathToBundle, null, dartEntrypointFunctionName);
        }

        public DartEntrypoint(String pathToBundle, String library, String function) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = library;
            this.dartEntrypointFunctionName = function;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager assets, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = assets;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }
}
