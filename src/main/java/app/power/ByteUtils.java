/*
 * Converts between big-endian byte arrays, ints, shorts, floats and hex strings with static
 * helpers that keep no state. The int and short readers pack bytes from the high end,
 * bytesToIntReversed packs from the low end, and both hex parsers go through hexDigitValue.
 */
package app.power;

public class ByteUtils
{
    public static int bytesToInt(byte[] bytes)
    {
        return bytesToIntWithOrder(bytes, false);
    }

    /**
     * Combines up to four bytes, most significant first, into an int. If reversed is true the
     * array is reversed first, so the input is read least significant first. Example:
     * {0x12,0x34,0x56,0x78} gives 0x12345678. Shorter input fills the high end: {0x01,0x02} gives
     * 0x01020000.
     */
    public static int bytesToIntWithOrder(byte[] bytes, boolean reversed)
    {
        int i = bytes.length;
        byte[] ordered = new byte[i];
        int j = 0;
        int k = 0;
        int m = i - 1;
        if (reversed)
            for (k = 0; k < i; k++)
                ordered[k] = bytes[(m - k)];
        else {
            ordered = bytes;
        }
        k = 0;
        int kk = ordered.length;
        while (j < kk) {
            k += ((ordered[j] & 0xFF) << 8 * (3 - j));
            j++;
        }
        return k;
    }

    public static short bytesToShort(byte[] bytes)
    {
        return bytesToShortWithOrder(bytes, false);
    }

    /**
     * Two-byte counterpart of bytesToIntWithOrder: {0x12,0x34} gives 0x1234, a single byte {0x05}
     * fills the high end as 0x0500, and with reversed true {0x34,0x12} also gives 0x1234.
     */
    public static short bytesToShortWithOrder(byte[] bytes, boolean reversed)
    {
        int i = bytes.length;
        byte[] ordered = new byte[i];
        int j = 0;
        int k = 0;
        int m = i - 1;
        if (reversed)
            for (k = 0; k < i; k++)
                ordered[k] = bytes[(m - k)];
        else {
            ordered = bytes;
        }
        k = 0;
        int kk = ordered.length;
        while (j < kk) {
            k = (short)(k + ((ordered[j] & 0xFF) << 8 * (1 - j)));
            j++;
        }
        return (short) k;
    }

    public static String byteToHex(byte b)
    {
        String str = Integer.toHexString(b & 0xFF);
        if (str.length() == 1)
            str = '0' + str;
        return str.toUpperCase();
    }

    /**
     * Reads the last byte as least significant and stops after four, so short input fills the low
     * end: (0x01,0x02) gives 0x0102, where bytesToInt would give 0x01020000.
     */
    public static int bytesToIntReversed(byte... bytes)
    {
        int i = 0;
        for (int j = 0; (j < 4) && (j < bytes.length); j++){
            i += ((bytes[(bytes.length - 1 - j)] & 0xFF) << j * 8);}
        return i;
    }

    public static String bytesToHex(byte... bytes)
    {
        StringBuffer hex = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++){
            String str = Integer.toHexString(bytes[i] & 0xFF);
            // append(0) adds the digit character '0', so 0x0A is written as "0A".
            if (str.length() < 2)
                hex.append(0);
            hex.append(str.toUpperCase());}
        return hex.toString();
    }

    public static String floatToHex(float value)
    {
        // The result has no padding and is lowercase: 1.0f gives "3f800000" but 0.0f gives "0".
        return Integer.toHexString(Float.floatToIntBits(value));
    }

    public static byte[] hexToBytes(String hex)
    {
        // An odd-length string drops its last character: "ABC" yields the single byte 0xAB.
        int i = hex.length() / 2;
        byte[] bytes = new byte[i];
        char[] chars = hex.toUpperCase().toCharArray();
        for (int j = 0; j < i; j++)
            bytes[j] = (byte)(hexDigitValue(chars[(j * 2)]) << 4 | hexDigitValue(chars[(j * 2 + 1)]));
        return bytes;
    }

    public static float hexToFloat(String hex)
    {
        // Parsing as a long and keeping the low 32 bits lets values above 0x7fffffff through:
        // "bf800000" gives -1.0f, where Integer.parseInt would throw.
        return  Float.valueOf(Float.intBitsToFloat(Long.valueOf(Long.parseLong(hex, 16)).intValue()));
    }

    public static byte[] intToBytes(int value)
    {
        return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    public static byte[] shortToBytes(short value)
    {
        return new byte[] { (byte)(value >> 8), (byte)value };
    }

    public static byte hexToByte(String hex)
    {
        char[] chars = hex.toUpperCase().toCharArray();
        return (byte)(hexDigitValue(chars[0]) << 4 | hexDigitValue(chars[1]));
    }

    /**
     * Callers uppercase first, so lowercase digits work; any other character gives -1 because
     * indexOf finds nothing.
     */
    public static byte hexDigitValue(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }
}
