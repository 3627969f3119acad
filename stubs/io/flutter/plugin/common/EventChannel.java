/*
 * Stand-in for the Flutter engine (the host that loads this plug-in), written from what the plug-in
 * calls, so that a host example or a test can attach the plug-in, make Dart's calls and see its
 * replies, channel invocations and events.
 */
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Only stores or removes the handler, and nothing in this stub ever calls onCancel, whereas
     * Flutter calls it when Dart cancels the stream.
     */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) messenger.streamHandlers.remove(name);
        else messenger.streamHandlers.put(name, handler);
    }
}
