package app.protocol;

import app.power.ByteUtils;

/**
 * A fault or event record: its code (start), level (dest), time (address) and the device it
 * belongs to (index).
 */
public class PendingCommand {
    private byte dest;
    private short start;
    private int index;
    private int address;

    public void setDest(byte dest) {
        this.dest = dest;
    }

    public short getStart() {
        return start;
    }

    public void setStart(short start) {
        this.start = start;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * The 15-byte record the logs store: code (2), level (1; DeviceConfigHandler.saveFaultRecord
     * reads it at byte 2), time (4), device (4), then 4 zero bytes.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[15];
        byte[] code = ByteUtils.shortToBytes(start);
        byte[] time = ByteUtils.intToBytes(address);
        byte[] device = ByteUtils.intToBytes(index);
        System.arraycopy(code, 0, bytes, 0, 2);
        bytes[2] = dest;
        System.arraycopy(time, 0, bytes, 3, 4);
        System.arraycopy(device, 0, bytes, 7, 4);
        return bytes;
    }
}
