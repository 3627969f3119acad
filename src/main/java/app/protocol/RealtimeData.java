/*
 * Wraps a device's value map together with four ranges (status, param, disk and extra), each a
 * base index with a short count, that pick which entries go out as real-time data. Bases start at
 * -1 and counts at 0, so a fresh object describes no range until both are set. The map is the
 * caller's own, not a copy.
 */
package app.protocol;

import java.util.HashMap;

/**
 * A device's values (data index -> bytes) with the ranges of them that are sent as real-time
 * data: status, parameters and disk. A base of -1 means that range is not set.
 */
public class RealtimeData {
    /**
     * Kept by reference, so changes through getValueMap and changes through the caller's own map
     * touch the same entries.
     */
    private final HashMap<Integer, byte[]> valueMap;
    /**
     * For example, statusBase 100 with statusCount 5 names indexes 100 to 104.
     */
    private int statusBase = -1;
    /**
     * Counts are shorts, so a caller holding an int must cast it, and values above 32767 wrap to
     * negative numbers.
     */
    private short statusCount;
    private int paramBase = -1;
    private short paramCount;
    private int diskBase = -1;
    private short diskCount;
    private int extraBase = -1;
    private short extraCount;

    public RealtimeData(HashMap<Integer, byte[]> valueMap) {
        this.valueMap = valueMap;
    }

    public HashMap<Integer, byte[]> getValueMap() {
        return valueMap;
    }

    public int getStatusBase() {
        return statusBase;
    }

    public void setStatusBase(int statusBase) {
        this.statusBase = statusBase;
    }

    public short getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(short statusCount) {
        this.statusCount = statusCount;
    }

    public int getParamBase() {
        return paramBase;
    }

    public void setParamBase(int paramBase) {
        this.paramBase = paramBase;
    }

    public short getParamCount() {
        return paramCount;
    }

    public void setParamCount(short paramCount) {
        this.paramCount = paramCount;
    }

    public int getDiskBase() {
        return diskBase;
    }

    public void setDiskBase(int diskBase) {
        this.diskBase = diskBase;
    }

    public short getDiskCount() {
        return diskCount;
    }

    public void setDiskCount(short diskCount) {
        this.diskCount = diskCount;
    }

    public void setExtraBase(int extraBase) {
        this.extraBase = extraBase;
    }

    public void setExtraCount(short extraCount) {
        this.extraCount = extraCount;
    }
}
