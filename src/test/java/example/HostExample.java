/*
 * Runs the plug-in as a Flutter host would and prints what crosses the channels rather than
 * asserting anything. It registers print-only Dart handlers for the com_lib and a7_lib method
 * channels, attaches BmsDevice, subscribes to the event channel, and registers a MainService
 * binder for binding. It then sends openComAdapter and two brightness calls on com_lib. Each call
 * is followed by draining the main looper, so replies, calls back to Dart and events print in the
 * order the plug-in posted them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.tbb.comliba7.service.MainService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import plugin.BmsDevice;

/**
 * The plug-in in its host: this class does the Flutter engine's part (attaches BmsDevice to the stand-in binding,
 * delivers a few of Dart's calls) and prints the replies and events. It needs the Android runtime, so Robolectric
 * runs it: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String COM = "com.tbbpower.plugin.method/com_lib";
    private static final String A7 = "com.tbbpower.plugin.method/a7_lib";
    private static final String EVENTS = "com.tbbpower.plugin.event/com_lib";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        // These handlers take Dart's side: they only print the calls the plug-in makes toward Dart
        // on each channel and never answer result. They are set before the attach.
        messenger.setDartHandler(COM, (call, result) -> System.out.println("com_lib <- " + call.method + " " + call.arguments));
        messenger.setDartHandler(A7, (call, result) -> System.out.println("a7_lib <- " + call.method + " " + call.arguments));
        // Attaching lets the plug-in register its own handlers on the messenger.
        new BmsDevice().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        // Subscribes with null arguments, as a Dart listen without arguments does; it comes after
        // the attach, once the plug-in is on the messenger.
        messenger.listenFromDart(EVENTS, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("event <- " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("event error <- " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                System.out.println("event stream ended");
            }
        });
        // Robolectric's bindService creates no service: the host creates MainService and hands its binder over.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Without this registration the plug-in's bindService would get no binder; it must come
        // before openComAdapter, which starts the service and binds to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));

        Map<String, Object> adapter = new HashMap<>();
        // deviceValueList and deviceList pair up by index: 3 gets device 0x4700, and 8 gets
        // 0x800B00 and 0x5D00, with the hex strings read as ints.
        adapter.put("deviceValueList", new ArrayList<>(Arrays.asList(3, 8)));
        adapter.put("deviceList", Arrays.asList(Arrays.asList("4700"), Arrays.asList("800B00", "5D00")));
        // These reach the service as its time devices and its panel device id.
        adapter.put("timeDeviceIdList", Arrays.asList(0x4E00));
        adapter.put("picoDeviceIdList", Arrays.asList(0x6600));
        adapter.put("sysType", 2);
        dart(messenger, "openComAdapter", adapter);
        Map<String, Object> brightness = new HashMap<>();
        brightness.put("brightness", 200);
        dart(messenger, "settingScreenBrightness", brightness);
        dart(messenger, "screenBrightness", null);
    }

    /** One call from Dart; the main looper then runs what the plug-in posted, replies included. */
    private static void dart(BinaryMessenger messenger, String method, Object arguments) {
        System.out.println("dart -> " + method + " " + arguments);
        messenger.invokeFromDart(COM, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " <- " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " <- error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " <- not implemented");
            }
        });
        // Robolectric's main looper runs posted work only when it is idled, so without this the
        // plug-in's replies to this call would not print here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
