/*
 * Stand-in for the board's native serial driver (android_serialport_api.SerialPort), written for
 * running off the board. It opens the device path it is given and reads and writes it with java.io;
 * SocketCAN frames travel over the one fixed path CAN_PATH in Linux's struct can_frame layout
 * (4-byte little-endian id with bit 31 = extended frame and bit 30 = remote frame, 1 length byte,
 * 3 pad bytes, 8 data bytes). The GPIO power calls do nothing. No native library is loaded.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
    public static final String CAN_PATH = "/dev/can0";
    private static final int CAN_FRAME_SIZE = 16;

    private FileInputStream input;
    private FileOutputStream output;
    private volatile boolean closed;

    /**
     * In this stub, baudrate, flags and mode are ignored, so the tty keeps whatever line settings
     * it already has; the public android_serialport_api SerialPort passes the baud rate and flags
     * to its native open.
     */
    public SerialPort(File device, int baudrate, int flags, int mode) throws SecurityException, IOException {
        open(device);
    }

    public SerialPort(File device, int baudrate, int flags, int mode, boolean enabled) throws SecurityException, IOException {
        open(device);
    }

    /** Opens the CAN channel; when CAN_PATH is missing, socketCanRead and socketCanWrite fail. */
    public SerialPort(int bitrate) {
        try {
            open(new File(CAN_PATH));
        } catch (IOException e) {
            input = null;
        }
    }

    private void open(File device) throws IOException {
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    /** Reads what is waiting, up to len bytes, without blocking; 0 when nothing is. */
    public int a(byte[] buffer, int len) {
        try {
            int available = input.available();
            if (available <= 0) return 0;
            return input.read(buffer, 0, Math.min(available, len));
        } catch (IOException e) {
            return 0;
        }
    }

    public void b(byte[] buffer, int len) {
        try {
            output.write(buffer, 0, len);
            output.flush();
        } catch (IOException ignored) {
            // the driver's write gives no error back either
        }
    }

    public void powerOnOff4G(int on) {
    }

    public void powerOnOffESP32WIFI(int on) {
    }

    public void socketCanWrite(int canId, int dataLength, int frameType, int frameFlag, byte[] data) throws IOException {
        if (output == null) throw new IOException("no CAN device at " + CAN_PATH);
        int id = canId | (frameType == 1 ? 0x80000000 : 0) | (frameFlag != 0 ? 0x40000000 : 0);
        byte[] frame = new byte[CAN_FRAME_SIZE];
        for (int i = 0; i < 4; i++) frame[i] = (byte) (id >> (8 * i));
        int len = Math.min(Math.min(dataLength, 8), data.length);
        frame[4] = (byte) len;
        System.arraycopy(data, 0, frame, 8, len);
        output.write(frame);
        output.flush();
    }

    /** Blocks until one frame arrives: args = {canId, frameType, frameFlag}, buffer = its data. */
    public void socketCanRead(int[] args, byte[] buffer) throws IOException, InterruptedException {
        if (input == null) {
            Thread.sleep(100);
            throw new IOException("no CAN device at " + CAN_PATH);
        }
        while (input.available() < CAN_FRAME_SIZE) {
            if (closed) throw new IOException("CAN channel closed");
            Thread.sleep(1);
        }
        byte[] frame = new byte[CAN_FRAME_SIZE];
        int read = 0;
        while (read < CAN_FRAME_SIZE) read += input.read(frame, read, CAN_FRAME_SIZE - read);
        int id = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16 | (frame[3] & 0xFF) << 24;
        boolean extended = (id & 0x80000000) != 0;
        args[0] = id & (extended ? 0x1FFFFFFF : 0x7FF);
        args[1] = extended ? 1 : 0;
        args[2] = (id & 0x40000000) != 0 ? 1 : 0;
        System.arraycopy(frame, 8, buffer, 0, Math.min(frame[4] & 0xFF, buffer.length));
    }

    public void socketCanClose() {
        closed = true;
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (IOException ignored) {
        }
    }
}
