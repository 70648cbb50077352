// Stand-in for Flutter's EventChannel: Dart's listen/cancel reach the StreamHandler, and the
// sink's events go to the Dart side.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** The sink handed to onListen for one Dart subscription. */
    public static EventSink sinkFor(BinaryMessenger messenger, String channel) {
        return new EventSink() {
            @Override public void success(Object event) {
                messenger.sendEvent(channel, event, false, null, null);
            }

            @Override public void error(String code, String message, Object details) {
                messenger.sendEvent(channel, null, false, code, message);
            }

            @Override public void endOfStream() {
                messenger.sendEvent(channel, null, true, null, null);
            }
        };
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
