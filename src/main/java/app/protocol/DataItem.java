/*
 * Public-field pair naming a run of data indexes. For example, startAddr 10 with count 3 covers
 * indexes 10, 11 and 12.
 */
package app.protocol;

/**
 * A run of count data indexes from startAddr.
 */
public class DataItem {
    public int startAddr;
    public int count;

    public DataItem(int startAddr, int count) {
        this.startAddr = startAddr;
        this.count = count;
    }
}
