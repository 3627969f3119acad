/*
 * Mutable carrier for one queued write, filled entirely through setters; nothing is fixed at
 * construction. Equality compares the frame by identity and the data by content, while hashCode
 * uses data alone. This stays consistent, because two equal commands always have equal data.
 */
package app.protocol;

import java.util.Arrays;

import app.device.control.DeviceStateBase;

/**
 * One queued write of a port: the bytes for a serial line (data) or one CAN frame (frame), the
 * time the writer waits for an answer after sending it, and, for commands that wait for a reply,
 * the owning device with the address and key the writer hands to its setIdentifiers.
 */
public class CanCommand {
    private byte[] data;
    private CacheEntry frame;
    // Milliseconds the writer waits for an answer; 0 does not wait.
    private int timeout;
    private DeviceStateBase owner;
    // A negative address and a null key leave the owner's index and lastFlag as they are.
    private int address = -1;
    private byte[] key;
    private int priority;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public CacheEntry getFrame() {
        return frame;
    }

    public void setFrame(CacheEntry frame) {
        this.frame = frame;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public DeviceStateBase getOwner() {
        return owner;
    }

    public void setOwner(DeviceStateBase owner) {
        this.owner = owner;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Two commands are equal when they write the same bytes, or carry the same frame object, so the
     * queues' contains checks drop a second copy of a queued write.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CanCommand)) {
            return false;
        }
        CanCommand other = (CanCommand) o;
        // Both parts must match, so equal data carried in different CacheEntry objects counts as
        // different. Arrays.equals treats two null data arrays as equal, so two frame-only
        // commands match only when they share the same frame object.
        return frame == other.frame && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        // Hashing data alone keeps equal commands in one bucket. Arrays.hashCode of null is 0, so
        // every frame-only command shares that hash.
        return Arrays.hashCode(data);
    }
}
