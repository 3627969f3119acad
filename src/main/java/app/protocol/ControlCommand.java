/*
 * Mutable holder, filled through setters, that ties a pending control request to the device answer
 * that later completes it.
 */
package app.protocol;

/**
 * A client's control request that waits for the device's answer: the register or id the answer
 * comes back under, the request's sequence bytes, its command code (the reply is code + 1) and the
 * client the reply goes to.
 */
public class ControlCommand {
    private int address;
    private byte[] seq;
    /**
     * Stored as a short, and the reply is this code plus one. For example, a 0x40 control request
     * is answered as 0x41.
     */
    private short command;
    private int clientId;
    private int dataIndex;

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public byte[] getSeq() {
        return seq;
    }

    public void setSeq(byte[] seq) {
        this.seq = seq;
    }

    public short getCommand() {
        return command;
    }

    public void setCommand(short command) {
        this.command = command;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
