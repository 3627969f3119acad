/*
 * Checks both ways the service reaches CAN devices. One is an MCU on a serial pseudo-terminal that
 * exchanges FrameCodec-wrapped frames. The other is a SocketCAN port whose reads and writes are
 * raw 16-byte can_frame structs. Each test plugs the path, opens the port with its device ids and
 * writes frames as the far side would. It then waits for the result: a node's version, a pushed
 * event for parameter 284, or the frames the port writes for a burn.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android_serialport_api.SerialPort;

import app.obrotra.SocketObroTra;
import app.packet.FrameCodec;
import app.protocol.PacketSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** The MCU that bridges the CAN bus, on /dev/ttyS3 (port 0), and the SocketCAN port (4). */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest extends PortSide {
    /**
     * Used both to wrap the frames written to the MCU and to build the expected query frame.
     */
    private final FrameCodec codec = new FrameCodec();

    @Test
    public void mcuReportsItsVersionAndForwardsCanDeviceFrames() throws Exception {
        Pty mcu = plug("/dev/ttyS3");
        open(0, "4700", "FFFF00");
        subscribe(0xFFFF00, 284);

        byte[] query = mcu.read(5000, 30);
        // contains() is used because the read may hold other frames before or after the version
        // query.
        assertTrue(contains(query, codec.wrap(checked(0xF6, 0x01, 0x03, 0, 0, 0, 0x1E))));
        mcu.write(codec.wrap(checked(0xF6, 0x01, 0x03, 0, 0, 0, 8, 'V', ' ', '1', '.', '2', '.', '1', '5')));
        // Waits until node 0x4700 exists and its version bytes start with the text sent.
        await(() -> PacketSender.getInstance().getNodes().get(0x4700) != null
                && new String(PacketSender.getInstance().getNodes().get(0x4700).getVersionBytes()).startsWith("V 1.2.15"));

        // A panel frame under CAN id 1133, which DeviceConfigHandler listens to: leaving identification
        // resets parameter 284, and Dart subscribed to it.
        mcu.write(codec.wrap(checked(0xF6, 0x02, 0, 0, 0x04, 0x6D, 16, 0, 130, 0, 0, 0)));
        awaitEvent(new byte[]{0, 0, -1, -1, 0, 0, 1, 0x01, 0x1C, 1, -1});
    }

    /** A struct can_frame: id (little-endian, bit 31 for an extended id), length, 3 pad bytes, 8 data bytes. */
    private static byte[] canFrame(int id, boolean extended, int... data) {
        byte[] frame = new byte[16];
        // Bit 31 marks an extended id, and bytes 0 to 3 hold the id low byte first. For example,
        // 0x18A0F7F7 with the flag set is written F7 F7 A0 98.
        int word = id | (extended ? 0x80000000 : 0);
        for (int i = 0; i < 4; i++) frame[i] = (byte) (word >> (8 * i));
        frame[4] = (byte) data.length;
        // Data starts at byte 8. Bytes 5 to 7 and any unused data bytes stay zero.
        for (int i = 0; i < data.length; i++) frame[8 + i] = (byte) data[i];
        return frame;
    }

    @Test
    public void canFrameReachesItsHandlerAndBurnCommandsGoOutAsCanFrames() throws Exception {
        Pty can = plug(SerialPort.CAN_PATH);
        open(4, "FFFF00", "7A00");
        subscribe(0xFFFF00, 284);

        can.write(canFrame(1133, false, 16, 0, 130, 0, 0, 0, 0, 0));
        awaitEvent(new byte[]{0, 0, -1, -1, 0, 0, 1, 0x01, 0x1C, 1, -1});

        call("startFirmwareUpdate", "deviceID", 0x7A00, "packageCount", 1, "isForce", false,
                "firmData", new byte[64], "md5", new byte[32], "burnType", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The bus activation: extended id 0x18A0F7F7, no data.
        assertArrayEquals(canFrame(0x18A0F7F7, true), Arrays.copyOf(can.read(2000, 20), 16));
    }

    @Test
    public void canPortOfAServiceStartedAgainReadsFramesAgain() throws Exception {
        Pty can = plug(SerialPort.CAN_PATH);
        open(4, "FFFF00");
        subscribe(0xFFFF00, 284);
        controller.destroy();
        // The app starts the service anew; the port is the same one.
        attach();
        open(4, "FFFF00");
        subscribe(0xFFFF00, 284);
        // The frame reaches the new service's handler through the reused path.
        can.write(canFrame(1133, false, 16, 0, 130, 0, 0, 0, 0, 0));
        awaitEvent(new byte[]{0, 0, -1, -1, 0, 0, 1, 0x01, 0x1C, 1, -1});
    }

    @Test
    public void burnProbeThatTimesOutIsSentAgainToTheDeviceFound() throws Exception {
        Pty can = plug(SerialPort.CAN_PATH);
        open(4, "7A00");
        call("startFirmwareUpdate", "deviceID", 0x7A00, "packageCount", 1, "isForce", false,
                "firmData", new byte[64], "md5", new byte[32], "burnType", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        can.read(2000, 20);
        // A device at address 0x12 answers the address query.
        can.write(canFrame(0x18A0F712, true, 0x87, 0, 0, 0, 0x12));
        // 0x12 is the low byte of the answering frame's id.
        await(() -> SocketObroTra.instance.pendingIds.contains((byte) 0x12));
        // The address query's retries run out, the probe goes out and times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200 + 5000));
        byte[] sent = can.read(2000, 400);
        // The last 16 bytes written are the probe. Its id, 0x18A012F7, differs from the activation
        // id 0x18A0F7F7 only in the byte that now holds the found address, 0x12.
        assertArrayEquals(canFrame(0x18A012F7, true), Arrays.copyOfRange(sent, sent.length - 16, sent.length));
    }
}
