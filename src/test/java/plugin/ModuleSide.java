/*
 * Base for tests that play serial modules. Each Line starts socat to link a pseudo-terminal pair:
 * one end at the device path the port opens, the other at a /tmp path the test reads and writes. A
 * Line buffers what the port writes in pending, which expect consumes as plain text and frame
 * consumes as checksummed 0xFE-delimited packets. start sends Dart's openComAdapter and delivers
 * the start intent; static helpers move the main looper clock and build server or app packets.
 * After each test, stopPortsAndLines clears every port's streams and static single instance, then
 * closes each line and checks its device path is gone.
 */
package plugin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.device.control.BurnPort;
import app.packet.PacketCodec;
import app.packet.PacketUtil;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Dart plus the modules on the serial lines: each module is played by the test on a pseudo-terminal pair that socat
 * links at the port's fixed device path; the test answers as the module and speaks for the server or the phone app.
 */
public abstract class ModuleSide extends DartSide {
    /**
     * Every Line created in a test, added by its constructor, so stopPortsAndLines can close them
     * all.
     */
    private final List<Line> lines = new ArrayList<>();

    /** One serial line: the port opens devicePath, the test reads and writes the other end. */
    final class Line {
        final String devicePath;
        final String playerPath;
        final Process socat;
        final FileInputStream in;
        final FileOutputStream out;
        /**
         * Bytes read from the port but not yet consumed. expect and frame drop only what they
         * match or pass over, and always from the front.
         */
        private byte[] pending = new byte[0];

        Line(String devicePath) throws IOException, InterruptedException {
            this.devicePath = devicePath;
            // Slashes become dashes, so /dev/ttyS4 is played at /tmp/i8-dev-ttyS4.
            this.playerPath = "/tmp/i8" + devicePath.replace('/', '-');
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePath, "pty,raw,echo=0,link=" + playerPath)
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            lines.add(this);
            // Waits up to 500 tries of 10 ms, five seconds in all, for socat to create both links.
            // If they never appear, opening the streams below throws FileNotFoundException.
            for (int i = 0; i < 500 && !(new File(devicePath).exists() && new File(playerPath).exists()); i++) Thread.sleep(10);
            in = new FileInputStream(playerPath);
            out = new FileOutputStream(playerPath);
        }

        void send(String text) throws IOException {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, the same charset expect
            // uses to decode pending.
            send(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** Waits until the port has written text; the bytes up to its end are taken. */
        void expect(String text) throws Exception {
            expect(text, 0);
        }

        /**
         * As expect(text), the clock moving on by stepMillis between reads: for text sent after a delay that the
         * port's reading thread posts, maybe only after its earlier write was seen.
         */
        void expect(String text, long stepMillis) throws Exception {
            // Makes up to 500 tries, each moving the clock by stepMillis, reading, then idling and
            // sleeping 10 ms. With a step of 0 the clock only runs tasks already due.
            for (int i = 0; i < 500; i++) {
                idleFor(stepMillis);
                read();
                String got = new String(pending, StandardCharsets.ISO_8859_1);
                int at = got.indexOf(text);
                if (at >= 0) {
                    // Everything up to and including the match is dropped, so earlier output
                    // cannot satisfy a later expect for the same text.
                    pending = Arrays.copyOfRange(pending, at + text.length(), pending.length);
                    return;
                }
                pause();
            }
            fail("no " + text.trim() + " on " + devicePath + ", got: " + new String(pending, StandardCharsets.ISO_8859_1));
        }

        /** Waits for a frame 0xFE..0xFE with this command; frames before it are taken and passed over. */
        byte[] frame(int cmd) throws Exception {
            for (int i = 0; i < 500; i++) {
                read();
                // Any 0xFE may open a frame, and the candidate runs to the next 0xFE. It counts as
                // a frame only if it is at least 24 bytes long and its checksum verifies.
                // Otherwise the closing 0xFE is tried as the next start, which skips a stray 0xFE
                // or a partial frame.
                int start = indexOf(pending, 0);
                while (start >= 0) {
                    int end = indexOf(pending, start + 1);
                    if (end < 0) break;
                    byte[] frame = Arrays.copyOfRange(pending, start, end + 1);
                    if (frame.length >= 24 && PacketUtil.verifyChecksum(frame) == 0) {
                        pending = Arrays.copyOfRange(pending, end + 1, pending.length);
                        // The command is compared with the value PacketUtil.getSequence reads,
                        // with cmd cut to a short. A valid frame with another value is still
                        // removed from pending.
                        if (PacketUtil.getSequence(frame) == (short) cmd) return frame;
                        start = indexOf(pending, 0);
                    } else {
                        start = end;
                    }
                }
                pause();
            }
            fail("no frame " + Integer.toHexString(cmd) + " on " + devicePath);
            return null;
        }

        private int indexOf(byte[] bytes, int from) {
            for (int i = from; i < bytes.length; i++) if (bytes[i] == (byte) 0xFE) return i;
            return -1;
        }

        private void read() throws IOException {
            // Reads only the count available() reports, so the call never blocks. When nothing is
            // available, pending is left unchanged.
            int available = in.available();
            if (available <= 0) return;
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(pending);
            byte[] buffer = new byte[available];
            all.write(buffer, 0, in.read(buffer));
            pending = all.toByteArray();
        }

        void close() throws Exception {
            // socat is stopped and awaited before the streams are closed and both link paths are
            // deleted.
            socat.destroy();
            socat.waitFor();
            in.close();
            out.close();
            new File(devicePath).delete();
            new File(playerPath).delete();
        }
    }

    /** Dart's openComAdapter for these ports and device ids; the start intent is delivered as Android would. */
    void start(List<Integer> ports, List<List<String>> ids) {
        call("openComAdapter", "deviceValueList", new ArrayList<>(ports), "deviceList", ids,
                "timeDeviceIdList", new ArrayList<Integer>(), "picoDeviceIdList", new ArrayList<Integer>(), "sysType", 2);
        // The intent Robolectric recorded for openComAdapter is handed to onStartCommand, and
        // idle() then runs the tasks it posted.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service's clock forward: the ports' delayed steps and timeouts fall due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void pause() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** The states Dart has been told through this method, in order. */
    List<Integer> states(String method) {
        List<Integer> states = new ArrayList<>();
        for (MethodCall call : new ArrayList<>(comCalls)) {
            if (call.method.equals(method)) states.add((Integer) ((Map<?, ?>) call.arguments).get("state"));
        }
        return states;
    }

    void awaitState(String method, int state) throws InterruptedException {
        await(() -> states(method).contains(state));
    }

    /** A frame from the server or the phone app. */
    static byte[] packet(int cmd, byte[] body) {
        return PacketCodec.getInstance().buildPacket((short) 0x0554, 0, (short) cmd, body);
    }

    /** A set or control command as the peer sends it: the body scrambled with the key the port agreed. */
    static byte[] command(int cmd, byte[] key, byte[] plain) {
        byte[] body = new byte[plain.length];
        // Each byte is XORed with key[0], reduced by key[2], increased by key[1], XORed with
        // key[3] and complemented. For example, with key {1, 2, 3, 4}, 0x10 becomes 0x11, then 16,
        // then 20, and finally 0xEB.
        for (int i = 0; i < plain.length; i++) body[i] = (byte) ~(((plain[i] ^ key[0]) - key[2] + key[1]) ^ key[3]);
        return packet(cmd, body);
    }

    /** Set register 44 (screen brightness) of the system parameters, device 0xFFFF00. */
    static byte[] setBrightness(byte value) {
        return new byte[]{5, (byte) 0xFF, (byte) 0xFF, 0, 0, 44, 1, value};
    }

    static int value(byte[] frame) {
        byte[] body = PacketUtil.getBody(frame);
        // Reads the first two body bytes as a signed 16-bit value, high byte first. body[0] keeps
        // its sign, so FF 38 gives -200.
        return (body[0] << 8) | (body[1] & 0xFF);
    }

    /** Stops the ports the test started (their threads end with their streams) and drops their single instances. */
    @After
    public void stopPortsAndLines() throws Exception {
        for (BurnPort port : service.getPortMap().values()) {
            port.onConnected();
            port.initialized = false;
            // Walks the port's class and its superclasses. Instance fields named inputStream,
            // outputStream or serialPort are set to null on the port. A static field whose type is
            // the declaring class itself is set to null on that class.
            for (Class<?> c = port.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    boolean stream = field.getName().equals("inputStream") || field.getName().equals("outputStream")
                            || field.getName().equals("serialPort");
                    boolean single = Modifier.isStatic(field.getModifiers()) && field.getType() == c;
                    if ((stream && !Modifier.isStatic(field.getModifiers())) || single) {
                        field.setAccessible(true);
                        field.set(single ? null : port, null);
                    }
                }
            }
        }
        for (Line line : lines) line.close();
        // Closing a line must also remove the link at its device path.
        for (Line line : lines) assertTrue(!new File(line.devicePath).exists());
    }
}
