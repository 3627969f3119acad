/*
 * Immutable pair of a history packet's bytes and the start time of its records. The data array
 * reference is kept as given, not copied.
 */
package app.protocol;

/**
 * One packet of history data waiting to be uploaded, with the start time of the records in it.
 */
public class HistoryPacket {
    private final int startTime;
    private final byte[] data;

    public HistoryPacket(int startTime, byte[] data) {
        this.startTime = startTime;
        this.data = data;
    }

    public int getStartTime() {
        return startTime;
    }

    public byte[] getData() {
        return data;
    }
}
