/*
 * Mutable record of one fault, filled by setters, that serializes itself into a fixed-size byte
 * layout through toBytes.
 */
package app.protocol;

import app.power.ByteUtils;

/**
 * A fault or event record: its code, level, time and the device it belongs to.
 */
public class FaultRecord {
    private byte level;
    private short code;
    private int device;
    private int time;

    public void setLevel(byte level) {
        this.level = level;
    }

    public short getCode() {
        return code;
    }

    public void setCode(short code) {
        this.code = code;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * The 15-byte record the logs store: code (2), level (1; DeviceConfigHandler.saveFaultRecord
     * reads it at byte 2), time (4), device (4), then 4 zero bytes.
     */
    public byte[] toBytes() {
        // Java zero-fills a new array, which is where the four trailing zero bytes come from.
        byte[] bytes = new byte[15];
        // The layout depends on shortToBytes giving 2 bytes and intToBytes giving 4. ByteUtils
        // decides the byte order of each field.
        byte[] codeBytes = ByteUtils.shortToBytes(code);
        byte[] timeBytes = ByteUtils.intToBytes(time);
        byte[] deviceBytes = ByteUtils.intToBytes(device);
        System.arraycopy(codeBytes, 0, bytes, 0, 2);
        bytes[2] = level;
        System.arraycopy(timeBytes, 0, bytes, 3, 4);
        // The offsets add up as 2 + 1 + 4 = 7, so device fills bytes 7 to 10 and bytes 11 to 14
        // stay zero.
        System.arraycopy(deviceBytes, 0, bytes, 7, 4);
        return bytes;
    }
}
