/*
 * Holds one parsed register entry as plain public fields with no behaviour of its own; whoever
 * reads the entry fills the fields, and other code reads them directly.
 */
package app.model;

/**
 * One register entry of a register file, as RegisterConfigLoader.parseRegister reads it.
 */
public class RegisterInfo {
    public String strAddr;
    public int addr;
    public int realAddr;
    public String content;
    public String strLen;
    public String unit;
    public String express;
    public String minValue;
    public String maxValue;
    public String isMaxMin;
    public int deviceId;
}
