/*
 * Stand-in for the Flutter engine (the host that loads this plug-in), written from what the plug-in
 * calls, so that a host example or a test can attach the plug-in, make Dart's calls and see its
 * replies, channel invocations and events.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The engine's messenger: channels register here by name and Dart's side reaches them here. */
public class BinaryMessenger {
    /**
     * Handlers are kept by channel name and called directly with Java objects, whereas Flutter's
     * BinaryMessenger is an interface that passes encoded ByteBuffer messages.
     */
    final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    /** Dart calls a method on a channel; false when the plug-in handles no such channel. */
    public boolean invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }

    /** Dart's handler for the methods the plug-in invokes on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart listens to an event channel; false when the plug-in handles no such channel. */
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }
}
