/*
 * Checks that a control command the device never answers is answered on its own after five
 * seconds. The harness opens the adapter and registers the callback, then a panel-mode set is
 * handed straight to the service. The main looper's clock is advanced past the five-second mark.
 * Exactly one packet must then reach Dart, answering 48 with 49, echoing the token and carrying
 * SEQ_32.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tbb.comliba7.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import app.packet.PacketUtil;
import app.power.CommandCodes;

/** A control command from the plug-in's channel that the device never answers. */
@RunWith(RobolectricTestRunner.class)
public class ControlTimeoutTest extends DartSide {
    @Test
    public void unansweredControlCommandGetsSeq32AfterFiveSeconds() {
        open();
        call("setCallback");
        byte[] token = {0x11, 0x22, 0x33, 0x44};
        // set (48) on the system device FFFF00, index 33 (panel mode) = 1: recognise the panel
        byte[] body = {5, (byte) 0xFF, (byte) 0xFF, 0, 0, 33, 1, 1};
        // A null return means the set is not answered at once, so any answer must come later
        // through Dart's event stream.
        assertNull(service.handleServerCommand((short) 48, MainService.CONFIG_ADDRESS, body, 0, token));

        // Splitting the wait into 4900 ms and then 200 ms brackets the timeout: at 4.9 s no event
        // may exist, and at 5.1 s exactly one must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(1, events.size());
        byte[] packet = (byte[]) ((Map<?, ?>) events.get(0)).get("value");
        assertEquals(0, PacketUtil.verifyChecksum(packet));
        assertEquals(49, PacketUtil.getSequence(packet));
        assertArrayEquals(token, PacketUtil.getHeaderToken(packet));
        assertArrayEquals(CommandCodes.SEQ_32, PacketUtil.getBody(packet));
    }
}
