package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.obrotra.GpsReceiver;
import app.power.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The RS485 buses (ports 1 and 3) and the GPS module's line (port 2). */
@RunWith(RobolectricTestRunner.class)
public class SerialBusTest extends PortSide {
    /** An NMEA sentence with its checksum, the XOR of the characters between '$' and '*'. */
    private static byte[] nmea(String sentence) {
        int sum = 0;
        for (char c : sentence.substring(1).toCharArray()) sum ^= c;
        return String.format("%s*%02X\r\n", sentence, sum).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void nmeaSentencesGiveThePosition() throws Exception {
        Pty gps = plug("/dev/ttyS6");
        open(2);
        gps.write(nmea("$GNGGA,092452.000,4807.03800,N,01131.00000,E,1,08,0.9,545.4,M,46.9,M,,"));
        await(() -> GpsReceiver.instance.lastLatitude != 0.0);
        assertEquals(48.1173, GpsReceiver.instance.lastLatitude, 1e-6);
        assertEquals(11.516667, GpsReceiver.instance.lastLongitude, 1e-6);
        // A second fix 0.01 minute further north: about 18.5 m travelled.
        gps.write(nmea("$GNGLL,4807.04800,N,01131.00000,E,092453.000,A,A"));
        await(() -> PrefsHelper.getTotalDistance(app) > 0);
        assertEquals(18, PrefsHelper.getTotalDistance(app));
    }
    /** A reply of the EMS statistics meter to its status poll: inverter power 0x1234 (low word first), status 1. */
    static byte[] epmStatus() {
        int[] frame = new int[121];
        frame[0] = 1;
        frame[1] = 4;
        frame[2] = 0x76;
        frame[25] = 0x12;
        frame[26] = 0x34;
        frame[38] = 1;
        return checked(frame);
    }

    @Test
    public void eachBusPollsItsDeviceAndDartGetsTheSubscribedKeysOnly() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        Pty bus2 = plug("/dev/ttyS8");
        adapter(new int[]{1, 3}, new String[]{"800D00"}, new String[]{"800B00"});
        HashMap<Integer, Object> whiteMap = new HashMap<>();
        whiteMap.put(0x800D00, Arrays.asList(0x1100));
        whiteMap.put(0x800B00, Arrays.asList(0x1000));
        call("setReceiveDataWhiteMap", "whiteListMap", whiteMap);
        // The app has one meter configured on the control device, and the meter enabled.
        postSet(0x5D00, 292, 0, 1);
        start();
        postSet(0x800B00, 258, 1);
        assertTrue(answered(0x31, new byte[]{0, 0}));

        // Bus 1: the EMS statistics meter is asked for its status; of the values its reply changes,
        // Dart gets the inverter power it subscribed to and not the status word (key 0).
        assertTrue(contains(bus1.read(3000, 30), checked(1, 4, 0x8C, 0xA0, 0, 0x3B)));
        bus1.write(epmStatus());
        byte[] pushed = {0, 0, (byte) 0x80, 0x0D, 0, 0, 1, 0x11, 0, 4, 0, 0, 0x12, 0x34};
        awaitEvent(pushed);
        // Bus 2: the meter is polled, and its reply puts it online (key 0x1000).
        assertTrue(contains(bus2.read(3000, 30), checked(1, 4, 0, 0, 0, 0x51)));
        int[] measures = new int[165];
        measures[0] = 1;
        measures[1] = 4;
        measures[2] = 0xA2;
        bus2.write(checked(measures));
        awaitEvent(new byte[]{0, 0, (byte) 0x80, 0x0B, 0, 0, 1, 0x10, 0, 1, 1});
        for (Object event : events) {
            byte[] value = (byte[]) ((Map<?, ?>) event).get("value");
            if (value[2] == (byte) 0x80 && value[3] == 0x0D) assertArrayEquals(pushed, value);
        }
    }

    @Test
    public void postValueReachesTheDeviceAndItsAnswerComesBack() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        open(1, "800D00");
        bus1.read(3000, 30);
        // Dart sets the meter's status word (its register 0x8E9C) to 2.
        postSet(0x800D00, 0, 0, 2);
        assertTrue(answered(0x31, new byte[]{0, 0}));
        assertTrue(contains(bus1.read(3000, 30), checked(1, 6, 0x8E, 0x9C, 0, 2)));
    }
}
