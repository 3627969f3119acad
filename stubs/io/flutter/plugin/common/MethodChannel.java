/*
 * Stand-in for the Flutter engine (the host that loads this plug-in), written from what the plug-in
 * calls, so that a host example or a test can attach the plug-in, make Dart's calls and see its
 * replies, channel invocations and events.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.platformHandlers.remove(name);
        else messenger.platformHandlers.put(name, handler);
    }

    /** Delivers the call to Dart's handler for this channel, if Dart set one. */
    public void invokeMethod(String method, Object arguments) {
        // Dart's handler runs at once on the calling thread and its reply is discarded, whereas
        // Flutter encodes the call and delivers it to Dart asynchronously.
        MethodCallHandler dart = messenger.dartHandlers.get(name);
        if (dart == null) return;
        dart.onMethodCall(new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }
}
