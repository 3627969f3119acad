/*
 * Mutable holder of a firmware image's header fields plus the number of packages the image is
 * split into. Every field starts unset, meaning zero or null, and is filled one by one through
 * setters, so a reader must run only after the header has been stored. Each byte-array field keeps
 * the array reference it is handed, with no copy and no length check.
 */
package app.protocol;

/**
 * The header of the firmware image being burnt and the number of packages it is sent in.
 */
public class FirmwareInfo {
    private byte burnType;
    private byte firmwareId;
    /**
     * An int, unlike the byte-sized type and id fields, so package counts above 127 fit without
     * wrapping.
     */
    private int packageCount;
    private byte[] name;
    private byte[] mcuVersion;
    private byte[] programVersion;
    private byte[] prefix;
    private byte[] startAddr;
    private byte[] endAddr;
    private byte[] signature;

    public byte getBurnType() {
        return burnType;
    }

    public void setBurnType(byte burnType) {
        this.burnType = burnType;
    }

    public byte getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(byte firmwareId) {
        this.firmwareId = firmwareId;
    }

    public int getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(int packageCount) {
        this.packageCount = packageCount;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public byte[] getMcuVersion() {
        return mcuVersion;
    }

    public void setMcuVersion(byte[] mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public byte[] getProgramVersion() {
        return programVersion;
    }

    public void setProgramVersion(byte[] programVersion) {
        this.programVersion = programVersion;
    }

    public byte[] getPrefix() {
        return prefix;
    }

    public void setPrefix(byte[] prefix) {
        this.prefix = prefix;
    }

    public byte[] getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(byte[] startAddr) {
        this.startAddr = startAddr;
    }

    public byte[] getEndAddr() {
        return endAddr;
    }

    public void setEndAddr(byte[] endAddr) {
        this.endAddr = endAddr;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
