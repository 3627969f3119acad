/*
 * Stands in for the Flutter engine and Dart for the plug-in tests. Before each test, attach
 * registers recorders for the two method channels and attaches BmsDevice to the messenger. It also
 * subscribes to the event channel, so that everything emitted lands in events, and creates
 * MainService so that the plug-in's bind receives that instance's binder. Subclasses then invoke
 * com_lib methods through call, send the usual openComAdapter through open, poll off-thread work
 * with await, and build inputs with file and body. After each test the service is destroyed.
 */
package plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.power.ByteUtils;

import com.tbb.comliba7.service.MainService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the Flutter engine and Dart for the tests: attaches BmsDevice, makes Dart's calls, keeps what comes back. */
public abstract class DartSide {
    static final String COM = "com.tbbpower.plugin.method/com_lib";
    static final String A7 = "com.tbbpower.plugin.method/a7_lib";
    static final String EVENTS = "com.tbbpower.plugin.event/com_lib";

    final Application app = RuntimeEnvironment.getApplication();
    final BinaryMessenger messenger = new BinaryMessenger();
    final BmsDevice plugin = new BmsDevice();
    /**
     * Calls the plug-in makes back into Dart on com_lib and a7_lib; the handlers only record them
     * and never complete their result.
     */
    final List<MethodCall> comCalls = new ArrayList<>();
    final List<MethodCall> a7Calls = new ArrayList<>();
    /**
     * Everything sent on the event stream, in order; an error event is kept as its error code
     * only.
     */
    final List<Object> events = new ArrayList<>();
    ServiceController<MainService> controller;
    MainService service;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What Dart got back for one call. */
    static class Reply implements MethodChannel.Result {
        /**
         * Both success and error write into value, error storing only its code. Any of the three
         * callbacks sets answered, so a Reply with answered false was never completed.
         */
        Object value;
        boolean answered;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }

    @Before
    public void attach() {
        messenger.setDartHandler(COM, (call, result) -> comCalls.add(call));
        messenger.setDartHandler(A7, (call, result) -> a7Calls.add(call));
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        messenger.listenFromDart(EVENTS, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add(errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });
        // Robolectric's bindService creates no service: create it here and hand its binder to bindService.
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
        // Registering the binder for MainService's component means that a bindService from the
        // plug-in is handed this very service, which the tests then inspect and drive directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /** Dart calls a method on com_lib; the main looper runs what the plug-in posted. */
    Reply call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating key and value pairs. An odd count makes keysAndValues[i +
        // 1] throw, and a key that is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = new Reply();
        assertTrue(messenger.invokeFromDart(COM, new MethodCall(method, args), reply));
        // idle runs only the messages already due on the main looper. Work the plug-in posted
        // while handling the call has therefore run before the Reply is returned, but delayed
        // messages stay pending until a test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** openComAdapter as the app sends it: ports 3 and 8 with their device ids in hex. */
    Reply open() {
        return call("openComAdapter",
                "deviceValueList", new ArrayList<>(Arrays.asList(3, 8)),
                "deviceList", Arrays.asList(Arrays.asList("4700"), Arrays.asList("800B00", "5D00")),
                "timeDeviceIdList", Arrays.asList(0x4E00),
                "picoDeviceIdList", Arrays.asList(0x6600),
                "sysType", 2);
    }

    /** Waits for work the plug-in runs on its own thread, running the main looper meanwhile. */
    void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds. Each round idles the main
        // looper, so results posted back from the worker thread get delivered. The final assert
        // fails the test if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A file under the test's temporary folder, its folders made, holding content. */
    File file(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creating the parent folders lets names with folders, such as media/a.mp4, be used
        // directly under the temporary root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** A command body as the ports hand it over once decrypted: 5, address, data index, length, value. */
    static byte[] body(int address, int index, byte... value) {
        // Layout: byte 0 is 5, then the low three bytes of the address, the low two bytes of the
        // index, the value length in one byte, and the value. For example, address 0xFFFF00, index
        // 33 and value {1} give {5, FF, FF, 0, 0, 0x21, 1, 1}, the body ControlTimeoutTest writes
        // by hand.
        byte[] body = new byte[7 + value.length];
        body[0] = 5;
        System.arraycopy(ByteUtils.intToBytes(address), 1, body, 1, 3);
        System.arraycopy(ByteUtils.intToBytes(index), 2, body, 4, 2);
        body[6] = (byte) value.length;
        System.arraycopy(value, 0, body, 7, value.length);
        return body;
    }
}
