/*
 * Stand-in for the Flutter engine (the host that loads this plug-in), written from what the plug-in
 * calls, so that a host example or a test can attach the plug-in, make Dart's calls and see its
 * replies, channel invocations and events.
 */
package io.flutter.plugin.common;

/**
 * Lacks Flutter's typed argument accessors and hasArgument.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
