/*
 * Immutable description of one register. The constructor fixes all eight fields and only getters
 * follow, so an item never changes after it is built.
 */
package app.protocol;

/**
 * The description of one register in a RegisterBlock. With hasRange the maximum, minimum and step
 * follow it on the wire, each in byteLength bytes.
 */
public class AttributeItem {
    private final boolean hasRange;
    private final int type;
    private final int dataType;
    private final int byteLength;
    // A CommandCodes unit code.
    private final short scale;
    /**
     * Holds data only when hasRange is set. Otherwise it keeps whatever the caller passed.
     */
    private final int maxValue;
    private final int minValue;
    private final int stepValue;

    /**
     * Arguments come in field order, with maxValue before minValue. Both are plain ints, so
     * swapping them at a call site still compiles.
     */
    public AttributeItem(boolean hasRange, int type, int dataType, int byteLength, short scale, int maxValue, int minValue, int stepValue) {
        this.hasRange = hasRange;
        this.type = type;
        this.dataType = dataType;
        this.byteLength = byteLength;
        this.scale = scale;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.stepValue = stepValue;
    }

    public boolean hasRange() {
        return hasRange;
    }

    public int getType() {
        return type;
    }

    public int getDataType() {
        return dataType;
    }

    public int getByteLength() {
        return byteLength;
    }

    public short getScale() {
        return scale;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getStepValue() {
        return stepValue;
    }
}
