/*
 * Runs the real port classes through the plug-in against devices played on pseudo-terminals: port
 * 1 at /dev/ttyS4, port 2 (GPS) at /dev/ttyS6 and port 3 at /dev/ttyS8. Each test plugs its lines,
 * opens the adapter and configures devices with postSet where needed. It then reads the
 * Modbus-style polls the ports write, writes replies framed by checked, and waits for the values
 * Dart receives. A pushed value reads 0, 0, the three-byte device address, 0, 1, the two-byte key,
 * a length byte and the value.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.obrotra.GpsReceiver;
import app.power.PrefsHelper;
import app.protocol.PacketSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        // substring(1) drops the '$'. The sentences carry no '*', so every later character is
        // XORed into the sum.
        for (char c : sentence.substring(1).toCharArray()) sum ^= c;
        // %02X writes the sum as two upper-case hex digits, and the sentence ends with CR LF.
        return String.format("%s*%02X\r\n", sentence, sum).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void nmeaSentencesGiveThePosition() throws Exception {
        Pty gps = plug("/dev/ttyS6");
        open(2);
        gps.write(nmea("$GNGGA,092452.000,4807.03800,N,01131.00000,E,1,08,0.9,545.4,M,46.9,M,,"));
        await(() -> GpsReceiver.instance.lastLatitude != 0.0);
        // 4807.03800 is 48 degrees and 7.038 minutes, so 48 + 7.038 / 60 = 48.1173; the longitude
        // 01131.00000 gives 11 + 31 / 60 = 11.516667.
        assertEquals(48.1173, GpsReceiver.instance.lastLatitude, 1e-6);
        assertEquals(11.516667, GpsReceiver.instance.lastLongitude, 1e-6);
        // A second fix 0.01 minute further north: about 18.5 m travelled.
        gps.write(nmea("$GNGLL,4807.04800,N,01131.00000,E,092453.000,A,A"));
        await(() -> PrefsHelper.getTotalDistance(app) > 0);
        // 0.01 minute is 1/6000 degree, about 18.5 m of latitude; the total is expected as 18.
        assertEquals(18, PrefsHelper.getTotalDistance(app));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void positionIsTakenWhereTheLocaleWritesADecimalComma() throws Exception {
        Pty gps = plug("/dev/ttyS6");
        open(2);
        gps.write(nmea("$GNGLL,4807.03800,N,01131.00000,E,092452.000,A,A"));
        await(() -> GpsReceiver.instance.lastLatitude != 0.0);
        assertEquals(48.1173, GpsReceiver.instance.lastLatitude, 1e-6);
    }

    /** A reply of the EMS statistics meter to its status poll: inverter power 0x1234 (low word first), status 1. */
    static byte[] epmStatus() {
        // The frame has 121 bytes: address 1, function 4, byte count 0x76 (118) and 118 data
        // bytes, answering a poll of 0x3B registers.
        int[] frame = new int[121];
        frame[0] = 1;
        frame[1] = 4;
        frame[2] = 0x76;
        // Data starts at frame[3], so frame[25] and frame[26] are data bytes 22 and 23, the 12th
        // register; frame[38] is the low byte of the 18th register.
        frame[25] = 0x12;
        frame[26] = 0x34;
        frame[38] = 1;
        return checked(frame);
    }

    @Test
    public void eachBusPollsItsDeviceAndDartGetsTheSubscribedKeysOnly() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        Pty bus2 = plug("/dev/ttyS8");
        // Port 1 gets device 800D00 and port 3 gets device 800B00; each device has one key
        // subscribed, and only those keys should reach Dart.
        adapter(new int[]{1, 3}, new String[]{"800D00"}, new String[]{"800B00"});
        HashMap<Integer, Object> whiteMap = new HashMap<>();
        whiteMap.put(0x800D00, Arrays.asList(0x1100));
        whiteMap.put(0x800B00, Arrays.asList(0x1000));
        call("setReceiveDataWhiteMap", "whiteListMap", whiteMap);
        // The app has one meter configured on the control device, and the meter enabled.
        postSet(0x5D00, 292, 0, 1);
        start();
        postSet(0x800B00, 258, 1);
        // answered searches every event, so this passes on a 0x31 reply with body 0, 0 to either
        // of the two sets.
        assertTrue(answered(0x31, new byte[]{0, 0}));

        // Bus 1: the EMS statistics meter is asked for its status; of the values its reply changes,
        // Dart gets the inverter power it subscribed to and not the status word (key 0).
        assertTrue(contains(bus1.read(3000, 30), checked(1, 4, 0x8C, 0xA0, 0, 0x3B)));
        bus1.write(epmStatus());
        // Key 0x1100 with four bytes 0, 0, 0x12, 0x34: the low word 0x1234 and a zero high word.
        byte[] pushed = {0, 0, (byte) 0x80, 0x0D, 0, 0, 1, 0x11, 0, 4, 0, 0, 0x12, 0x34};
        awaitEvent(pushed);
        // Bus 2: the meter is polled, and its reply puts it online (key 0x1000).
        assertTrue(contains(bus2.read(3000, 30), checked(1, 4, 0, 0, 0, 0x51)));
        int[] measures = new int[165];
        measures[0] = 1;
        measures[1] = 4;
        measures[2] = 0xA2;
        bus2.write(checked(measures));
        // Key 0x1000 with one byte, 1.
        awaitEvent(new byte[]{0, 0, (byte) 0x80, 0x0B, 0, 0, 1, 0x10, 0, 1, 1});
        // Every value pushed for 800D00 must equal pushed, so no other key of that device, such as
        // the status word, reached Dart.
        for (Object event : events) {
            byte[] value = (byte[]) ((Map<?, ?>) event).get("value");
            if (value[2] == (byte) 0x80 && value[3] == 0x0D) assertArrayEquals(pushed, value);
        }
    }

    @Test
    public void postValueReachesTheDeviceAndItsAnswerComesBack() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        open(1, "800D00");
        // This drains the port's first polls, so the read after the set holds what followed it.
        bus1.read(3000, 30);
        // Dart sets the meter's status word (its register 0x8E9C) to 2.
        postSet(0x800D00, 0, 0, 2);
        assertTrue(answered(0x31, new byte[]{0, 0}));
        // Function 6 writes one register: 0x8E9C gets the two bytes 0, 2 that postSet sent.
        assertTrue(contains(bus1.read(3000, 30), checked(1, 6, 0x8E, 0x9C, 0, 2)));
    }

    @Test
    public void pcsAndDieselAnswerTheirPollsAndDartGetsTheirValues() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        adapter(new int[]{1}, new String[]{"5E00", "800A00"});
        // One PCS and one diesel generator configured on the control device.
        postSet(0x5D00, 300, 1);
        postSet(0x5D00, 51, 0, 1);
        start();
        HashMap<Integer, Object> whiteMap = new HashMap<>();
        whiteMap.put(0x5E00, Arrays.asList(0x1100));
        whiteMap.put(0x800A00, Arrays.asList(0x1108));
        call("setReceiveDataWhiteMap", "whiteListMap", whiteMap);
        // A 400 ms quiet time lets one read gather more than one burst of polls.
        byte[] polls = bus1.read(3000, 400);
        // The PCS at address 1 is read with function 3 from 0x01F4 for 0x57 registers; the diesel
        // at 0x32 (50) is read from register 0 for 0x34 registers.
        assertTrue(contains(polls, checked(1, 3, 1, 0xF4, 0, 0x57)));
        assertTrue(contains(polls, checked(0x32, 3, 0, 0, 0, 0x34)));
        // The PCS's total power, 1200; the diesel's raw 5 scaled to 500.
        bus1.write(DeviceHandlersTest.reply(1, 3, 0xAE, 3, 1200));
        // 1200 is 0x04B0, pushed in two bytes under key 0x1100.
        awaitEvent(new byte[]{0, 0, 0, 0x5E, 0, 0, 1, 0x11, 0, 2, 0x04, (byte) 0xB0});
        bus1.write(DeviceHandlersTest.reply(0x32, 3, 104, 19, 5));
        // 500 is 0x01F4, pushed in four bytes under key 0x1108.
        awaitEvent(new byte[]{0, 0, (byte) 0x80, 0x0A, 0, 0, 1, 0x11, 8, 4, 0, 0, 0x01, (byte) 0xF4});
    }

    @Test
    public void pvRunFrameReachesDart() throws Exception {
        Pty bus2 = plug("/dev/ttyS8");
        adapter(new int[]{3}, new String[]{"5F00"});
        postSet(0x5D00, 52, 0, 1);
        start();
        subscribe(0x5F00, 0x1127);
        // The PV device at address 90 is polled from register 0 for 64 registers.
        assertTrue(contains(bus2.read(3000, 400), checked(90, 3, 0, 0, 0, 64)));
        // Its state frame (state 3) comes first: run frames are parsed only after one.
        bus2.write(DeviceHandlersTest.reply(1, 4, 60, 5, 3));
        // The pause lets the state frame be handled before the run frame arrives.
        Thread.sleep(100);
        // Its run time, 2.5 h in tenths of an hour, reaches Dart in seconds.
        bus2.write(DeviceHandlersTest.reply(90, 3, 128, 89, 25));
        // 2.5 h is 9000 s, 0x2328, pushed in four bytes under key 0x1127.
        awaitEvent(new byte[]{0, 0, 0, 0x5F, 0, 0, 1, 0x11, 0x27, 4, 0, 0, 0x23, 0x28});
    }

    @Test
    public void moduleTreeReplyGivesEachModuleItsOwnVersion() throws Exception {
        Pty bus2 = plug("/dev/ttyS8");
        open(3);
        // Two modules in the 15-byte format: address, chip, version, table, detail, bus, address, 3 more bytes.
        bus2.write(checked(1, 0xFF, 0x80, 0x03, 0, 30, 0,
                0x7C, 1, 0, 1, 0, 0, 123, 1, 0, 2, 1, 2, 0, 0, 0,
                0x7C, 2, 0, 2, 0, 1, 200, 3, 0, 4, 5, 6, 0, 0, 0));
        await(() -> PacketSender.getInstance().getNodes().get(0x7C0200) != null);
        // The node for the second entry must show a version from its own bytes; trim drops the
        // spaces and control characters, NUL included, around it.
        assertEquals("Alpha4 56.03.0004 b05.06", new String(PacketSender.getInstance().getNodes().get(0x7C0200).getVersionBytes()).trim());
    }
}
