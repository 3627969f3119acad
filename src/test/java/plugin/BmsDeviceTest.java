/*
 * Drives the plug-in the way Dart and Android would: through calls on its method channel,
 * broadcasts to the application and calls on the service. It then checks the replies, the calls
 * the plug-in made toward Dart recorded in comCalls and a7Calls, and the state of the service or
 * activity. Work the plug-in posts to the main looper runs only when a test idles it, so each
 * check follows an idle. The exit-task tests advance the looper's clock in seconds to reach
 * timeouts without waiting.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tbb.comliba7.service.MainService;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The plug-in's own jobs: binding the service, the exit task, broadcasts and events to Dart, error answers. */
@RunWith(RobolectricTestRunner.class)
public class BmsDeviceTest extends DartSide {

    @Test
    public void openComAdapterBindsAndStartsTheService() {
        // openComAdapter is answered with an empty map; Robolectric only records the startService
        // intent, so the test hands it to onStartCommand itself before reading the service's
        // fields.
        assertEquals(Collections.emptyMap(), open().value);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
        assertEquals(2, (int) ReflectionHelpers.getField(service, "sysType"));
        assertEquals(Arrays.asList(3, 8), ReflectionHelpers.getField(service, "serList"));
        Map<Integer, int[]> devLists = ReflectionHelpers.getField(service, "devLists");
        assertArrayEquals(new int[]{0x4700}, devLists.get(3));
        // Each hex id string is parsed as an int and filed under the value at the same index, so
        // "800B00" becomes 0x800B00 under 8.
        assertArrayEquals(new int[]{0x800B00, 0x5D00}, devLists.get(8));
        assertEquals(Arrays.asList(0x4E00), service.getTimeDevices());
        assertEquals(0x6600, service.getPanelDeviceId());
    }

    private Activity attachActivity() {
        // setup takes the activity through create, start and resume, so the plug-in can finish it
        // and start another from it.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        return activity;
    }

    private static void idleFor(int seconds) {
        // Advances the paused main looper's clock, running every delayed task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void exitTaskRestartsTheActivityOnceHeartbeatsStop() {
        Activity activity = attachActivity();
        call("enableExitTask", "enable", true);
        // Four heartbeats 10 s apart keep the activity alive for 40 s, and then 30 s without one
        // must end it, so the timeout is over 10 s and at most 30 s.
        for (int i = 0; i < 4; i++) {
            idleFor(10);
            call("sendHeartbeat");
        }
        assertFalse(activity.isFinishing());
        idleFor(30);
        assertTrue(activity.isFinishing());
        // Ending the old activity goes with starting an ACTION_MAIN activity in its place.
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitTaskEnabledTwiceStopsWhenDisabled() {
        Activity activity = attachActivity();
        call("enableExitTask", "enable", true);
        // Enabling twice and disabling once must leave no timer running: 40 s later, past the
        // timeout the previous test shows, the activity is still alive.
        call("enableExitTask", "enable", true);
        call("enableExitTask", "enable", false);
        idleFor(40);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rebootActivityRestartsTheActivity() {
        Activity activity = attachActivity();
        assertEquals(Collections.emptyMap(), call("rebootActivity").value);
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restarted.getAction());
        // FLAG_ACTIVITY_FORWARD_RESULT is checked with a mask, since other flags may be set
        // alongside it.
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void middleOpenBroadcastReachesDart() {
        // Works without openComAdapter; the intent carries no extras, and Dart gets state false.
        app.sendBroadcast(new Intent("action.MIDDLE_OPEN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("middleOpenAction", comCalls.get(0).method);
        assertEquals(Collections.singletonMap("state", false), comCalls.get(0).arguments);
    }

    @Test
    public void mediaMountReachesDart() {
        open();
        // The path Dart receives is the URI's path, without the file scheme.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("updateMediaInfo", a7Calls.get(0).method);
        Map<String, Object> info = new HashMap<>();
        info.put("path", "/storage/usb0");
        info.put("code", MainService.MEDIA_MOUNTED);
        assertEquals(info, a7Calls.get(0).arguments);
    }

    @Test
    public void firmProgressGivesTheDeviceByteUnsigned() {
        open();
        // The device byte 0x80 is -128 as a Java byte, and Dart must see 128, the byte read
        // unsigned.
        service.notifyBurnState(1, (byte) 0x80, 0, -1, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("deviceFirmProgress", comCalls.get(0).method);
        assertEquals(128, ((Map<?, ?>) comCalls.get(0).arguments).get("oneByte"));
    }

    @Test
    public void setCallbackIsAnswered() {
        // setCallback is answered with an empty map both before the service is opened and after.
        assertEquals(Collections.emptyMap(), call("setCallback").value);
        open();
        assertEquals(Collections.emptyMap(), call("setCallback").value);
    }

    @Test
    public void adbShellRunsTheCommand() throws Exception {
        File touched = new File(tmp.getRoot(), "touched");
        // The reply comes back answered with null, and the test then polls until the file exists
        // rather than expecting it when the reply arrives.
        Reply reply = call("adbShell", "cmdList", Arrays.asList("touch", touched.getPath()));
        assertTrue(reply.answered);
        assertNull(reply.value);
        await(touched::exists);
    }

    @Test
    public void badCallsAreAnswered() {
        Map<String, Object> error = new HashMap<>();
        error.put("code", "10086");
        error.put("message", "Post value failed");
        // postValue with no value and postValue with a one-byte array get the same error map,
        // while an unknown method gets notImplemented rather than an error.
        assertEquals(error, call("postValue").value);
        assertEquals(error, call("postValue", "value", new byte[]{1}).value);
        assertTrue(call("noSuchMethod").notImplemented);
    }
}
