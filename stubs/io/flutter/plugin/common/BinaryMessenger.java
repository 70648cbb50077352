// Stand-in for Flutter's BinaryMessenger. Messages are passed as Java objects (as the standard
// codec would decode them) instead of bytes: handlers are registered per channel name, and
// sends towards Dart reach the Dart side that DartExecutor.setDartSide installed.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback);

    void sendEvent(String channel, Object event, boolean endOfStream, String errorCode, String errorMessage);
}
