package app.protocol;

/**
 * One packet of history data waiting to be uploaded, with the start time of the records in it.
 */
public class PendingCommand2 {
    private final int startTime;
    private final byte[] data;

    public PendingCommand2(int startTime, byte[] data) {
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
