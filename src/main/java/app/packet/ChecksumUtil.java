/*
 * Computes a 16-bit CRC over the first len bytes of an array, bit by bit, and returns it with its
 * two bytes swapped, ready to be written into a frame.
 */
package app.packet;

/**
 * The 16-bit checksum of every frame: CRC-16/MODBUS (reflected polynomial 0xA001, initial value
 * 0xFFFF, no final xor) with its two bytes swapped, so that shortToBytes writes the low CRC byte
 * first, the Modbus wire order. F7 FF 00 00 00 02 00 01 gives 0x61A6, the bytes BurnPort.sendReset
 * carries; 01 03 00 00 00 01 gives 0x840A.
 */
public class ChecksumUtil {

    // Covers data[0] to data[len - 1].
    public static short computeChecksum(byte[] data, int len) {
        int crc = 0xFFFF;
        // len must not exceed data.length. With len 0 the loop is skipped and the result is
        // 0xFFFF, which is short -1.
        for (int i = 0; i < len; i++) {
            // The mask stops a negative byte from sign-extending. Without it, 0x80 would xor
            // 0xFFFFFF80 into crc.
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        // crc never rises above 0xFFFF, so crc >>> 8 is the high byte alone. For example, 0x1234
        // comes back as 0x3412.
        return (short) (((crc & 0xFF) << 8) | (crc >>> 8));
    }
}
