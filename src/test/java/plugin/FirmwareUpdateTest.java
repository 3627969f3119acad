/*
 * Runs a whole firmware burn through the service against a device played on a pseudo-terminal.
 * startBurn opens port 1 for the device and calls startFirmwareUpdate. run() then advances the
 * main looper in 100 ms steps and answers each frame the port wrote. Finally the test checks the
 * deviceFirmBurnInfo and deviceFirmProgress calls that Dart received. One test answers every frame
 * and expects the burn to complete; the other never answers and expects a failure state.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Dart's startFirmwareUpdate burns a device on the first RS485 bus (/dev/ttyS4, port 1). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends PortSide {
    private static final int DEVICE = 0x800B00;

    /** Header (firmware id 1, MCU version 1.2.3, program version 4.5.6, prefix 7 8, burn type 1) and 300 bytes. */
    private static byte[] firmware() {
        // The image is 330 bytes: a 30-byte header followed by 300 payload bytes, each holding the
        // low byte of its own index.
        byte[] firmware = new byte[330];
        byte[] header = {1, 1, 2, 3, 4, 5, 6, 7, 8};
        System.arraycopy(header, 0, firmware, 0, header.length);
        firmware[21] = 1;
        for (int i = 30; i < firmware.length; i++) firmware[i] = (byte) i;
        return firmware;
    }

    private void startBurn() {
        open(1, "800B00");
        call("startFirmwareUpdate", "deviceID", DEVICE, "packageCount", 2, "isForce", false,
                "firmData", firmware(), "md5", new byte[32], "burnType", 1);
    }

    /** The states of the deviceFirmProgress events Dart got, and the progress values. */
    private List<Integer> progress(String key) {
        List<Integer> values = new ArrayList<>();
        for (MethodCall call : comCalls) {
            if (call.method.equals("deviceFirmProgress")) values.add((Integer) ((Map<?, ?>) call.arguments).get(key));
        }
        return values;
    }

    /** Runs the service's timers for the given time while the device answers each frame the port writes. */
    private void run(Pty device, int seconds, boolean answer) throws Exception {
        // Runs seconds * 10 steps of 100 ms, so run(device, 10, ...) covers ten seconds of service
        // time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            byte[] written = answer ? device.read(20, 20) : new byte[0];
            // One read may hold several frames. Each frame is 8 fixed bytes plus the length in
            // bytes 4 and 5, read high byte first, so a frame with length 2 is 10 bytes long and
            // the next frame starts right after it. The loop stops once fewer than 8 bytes remain.
            for (int at = 0; answer && at + 8 <= written.length; at += 8 + ((written[at + 4] & 0xFF) << 8 | written[at + 5] & 0xFF)) {
                byte[] reply = reply(Arrays.copyOfRange(written, at, written.length));
                if (reply != null) device.write(reply);
                Thread.sleep(40);
            }
        }
    }

    /** The device's answer to a burn frame [address, FF, 00, command, length (2), payload, checksum (2)]. */
    private static byte[] reply(byte[] frame) {
        // frame[3] is the command byte. Each reply repeats it after the 0x80 byte, and commands
        // not listed get no answer.
        switch (frame[3]) {
            case 1: // handshake
                return checked(1, 0xFF, 0x80, 1, 0, 2, 0, 0);
            case 3: // device tree: one node, address 1, id 80 0B 00, firmware 1, MCU version 1.2.3
                return checked(1, 0xFF, 0x80, 3, 0, 15, 1, 0x80, 0x0B, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0);
            case 4: // start: from offset 0, 256 bytes a packet
                return checked(1, 0xFF, 0x80, 4, 0, 8, 0, 0, 0, 0, 1, 0, 0, 0);
            case 5: // data received at the packet's offset
                // Bytes 6 to 9 of the request are copied into the reply unchanged.
                return checked(1, 0xFF, 0x80, 5, 0, 6, frame[6], frame[7], frame[8], frame[9], 0, 0);
            case 6: // finished
                return checked(1, 0xFF, 0x80, 6, 0, 2, 0, 0);
            default:
                return null;
        }
    }

    @Test
    public void burnRunsToTheEndWithProgress() throws Exception {
        Pty device = plug("/dev/ttyS4");
        startBurn();
        run(device, 10, true);
        // Among the calls whose names start with deviceFirmB, the first one must be
        // deviceFirmBurnInfo.
        assertEquals("deviceFirmBurnInfo", comCalls.stream().filter(c -> c.method.startsWith("deviceFirmB")).findFirst().get().method);
        Map<?, ?> info = (Map<?, ?>) comCalls.stream().filter(c -> c.method.equals("deviceFirmBurnInfo")).findFirst().get().arguments;
        assertEquals(1, info.get("count"));
        assertArrayEquals(new byte[]{1}, (byte[]) info.get("bytes"));
        // The burn must report exactly five progress events, ending in 0, and the last one must
        // carry state 16.
        assertEquals(Arrays.asList(0, 85, 99, 100, 0), progress("value"));
        assertEquals(16, (int) progress("state").get(4));
    }

    @Test
    public void silentDeviceEndsInFailure() throws Exception {
        Pty device = plug("/dev/ttyS4");
        startBurn();
        // Runs 40 seconds of service time with nothing written back, so every frame the port sends
        // goes unanswered.
        run(device, 40, false);
        List<Integer> states = progress("state");
        assertTrue(states.toString(), states.size() >= 2);
        assertEquals(7, (int) states.get(states.size() - 1));
    }
}
