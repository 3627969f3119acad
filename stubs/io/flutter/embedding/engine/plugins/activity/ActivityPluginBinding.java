/*
 * Stand-in for the Flutter engine (the host that loads this plug-in), written from what the plug-in
 * calls, so that a host example or a test can attach the plug-in, make Dart's calls and see its
 * replies, channel invocations and events.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * A class holding only the activity, unlike Flutter's interface, which also adds activity result
 * and permission listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
