/*
 * Decompresses an LZW stream whose codes grow from 9 to 14 bits, with 256 as clear code and 257 as
 * end code. decompressFile resets the width and the bit buffer, then decode pulls codes through
 * readCode. decode rebuilds the dictionary as prefixTable/suffixTable pairs and has expandCode
 * spell each code backwards into suffixStack before writing it forwards. All state sits in
 * instance fields, so one instance decodes one stream at a time.
 */
package app.power;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LzwDecoder
{
    public static int minBits = 9;
    public static int maxBits = 14;
    /**
     * Larger than the 16384 codes a 14-bit width can address, so every reachable code index fits.
     */
    public static int tableSize = 18041;
    public static int clearCode = 256;
    public static int endCode = clearCode + 1;
    public static int firstCode = clearCode + 2;
    public static int initValue = 100;
    public static int extraBits = maxBits - 8;

    public long bitsSeen;
    public long bytesSeen;
    public long lastMark;
    public long codeMask;

    public int bitBuffer;
    public int codeBits;
    public int bitCount;
    public int stackTop;

    public int[] suffixStack = new int[4000];
    public int[] codeLengths;
    public int[] prefixTable;
    public int[] suffixTable;

    public LzwDecoder()
    {
        this.stackTop = 0;
        reset();

        codeLengths = new int[tableSize];
        prefixTable = new int[tableSize];
        suffixTable = new int[tableSize];

        for (int i = 0; i < tableSize; i++)
        {
            codeLengths[i] = 0;
            prefixTable[i] = 0;
            suffixTable[i] = 0;
        }
    }

    public void reset()
    {
        codeBits = minBits;
        bitsSeen = 0L;
        bytesSeen = 0L;
        lastMark = initValue;
        codeMask = bitMask(codeBits);
    }
    public int bitMask(int nBits)
    {
        return (1 << nBits) - 1;
    }

    // Writes the string of a code into str in reverse order; returns the last index written, or null on a bad code
    public Integer expandCode(int[] str, int index, int code)
    {
        // Walks prefix links from code down to a literal below 256, storing each suffix on the
        // way. The stop at str.length - 1 keeps one slot free for that final literal, and the
        // 4000-step limit ends a chain that loops.
        int count = 0;
        Integer idx = index;
        int node = code;
        while (node > 255)
        {
            if (node >= tableSize || idx >= str.length - 1)
                return null;
            str[(idx++)] = suffixTable[node];
            node = prefixTable[node];
            count++;
            if (count > 4000)
                return null;
        }
        str[idx] = node;
        return idx;
    }

    public boolean decode(BufferedInputStream in, BufferedOutputStream out) throws IOException
    {
        Integer nextCode = firstCode;
        Integer oldCode = 0;
        boolean bFirstCode = true;
        int nBad = 0;
        int lastC = 0;
        System.out.println("Expanding\n");
        while (true)
        {
            Integer code = readCode(in);
            if(code == endCode)
                break;
            Integer tmp;
            if (bFirstCode)
            {
                lastC = code.intValue();
                out.write(lastC);
                oldCode = code;
                bFirstCode = false;
            }
            else
            {
                if(code == clearCode)
                {
                    codeBits = minBits;
                    bFirstCode = true;
                    nextCode = firstCode;
                    codeMask = bitMask(codeBits);
                }
                else
                {
                    if ((++nBad >= 1000))
                    {
                        nBad = 0;
                    }
                    // A code not yet in the table can only be the previous string plus that
                    // string's first byte. So lastC, the first byte of the last output, goes at
                    // stackTop to come out last, and oldCode is expanded above it.
                    if(code >= nextCode)
                    {
                        suffixStack[stackTop] = lastC;
                        tmp = expandCode(suffixStack, stackTop + 1, oldCode);
                    }
                    else
                    {
                         tmp = expandCode(suffixStack, stackTop, code);
                    }
                    if(null == tmp)
                    {
                        System.out.println("-------------- error:string == null --------------------");
                        return false;
                    }
                    // expandCode leaves the first byte at the highest index. So lastC now holds
                    // this string's first byte, and the loop prints from there down to stackTop in
                    // forward order.
                    lastC = suffixStack[tmp];
                    while(tmp >= stackTop)
                    {
                        out.write(suffixStack[tmp]);
                        tmp = tmp - 1;
                    }
                    // Once the width is 14 bits and nextCode passes 16383, no more entries are added
                    // until a clear. The table therefore never goes past index 16383.
                    if(nextCode <= codeMask)
                    {
                        prefixTable[nextCode] = oldCode;
                        suffixTable[nextCode] = lastC;
                        nextCode = nextCode + 1;
                        // At 9 bits the mask is 511, so storing entry 510 makes nextCode 511 and
                        // switches to 10 bits with a mask of 1023.
                        if(nextCode == codeMask && codeBits < maxBits)
                        {
                            codeBits = codeBits + 1;
                            codeMask = bitMask(codeBits);
                        }
                    }
                    oldCode = code;
                }
            }
        }
        return true;
    }
    public boolean decompressFile(String strInFilePath, String strOutFilePath) throws IOException
    {
        if(strInFilePath == null || strOutFilePath == null)
        {
            return false;
        }
        boolean ret = false;
        File inFile  = new File(strInFilePath);
        File outFile = new File(strOutFilePath);
        try (BufferedInputStream in  = new BufferedInputStream(new FileInputStream(inFile));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile)))
        {
            reset();
            bitCount = 0;
            bitBuffer = 0;
            ret = decode(in,out);
        }
        return ret;
    }

    // Reads the next code, most significant bits first, from a 32-bit buffer
    public int readCode(BufferedInputStream in)
            throws IOException
    {
        int b;
        Integer code;
        // Fills the 32-bit buffer one byte at a time while at least 8 bits are free. At bitCount
        // 0, 8, 16 and 24, each byte is shifted left by 24, 16, 8 and 0.
        while (bitCount <= 24)
        {
            b = in.read();
            if (b < 0)
                break;
            bitBuffer |= b << (24 - bitCount);
            bitCount += 8;
        }
        // When input runs out with fewer bits left than one code, the end code is returned, so
        // decode stops and reports success.
        if (bitCount < codeBits)
            return endCode;
        code = bitBuffer;
        bitBuffer <<= codeBits;
        bitCount -= codeBits;
        // >>> binds after the subtraction, so this keeps the top codeBits bits as an unsigned
        // value; the shift above has already removed them from the buffer.
        return code >>> 32 - codeBits;
    }
}
