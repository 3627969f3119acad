/*
 * Plain mutable holder for one CAN frame. The no-argument constructor leaves data null and the
 * numbers zero, for the reader to fill in.
 */
package app.protocol;

/**
 * One CAN frame as SerialPort.socketCanWrite sends it and socketCanRead delivers it.
 */
public class CacheEntry {
    public int canId;
    public byte[] data;
    public int dataLength;
    public int frameType;
    public int frameFlag;

    public CacheEntry() {
    }

    /**
     * Parameter order differs from field order: dataLength comes first and data last.
     */
    public CacheEntry(int dataLength, int canId, int frameType, int frameFlag, byte[] data) {
        this.dataLength = dataLength;
        this.canId = canId;
        this.frameType = frameType;
        this.frameFlag = frameFlag;
        this.data = data;
    }
}
