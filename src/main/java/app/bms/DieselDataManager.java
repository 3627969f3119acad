/*
 * Polls numbered sub-units at addresses 0x32 plus the unit index and turns each reply into
 * fixed-width byte slots keyed 4352 to 4370. The slots are pushed through syncChanged and saved to
 * a day table and a minute table. buildPacket makes the request frames, handleCommandResult passes
 * replies to dispatchResponse and parseDataFrame, and saveRecord reads the slots back into table
 * rows. buildConfigPackets registers two register blocks per device whose item widths line up with
 * the slot widths set in fillTypeZero and fillTypeOne. fieldNames maps slot keys to column names
 * and is shared by saveRecord and onMapUpdate.
 */
package app.bms;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.DataItem;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;

public class DieselDataManager extends DeviceStateBase {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object;
     * release sets it back to null.
     */
    public static volatile DieselDataManager instance;
    /**
     * Scratch map created on the first frame and cleared on every frame, so it only ever holds the
     * slots decoded from the latest reply.
     */
    public HashMap<Integer, byte[]> decodedValues;
    /**
     * Slot key to column name, filled once by the constructor; keys without an entry are skipped
     * by saveRecord and onMapUpdate.
     */
    public HashMap<Integer, String> fieldNames = new HashMap<>();

    public DieselDataManager(Context ctx) {
        super(ctx);
        initFieldNames();
    }

    /**
     * The context is used only when the first instance is built; later calls return that instance
     * and ignore the argument until release clears it.
     */
    public static DieselDataManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (DieselDataManager.class) {
                if (instance == null) {
                    instance = new DieselDataManager(ctx);
                }
            }
        }
        return instance;
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            default:
                break;
        }
    }

    @Override
    public void onDeviceChanged(int deviceType) {

    }

    @Override
    public void onConnectChanged(int deviceType, int deviceId, boolean isConnect) {
        // Only a disconnect does work here: collectValues runs for types 1, 0 and 2 in that order,
        // then key 4096 of that device is set to 0, where buildPacket sets it to 0xff.
        if (!isConnect) {
            collectValues(1, deviceId);
            collectValues(0, deviceId);
            collectValues(2, deviceId);
            putData(deviceId, 4096, new byte[]{(byte) 0});
        }
    }

    @Override
    public boolean isDeviceOnline(int deviceId) {
        return false;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    @Override
    public Integer getDeviceId(int type) {
        return null;
    }

    @Override
    public void fillTypeZero(int type, HashMap<Integer, byte[]> map) {
        // Key 4096 is a single byte here, which matches the one-item, width-1 block that
        // buildConfigPackets registers at 4096.
        map.put(4096, new byte[]{(byte) 0xff});
    }

    @Override
    public void fillTypeOne(int type, HashMap<Integer, byte[]> map) {
        // Slot widths in bytes for keys 4352 to 4374; the second block in buildConfigPackets lists
        // widths in this exact order (2, 4, 2, 2, 2, 4, ...), so a slot added or resized here must
        // change there too.
        map.put(4352, new byte[2]);
        map.put(4353, new byte[4]);
        map.put(4354, new byte[2]);
        map.put(4355, new byte[2]);
        map.put(4356, new byte[2]);
        map.put(4357, new byte[4]);
        map.put(4358, new byte[4]);
        map.put(4359, new byte[4]);
        map.put(4360, new byte[4]);
        map.put(4361, new byte[4]);
        map.put(4362, new byte[4]);
        map.put(4363, new byte[4]);
        map.put(4364, new byte[4]);
        map.put(4365, new byte[4]);
        map.put(4366, new byte[2]);
        map.put(4367, new byte[2]);
        map.put(4368, new byte[4]);
        map.put(4369, new byte[2]);
        map.put(4370, new byte[4]);
        map.put(4371, new byte[1]);
        map.put(4372, new byte[1]);
        map.put(4373, new byte[2]);
        map.put(4374, new byte[2]);
    }

    @Override
    public void fillTypeTwo(int type, HashMap<Integer, byte[]> map) {

    }

    @Override
    public void fillTypeThree(int type, HashMap<Integer, byte[]> map) {

    }

    @Override
    public Integer getPrimaryKey() {
        // Same key that onConnectChanged clears to 0 and buildPacket sets to 0xff.
        return 4096;
    }

    @Override
    public List<Byte> getByteListFor(int typeCode) {
        // Same address rule as the poll frame: 0x32 + type.
        List<Byte> list = new ArrayList<>();
        list.add((byte) (0x32 + typeCode));
        return list;
    }

    @Override
    public void onSwitchChanged(byte deviceId) {
        buildConfigPackets(deviceId);
    }

    public final void buildConfigPackets(byte deviceId) {
        // Shifting the device id by 8 gives each device its own step of 256 keys, and the two
        // blocks use init + 0 and init + 1; the constant is the same offset onMapUpdate adds to
        // field keys.
        int init = (deviceId << 8) - 2146828288;
        List<AttributeItem> items = new ArrayList<>();
        // One item of width 1, matching the one-byte slot at 4096 from fillTypeZero.
        items.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        RegisterBlock register = new RegisterBlock((short) -32758, deviceId, (short) 4096, (short) items.size(), items);
        PacketSender.getInstance().putRegisterBlock(init + 0, register);
        items = new ArrayList<>();
        // Twenty-three items, one per key from 4352 to 4374; the fourth argument follows the slot
        // widths in fillTypeOne one by one.
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_809A, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_00F5, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_0022, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8001, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8001, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8001, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8037, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8037, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8037, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8037, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8033, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_0030, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFF1, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_0050, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_0080, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_0050, 0, 0, 0));
        items.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_0080, 0, 0, 0));
        // The count passed is items.size(), so the header stays correct when items are added or
        // removed.
        register = new RegisterBlock((short) -32758, deviceId, (short) 4352, (short) items.size(), items);
        PacketSender.getInstance().putRegisterBlock(init + 1, register);
    }

    @Override
    public CanCommand buildPacket(int type, int code) {
        // Runs before the code check, so key 4096 is set to 0xff even when no frame is returned.
        putData(type, 4096, new byte[]{(byte) 0xff});
        if (code == 0x5d00) {
            // The unit count is refreshed from entry 51 of the 0x5d00 device when that device
            // exists; otherwise the previous dayCounter value stays in force.
            ControlDevice bmsState = (ControlDevice) MainService.getInstance().getDevices().get(0x5d00);
            if (bmsState != null) {
                dayCounter = ByteUtils.bytesToShort(bmsState.getData(0x5d00, 51));
            }
            // Only unit indexes below the count are polled; with dayCounter 2, types 0 and 1 build
            // frames and type 2 gives 2 + 1 > 2 and returns null.
            if ((byte) (type + 1) > dayCounter) {
                return null;
            }
            // Eight-byte request: the first byte uses the same 0x32 + type address as
            // getByteListFor, the second byte is 3, and encodeChecksum is applied to the array
            // before it is wrapped with a 100 timeout.
            byte[] cmd = {(byte) (0x32 + type), (byte) 0x03, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0x34, (byte) 0, (byte) 0};
            encodeChecksum(cmd);
            CanCommand packet = new CanCommand();
            packet.setData(cmd);
            packet.setTimeout(100);
            return packet;
        } else {
            return null;
        }
    }

    @Override
    public void handleCommandResult(int source, int type, int param, byte[] data) {
        // Replies with source 0 are dropped without updating the connect state.
        if (source != 0) {
            updateConnectState(source, type, true);
            dispatchResponse(type, data);
        }
    }

    public final void dispatchResponse(int type, byte[] data) {
        // Only replies whose second byte is 3, the same value sent in the request, and whose third
        // byte is 104 are parsed; all others are ignored.
        if (data[1] == (byte) 3 && data[2] == (byte) 104) {
            parseDataFrame(type, data);
        }
    }

    /**
     * Reads indexes 3 to 44 of data, so a reply shorter than 45 bytes throws
     * ArrayIndexOutOfBoundsException. It also needs dataByDevice to already hold a map for the
     * type, or it returns after clearing decodedValues.
     */
    public final void parseDataFrame(int type, byte[] data) {
        if (this.decodedValues == null) {
            this.decodedValues = new HashMap<>();
        }

        decodedValues.clear();
        HashMap<Integer, byte[]> sourceMap = this.dataByDevice.get(type);
        if (sourceMap == null) {
            return;
        }
        // Each shiftBytes call takes the given number of bytes starting at the given offset in the
        // reply, here 2 bytes at offset 3, for the named slot.
        shiftBytes(sourceMap, this.decodedValues, 4352, data, 3, 2);
        shiftBytes(sourceMap, this.decodedValues, 4353, data, 5, 2);
        shiftBytes(sourceMap, this.decodedValues, 4354, data, 7, 2);
        shiftBytes(sourceMap, this.decodedValues, 4355, data, 9, 2);

        // Negative readings are stored as zero
        if (ByteUtils.bytesToShort(new byte[]{data[11], data[12]}) >= 0) {
            shiftBytes(sourceMap, this.decodedValues, 4356, data, 11, 2);
        } else {
            // The zero fallback uses the slot widths from fillTypeOne, 2 bytes for 4356 and 4
            // bytes for 4357 to 4359, even though the positive branch copies only 2 bytes.
            swapValue(sourceMap, this.decodedValues, 4356, new byte[]{0, 0});
        }
        if (ByteUtils.bytesToShort(new byte[]{data[13], data[14]}) >= 0) {
            shiftBytes(sourceMap, this.decodedValues, 4357, data, 13, 2);
        } else {
            swapValue(sourceMap, this.decodedValues, 4357, new byte[]{0, 0, 0, 0});
        }
        if (ByteUtils.bytesToShort(new byte[]{data[15], data[16]}) >= 0) {
            shiftBytes(sourceMap, this.decodedValues, 4358, data, 15, 2);
        } else {
            swapValue(sourceMap, this.decodedValues, 4358, new byte[]{0, 0, 0, 0});
        }
        if (ByteUtils.bytesToShort(new byte[]{data[17], data[18]}) >= 0) {
            shiftBytes(sourceMap, this.decodedValues, 4359, data, 17, 2);
        } else {
            swapValue(sourceMap, this.decodedValues, 4359, new byte[]{0, 0, 0, 0});
        }

        // Raw value times 0.1 times 1000, truncated to int; a raw 25 gives 2.5 * 1000 = 2500.
        // Negative raw values are kept here, unlike the checks above.
        int powerA = (int) (ByteUtils.bytesToShort(new byte[]{data[19], data[20]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4360, ByteUtils.intToBytes(powerA));
        int powerB = (int) (ByteUtils.bytesToShort(new byte[]{data[21], data[22]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4361, ByteUtils.intToBytes(powerB));
        int powerC = (int) (ByteUtils.bytesToShort(new byte[]{data[23], data[24]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4362, ByteUtils.intToBytes(powerC));

        int totalPower = (int) (ByteUtils.bytesToShort(new byte[]{data[25], data[26]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4363, ByteUtils.intToBytes(totalPower));
        int totalInAcPower = (int) (ByteUtils.bytesToShort(new byte[]{data[27], data[28]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4364, ByteUtils.intToBytes(totalInAcPower));
        int totalAppaPower = (int) (ByteUtils.bytesToShort(new byte[]{data[29], data[30]}) * 0.1 * 1000.0);
        swapValue(sourceMap, this.decodedValues, 4365, ByteUtils.intToBytes(totalAppaPower));

        shiftBytes(sourceMap, this.decodedValues, 4366, data, 31, 2);
        shiftBytes(sourceMap, this.decodedValues, 4367, data, 33, 2);
        // Four-byte raw value times 0.1 times 3600, truncated; a raw 10 gives 1.0 * 3600 = 3600.
        int totalRunTime = (int) (ByteUtils.bytesToInt(new byte[]{data[35], data[36], data[37], data[38]}) * 0.1 * 3600.0);
        swapValue(sourceMap, this.decodedValues, 4368, ByteUtils.intToBytes(totalRunTime));
        shiftBytes(sourceMap, this.decodedValues, 4369, data, 39, 2);
        // The only 4-byte copy from the reply; it ends at index 44, the last one this method
        // reads.
        shiftBytes(sourceMap, this.decodedValues, 4370, data, 41, 4);

        // Slots 4371 to 4374 are never written by a reply, so only the keys decoded above reach
        // syncChanged.
        syncChanged(this.decodedValues, type);
        // Both tables get a row from every accepted frame; the last argument, 1800 or 15, is
        // passed on to updateDayTable or updateMinuteTable.
        saveRecord(true, "diesel_day", type, 1800);
        saveRecord(false, "diesel_minute", type, 15);
    }

    public final void saveRecord(boolean isDaily, String table, int type, int param) {
        HashMap<Integer, byte[]> sourceMap = this.dataByDevice.get(type);
        if (sourceMap == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        // Stops at 4370, so state and workMode (4371, 4372) have names but are never written to
        // the tables.
        for (int i = 4352; i <= 4370; i++) {
            if (fieldNames.get(i) != null) {
                int v = 0;
                // The slot width picks the decode: one byte is sign-extended, two and four bytes
                // go through ByteUtils, and any other width stores 0. A key in this range that is
                // missing from the device map throws NullPointerException here.
                switch (sourceMap.get(i).length) {
                    case 1:
                        v = sourceMap.get(i)[0];
                        break;
                    case 2:
                        v = ByteUtils.bytesToShort(sourceMap.get(i));
                        break;
                    case 4:
                        v = ByteUtils.bytesToInt(sourceMap.get(i));
                        break;
                }
                cv.put(fieldNames.get(i), v);
            }
        }
        if (isDaily) {
            updateDayTable(table, type, cv, param);
        } else {
            updateMinuteTable(table, type, cv, param);
        }
    }

    @Override
    public List<String> getNames() {
        // Column list in slot order, framed by id, sub and timestamp at the front and flag at the
        // end; getStringList builds the same list.
        ArrayList<String> names = new ArrayList<>();
        names.add("id");
        names.add("sub");
        names.add("timestamp");
        names.add("ratePower");
        names.add("oilPressure");
        names.add("waterTemp");
        names.add("rotarySpeed");
        names.add("freq");
        names.add("volAB");
        names.add("volBC");
        names.add("volCA");
        names.add("PowerA");
        names.add("PowerB");
        names.add("PowerC");
        names.add("totalPower");
        names.add("totalInAcPower");
        names.add("totalAppaPower");
        names.add("powerFactor");
        names.add("loadFactor");
        names.add("totalRunTime");
        names.add("batVol");
        names.add("fuelCost");
        names.add("state");
        names.add("workMode");
        names.add("flag");
        return names;
    }

    @Override
    public List<String> getStringList() {
        ArrayList<String> names = new ArrayList<>();
        names.add("id");
        names.add("sub");
        names.add("timestamp");
        names.add("ratePower");
        names.add("oilPressure");
        names.add("waterTemp");
        names.add("rotarySpeed");
        names.add("freq");
        names.add("volAB");
        names.add("volBC");
        names.add("volCA");
        names.add("PowerA");
        names.add("PowerB");
        names.add("PowerC");
        names.add("totalPower");
        names.add("totalInAcPower");
        names.add("totalAppaPower");
        names.add("powerFactor");
        names.add("loadFactor");
        names.add("totalRunTime");
        names.add("batVol");
        names.add("fuelCost");
        names.add("state");
        names.add("workMode");
        names.add("flag");
        return names;
    }

    @Override
    public List<DataItem> getIdList() {
        ArrayList<DataItem> items = new ArrayList<>();
        items.add(new DataItem(4352, 21));
        return items;
    }

    @Override
    public HashMap<String, String> getStringMap() {
        HashMap<String, String> ddl = new HashMap<>();
        // Both statements declare only id, sub, timestamp and flag; the reading columns named in
        // getNames are not part of this DDL.
        ddl.put("diesel_day", "CREATE TABLE IF NOT EXISTS diesel_day (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        ddl.put("diesel_minute", "CREATE TABLE IF NOT EXISTS diesel_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        return ddl;
    }

    @Override
    public HashMap<String, Integer> getIntMap() {
        HashMap<String, Integer> conditionMap = new HashMap<>();
        // Both limits grow with seqCounter; with seqCounter 2 they are 1460 for the day table and
        // 2102400 for the minute table.
        conditionMap.put("diesel_day", 730 * this.seqCounter);
        conditionMap.put("diesel_minute", 1051200 * this.seqCounter);
        return conditionMap;
    }

    @Override
    public String getTextValue() {
        // Minute table name, matching the non-daily saveRecord call; getStringValue returns the
        // day table name in the same way.
        return "diesel_minute";
    }

    @Override
    public String getStringValue() {
        return "diesel_day";
    }

    @Override
    public void onMapUpdate(HashMap<Integer, String> mapList) {
        // Covers 4352 to 4372, so unlike saveRecord this includes state and workMode; each key is
        // offset by the same constant used in buildConfigPackets.
        for (int i = 4352; i <= 4372; i++) {
            if (this.fieldNames.get(i) != null) {
                mapList.put(i + -2146828288, this.fieldNames.get(i));
            }
        }
    }

    /**
     * Keys 4373 and 4374 get no name, so they are left out of both saving and onMapUpdate.
     */
    public final void initFieldNames() {
        fieldNames.put(4352, "ratePower");
        fieldNames.put(4353, "oilPressure");
        fieldNames.put(4354, "waterTemp");
        fieldNames.put(4355, "rotarySpeed");
        fieldNames.put(4356, "freq");
        fieldNames.put(4357, "volAB");
        fieldNames.put(4358, "volBC");
        fieldNames.put(4359, "volCA");
        fieldNames.put(4360, "PowerA");
        fieldNames.put(4361, "PowerB");
        fieldNames.put(4362, "PowerC");
        fieldNames.put(4363, "totalPower");
        fieldNames.put(4364, "totalInAcPower");
        fieldNames.put(4365, "totalAppaPower");
        fieldNames.put(4366, "powerFactor");
        fieldNames.put(4367, "loadFactor");
        fieldNames.put(4368, "totalRunTime");
        fieldNames.put(4369, "batVol");
        fieldNames.put(4370, "fuelCost");
        fieldNames.put(4371, "state");
        fieldNames.put(4372, "workMode");
    }

    @Override
    public byte[] handleDataSetControl(int seq, int type, int id, byte[] value, byte[] data, HashMap<Integer, byte[]> results) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the instance makes the next getInstance call build a new object with fresh
        // field names.
        instance = null;
    }
}
