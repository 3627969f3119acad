/*
 * Base class for the serial-bus tests. It resets the port singletons, plugs socat-linked
 * pseudo-terminals at the ports' device paths, and drives the plug-in through call with Dart's
 * method names and arguments. A test plugs its devices first and then calls adapter (or open) and
 * start, so the links already exist when the ports open their lines. It then reads and writes each
 * Pty and checks what Dart received with answered, eventCame or awaitEvent. After each test,
 * passed or failed, unplug closes every device it plugged.
 */
package plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.obrotra.GpsReceiver;
import app.obrotra.ObroTra;
import app.obrotra.RS4851Port;
import app.obrotra.Rs485Port;
import app.obrotra.SocketObroTra;
import app.packet.ChecksumUtil;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Dart's side of the plug-in plus the devices on the ports' serial lines, each on a pseudo-terminal. */
public abstract class PortSide extends DartSide {
    /**
     * JUnit builds a new test instance for every test method, so this list holds only the current
     * test's devices.
     */
    final List<Pty> devices = new ArrayList<>();

    @Before
    public void freshPorts() {
        // Ports are singletons that keep their serial line open; each test starts its own.
        ObroTra.instance = null;
        SocketObroTra.instance = null;
        RS4851Port.instance = null;
        Rs485Port.instance = null;
        GpsReceiver.instance = null;
    }

    @After
    public void unplug() throws InterruptedException {
        // An @After method runs even when the test fails, so no socat process or link at a fixed
        // /dev path is left for the next test.
        for (Pty device : devices) device.close();
    }

    Pty plug(String path) throws Exception {
        // The constructor waits (up to about 5 s) until both links exist, so the port finds its
        // device path when start opens it.
        Pty device = new Pty(path);
        devices.add(device);
        return device;
    }

    /** Dart opens the adapter with one port and its device ids; Android hands the start intent to the service. */
    void open(int port, String... ids) {
        // With one port, ids becomes the single device list: open(1, "800D00") sends
        // deviceValueList [1] and deviceList [["800D00"]].
        adapter(new int[]{port}, ids);
        start();
    }

    /** Dart's openComAdapter: the ports and, for each, its device ids. The service is bound when it returns. */
    void adapter(int[] ports, String[]... ids) {
        // ids holds one array per port, in the order of ports: adapter(new int[]{1, 3},
        // {"800D00"}, {"800B00"}) gives [["800D00"], ["800B00"]].
        List<List<String>> deviceList = new ArrayList<>();
        for (String[] portIds : ids) deviceList.add(Arrays.asList(portIds));
        // Only the ports and device lists vary between tests; timeDeviceIdList, picoDeviceIdList
        // and sysType are the same in every call.
        call("openComAdapter",
                "deviceValueList", new ArrayList<>(Arrays.stream(ports).boxed().collect(Collectors.toList())),
                "deviceList", deviceList,
                "timeDeviceIdList", Arrays.asList(0x4E00),
                "picoDeviceIdList", Arrays.asList(),
                "sysType", 2);
    }

    /** Android hands the start intent to the service, which starts the ports; they open when the main looper runs. */
    void start() {
        // Robolectric removes the service intent it returns here and gives null when none was
        // started, so each start serves one adapter call.
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run the service for a started intent on its own, so the test hands
        // the intent to onStartCommand (flags 0, start id 1).
        service.onStartCommand(start, 0, 1);
    }

    /** Dart subscribes to one key of one device. */
    void subscribe(int address, int key) {
        // The map holds one device with one key; tests that subscribe keys of two devices build
        // the map themselves.
        HashMap<Integer, Object> whiteMap = new HashMap<>();
        whiteMap.put(address, Arrays.asList(key));
        call("setReceiveDataWhiteMap", "whiteListMap", whiteMap);
    }

    /** Dart posts a packet in the clients' format: a set (0x30) of one value of a device. */
    void postSet(int address, int index, int... value) {
        byte[] bytes = new byte[value.length];
        // Each int is cast to a byte, so only its low 8 bits count: postSet(a, i, 0, 1) posts the
        // bytes 0, 1, and a value of 300 would post 44.
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        // The reply is on the event list once call returns, which is why the tests check
        // answered(0x31, ...) right after postSet.
        call("postValue", "value", PacketCodec.getInstance().buildPacketWithKey((short) 1364, 0, TOKEN, (short) 0x30,
                body(address, index, bytes)));
    }

    static final byte[] TOKEN = {1, 2, 3, 4};

    /** A packet with this command and body came on Dart's event stream. */
    boolean answered(int cmd, byte[] body) {
        // Every event is cast to a Map holding a byte[] under "value". PacketUtil.getSequence of
        // that packet is compared with cmd and getBody with body, so answered(0x31, {0, 0}) finds
        // the reply wherever it falls in the list.
        for (Object event : events) {
            byte[] packet = (byte[]) ((Map<?, ?>) event).get("value");
            if (PacketUtil.getSequence(packet) == cmd && Arrays.equals(body, PacketUtil.getBody(packet))) return true;
        }
        return false;
    }

    /** The frame with its checksum in the last two bytes. */
    static byte[] checked(int... bytes) {
        // The frame is two bytes longer than the input: checked(1, 6, 0x8E, 0x9C, 0, 2) gives
        // eight bytes, the six given plus the ChecksumUtil checksum over them, in the order
        // ByteUtils.shortToBytes returns.
        byte[] frame = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        byte[] crc = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(frame, bytes.length));
        frame[bytes.length] = crc[0];
        frame[bytes.length + 1] = crc[1];
        return frame;
    }

    static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    boolean eventCame(byte[] value) {
        for (Object event : events) {
            // Unlike answered, this skips events that are not Maps and needs the whole value to
            // match, byte for byte.
            if (event instanceof Map && Arrays.equals(value, (byte[]) ((Map<?, ?>) event).get("value"))) return true;
        }
        return false;
    }

    void awaitEvent(byte[] value) throws InterruptedException {
        await(() -> eventCame(value));
        // This makes the test fail here, naming this value, if the wait ended without the event.
        assertTrue(eventCame(value));
    }
}
