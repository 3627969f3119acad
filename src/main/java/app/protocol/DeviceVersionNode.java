/*
 * Mutable record of one reported device, assembled through setters. versionBytes starts as a
 * zero-filled 30-byte buffer, so getVersionBytes returns a usable array before setVersionBytes has
 * run.
 */
package app.protocol;

/**
 * A device-tree entry reported upward: the 3-byte device address and a 30-byte version text.
 */
public class DeviceVersionNode {
    private byte[] address;
    private byte[] versionBytes = new byte[30];
    // The text of versionBytes; empty until set.
    private String version = "";
    private byte[] serialBytes;
    private byte deviceIndex;

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getVersionBytes() {
        return versionBytes;
    }

    public void setVersionBytes(byte[] versionBytes) {
        // Replaces the buffer outright, so an array of any length is kept as given; nothing here
        // enforces 30 bytes.
        this.versionBytes = versionBytes;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSerialBytes(byte[] serialBytes) {
        this.serialBytes = serialBytes;
    }

    public void setDeviceIndex(byte deviceIndex) {
        this.deviceIndex = deviceIndex;
    }
}
