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
import app.power.ByteUtils;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Dart's side of the plug-in plus the devices on the ports' serial lines, each on a pseudo-terminal. */
public abstract class PortSide extends DartSide {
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
        for (Pty device : devices) device.close();
    }

    Pty plug(String path) throws Exception {
        Pty device = new Pty(path);
        devices.add(device);
        return device;
    }

    /** Dart opens the adapter with one port and its device ids; Android hands the start intent to the service. */
    void open(int port, String... ids) {
        call("openComAdapter",
                "deviceValueList", new ArrayList<>(Arrays.asList(port)),
                "deviceList", Arrays.asList(Arrays.asList(ids)),
                "timeDeviceIdList", Arrays.asList(0x4E00),
                "picoDeviceIdList", Arrays.asList(),
                "sysType", 2);
        Intent start = shadowOf(app).getNextStartedService();
        service.onStartCommand(start, 0, 1);
    }

    /** The frame with its checksum in the last two bytes. */
    static byte[] checked(int... bytes) {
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
            if (event instanceof Map && Arrays.equals(value, (byte[]) ((Map<?, ?>) event).get("value"))) return true;
        }
        return false;
    }

    void awaitEvent(byte[] value) throws InterruptedException {
        await(() -> eventCame(value));
        assertTrue(eventCame(value));
    }
}
