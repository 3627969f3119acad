/*
 * Immutable description of a register run. All fields are final, are set in the constructor and
 * are only read afterwards; the attribute list reference is kept as given.
 */
package app.protocol;

import java.util.List;

/**
 * A run of registers of one device as the attribute tree describes it: the device type, its
 * index, the first register, the register count and one item per register.
 */
public class RegisterBlock {
    private final short id;
    private final byte flag;
    private final short startAddress;
    private final short regCount;
    private final List<AttributeItem> attributes;

    /**
     * attributes is expected to hold one item per register from startAddress, so that startAddress
     * 0x100 with regCount 3 pairs three items with registers 0x100 to 0x102. The constructor does
     * not check that the list size matches regCount.
     */
    public RegisterBlock(short id, byte flag, short startAddress, short regCount, List<AttributeItem> attributes) {
        this.id = id;
        this.flag = flag;
        this.startAddress = startAddress;
        this.regCount = regCount;
        this.attributes = attributes;
    }

    public short getId() {
        return id;
    }

    public byte getFlag() {
        return flag;
    }

    public short getStartAddress() {
        return startAddress;
    }

    public short getRegCount() {
        return regCount;
    }

    public List<AttributeItem> getAttributes() {
        return attributes;
    }
}
