/*
 * Maps the first 1024 bytes of the file private/ConsumptionCache read-write into memory and reads
 * and writes 4-byte ints at byte offsets in it. getInstance creates the instance once and opens
 * the mapping, retrying on later calls while buffer is null; the buffer is static, so every caller
 * shares it. The first int also serves as a header of code, index and type, written by writeHeader
 * and decoded by readHeader.
 */
package app.power;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedStore
{
    public static MappedStore instance = null;
    public static MappedByteBuffer buffer = null;
    public Header header = null;

    public static class Header
    {
        public int type;
        public int index;
        public int code;
    }
    public int getInt(int i){
        if(i%4!=0) return -1;
        return buffer.getInt(i);
    }
    public int[] getInts(int start,int end)
    {
        try{
            // end is the offset of the last int, inclusive: getInts(0, 8) reads three ints, at 0,
            // 4 and 8.
            int length = end-start+4;
            if(length%4!=0) return null;
            int[] value = new int[length/4];
            int i = 0;
            while(start<=end){
                value[i++] = buffer.getInt(start);
                start+=4;
            }
            return value;
        }
        catch(Exception e){
            LogHelper.exception(getClass(),"getValue fail",e);
            return null;
        }
    }

    public static MappedStore getInstance()
    {
        if (instance == null) {
            instance = new MappedStore();
        }
        if (buffer == null)
            instance.open("private/ConsumptionCache");
        return instance;
    }

    public final void open(String path)
    {
        try {
            RandomAccessFile raf = new RandomAccessFile(path,"rw");
            FileChannel fc = raf.getChannel();
            buffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, 1024);
            LogHelper.debug(getClass(),"position:"+buffer.position()+" limit:"+buffer.limit()+" capacity:"+buffer.capacity());
            // Closing the channel does not unmap the buffer; the mapping stays usable until it is
            // garbage collected.
            fc.close();
        }
        catch (FileNotFoundException e) {
            LogHelper.exception(getClass(),"getChannel fail",e);
        } catch (IOException e) {
            LogHelper.exception(getClass(), "get map fail", e);
        }
    }

    public byte[] readBytes(int start, int end)
    {
        // Both bounds are int offsets, so readBytes(0, 0) returns the four bytes of the first int.
        int length = end + 4;
        byte[] buf = new byte[length];
        int size = end - start + 4;
        byte[] result = new byte[size];
        // read from the requested offset, not from wherever the previous read stopped
        buffer.position(start);
        buffer.get(buf,start,size);
        System.arraycopy(buf, start, result, 0, size);
        return result;
    }

    public Header readHeader()
    {
        byte[] result = readBytes(0, 0);
        if (this.header == null) {
            this.header = new Header();
        }
        // Byte 3 is type and byte 2 is index, read as signed bytes so 200 comes back as -56; only
        // bytes 0 and 1 feed code, so just its low 16 bits survive.
        this.header.type = result[3];
        this.header.index = result[2];
        this.header.code = ByteUtils.bytesToIntReversed(result[0],result[1]);
        return this.header;
    }

    public void writeHeader(int code,int index, int type){
        byte[] bCode = ByteUtils.intToBytes(code);
        // bytesToIntReversed makes its last argument the low byte and putInt writes big-endian, so
        // the file holds code's two low bytes, then index, then type: code 0x1234, index 5, type 7
        // become 12 34 05 07.
        writeInts(0, ByteUtils.bytesToIntReversed(bCode[2],bCode[3],(byte)index,(byte)type));
    }

    public MappedStore writeInts(int start,int... value){
        int i = 0;
        while(i<value.length){
            buffer.putInt(start+(i*4),value[i++]);
        }
        return this;
    }


}
