package app.power;

/**
 * Static helpers for converting between bytes, big-endian ints and shorts, hex strings and floats.
 */
public class ByteUtils
{
    public static int bytesToInt(byte[] paramArrayOfByte)
    {
        return bytesToIntWithOrder(paramArrayOfByte, false);
    }

    /**
     * Combines up to four bytes, most significant first, into an int. If reversed is true the
     * array is reversed first, so the input is read least significant first. Example:
     * {0x12,0x34,0x56,0x78} gives 0x12345678. Shorter input fills the high end: {0x01,0x02} gives
     * 0x01020000.
     */
    public static int bytesToIntWithOrder(byte[] paramArrayOfByte, boolean reversed)
    {
        int i = paramArrayOfByte.length;
        byte[] arrayOfByte = new byte[i];
        int j = 0;
        int k = 0;
        int m = i - 1;
        if (reversed)
            for (k = 0; k < i; k++)
                arrayOfByte[k] = paramArrayOfByte[(m - k)];
        else {
            // Without reversal the caller's array is used as is; it is only read, never written.
            arrayOfByte = paramArrayOfByte;
        }
        k = 0;
        int kk = arrayOfByte.length;
        while (j < kk) {
            // & 0xFF stops sign extension, so a byte of -1 adds 0xFF rather than 0xFFFFFFFF.
            k += ((arrayOfByte[j] & 0xFF) << 8 * (3 - j));
            j++;
        }
        return k;
    }

    public static short bytesToShort(byte[] paramArrayOfByte)
    {
        return bytesToShortWithOrder(paramArrayOfByte, false);
    }

    /**
     * This is the two-byte form of the int version: {0x12,0x34} gives 0x1234, and a single byte
     * {0x12} lands in the high half as 0x1200.
     */
    public static short bytesToShortWithOrder(byte[] paramArrayOfByte, boolean reversed)
    {
        int i = paramArrayOfByte.length;
        byte[] arrayOfByte = new byte[i];
        int j = 0;
        int k = 0;
        int m = i - 1;
        if (reversed)
            for (k = 0; k < i; k++)
                arrayOfByte[k] = paramArrayOfByte[(m - k)];
        else {
            arrayOfByte = paramArrayOfByte;
        }
        k = 0;
        int kk = arrayOfByte.length;
        while (j < kk) {
            k = (short)(k + ((arrayOfByte[j] & 0xFF) << 8 * (1 - j)));
            j++;
        }
        return (short) k;
    }

    public static String byteToHex(byte paramByte)
    {
        String str = Integer.toHexString(paramByte & 0xFF);
        if (str.length() == 1)
            str = '0' + str;
        return str.toUpperCase();
    }

    /**
     * Reads the last four bytes at most as a big-endian value aligned to the right: {0x01,0x02}
     * gives 0x0102. Leading bytes beyond four are ignored, and empty input gives 0.
     */
    public static int bytesToIntReversed(byte... paramArrayOfByte)
    {
        int i = 0;
        for (int j = 0; (j < 4) && (j < paramArrayOfByte.length); j++){
            i += ((paramArrayOfByte[(paramArrayOfByte.length - 1 - j)] & 0xFF) << j * 8);}
        return i;
    }

    public static String bytesToHex(byte... paramArrayOfByte)
    {
        StringBuffer localStringBuffer = new StringBuffer(paramArrayOfByte.length);
        for (int i = 0; i < paramArrayOfByte.length; i++){
            String str = Integer.toHexString(paramArrayOfByte[i] & 0xFF);
            // append(0) adds the character '0', padding values below 0x10 to two digits.
            if (str.length() < 2)
                localStringBuffer.append(0);
            localStringBuffer.append(str.toUpperCase());}
        return localStringBuffer.toString();
    }

    /**
     * Unlike bytesToHex, the result is lowercase and not zero-padded: 1.0f gives "3f800000" and
     * 0.0f gives "0".
     */
    public static String floatToHex(float paramFloat)
    {
        return Integer.toHexString(Float.floatToIntBits(paramFloat));
    }

    public static byte[] hexToBytes(String paramString)
    {
        // An odd trailing character is dropped. Input is upper-cased, so lowercase digits are
        // accepted.
        int i = paramString.length() / 2;
        byte[] arrayOfByte = new byte[i];
        char[] arrayOfChar = paramString.toUpperCase().toCharArray();
        for (int j = 0; j < i; j++)
            arrayOfByte[j] = (byte)(hexDigitValue(arrayOfChar[(j * 2)]) << 4 | hexDigitValue(arrayOfChar[(j * 2 + 1)]));
        return arrayOfByte;
    }

    public static float hexToFloat(String paramString)
    {
        // Parsing as long lets values above 0x7FFFFFFF through, such as "BF800000" for -1.0f;
        // intValue keeps the low 32 bits.
        return  Float.valueOf(Float.intBitsToFloat(Long.valueOf(Long.parseLong(paramString, 16)).intValue()));
    }

    public static byte[] intToBytes(int paramInt)
    {
        // Big-endian; bytesToInt reverses this for four-byte arrays.
        return new byte[] { (byte)(paramInt >> 24), (byte)(paramInt >> 16), (byte)(paramInt >> 8), (byte)paramInt };
    }

    public static byte[] shortToBytes(short paramShort)
    {
        return new byte[] { (byte)(paramShort >> 8), (byte)paramShort };
    }

    public static byte hexToByte(String paramString)
    {
        char[] arrayOfChar = paramString.toUpperCase().toCharArray();
        return (byte)(hexDigitValue(arrayOfChar[0]) << 4 | hexDigitValue(arrayOfChar[1]));
    }

    public static byte hexDigitValue(char paramChar) {
        // Returns -1 for any character not in this upper-case table, so callers must upper-case
        // first.
        return (byte)"0123456789ABCDEF".indexOf(paramChar);
    }
}
