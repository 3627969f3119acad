/*
 * Tracks an energy meter polled over a Modbus-style link and turns its replies into power and
 * energy values kept in day and minute tables. buildPacket asks slave 1 for 59 registers from
 * 0x8CA0. Replies enter through handleCommandResult, and dispatchFrame sends each one to the
 * status, write-echo or PV power parser. The parsers stage changed values in statusData or pvData
 * and pass them to syncChanged under device key 0x800D00. While parsing a status frame, the code
 * compares the meter's registers with the ControlDevice at key 0x5D00 and writes registers 0x8E9C
 * and 0x8E9D back when they differ.
 */
package app.bms;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.ControlCommand;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;

/**
 * Keeps meter state between frames: totalPower, setting, status and cycleCount hold the latest
 * decoded readings, and the maps stage values before they are synced.
 */
public class EpmStatsDevice extends DeviceStateBase
{
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; release
     * sets it back to null.
     */
    public static volatile EpmStatsDevice instance;
    public int totalPower = 0;
    public short setting = 0;
    public boolean collecting = false;
    /**
     * Latest PV power per slave address (payload[0]); parsePvPower sums every entry, so a slave
     * that stops replying keeps adding its last value.
     */
    public HashMap<Byte, Integer> phasePowers = new HashMap<>();
    /**
     * Created lazily and cleared at the start of each status frame, so it holds only what that
     * frame changed when syncChanged receives it.
     */
    public HashMap<Integer, byte[]> statusData;
    public HashMap<Integer, byte[]> pvData;
    public short status;
    public short cycleCount = 0;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances; once an instance exists, the context passed in is ignored.
     */
    public static EpmStatsDevice getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (EpmStatsDevice.class)
            {
                if (instance == null)
                {
                    instance = new EpmStatsDevice(context);
                }
            }
        }
        return instance;
    }

    public EpmStatsDevice(Context context)
    {
        super(context);
        this.dayCounter = 1;
        // pendingCommands is the array that onConnectChanged passes to syncPendingCommands after
        // addPending.
        this.pendingCommands = new SparseArray();
    }


    @Override
    public Integer getDeviceId(int groupId)
    {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap()
    {
        return null;
    }

    @Override
    public CanCommand buildPacket(int key, int deviceSequence)
    {
        // Marks fid 0x1000 with 0xff for this key on every poll, the same value fillTypeZero
        // seeds; onConnectChanged writes 0x00 there on disconnect.
        putData(key, 0x1000, new byte[]{(byte) 0xff});
        // Read request to slave 1 with function 0x04 for 0x003b = 59 registers from 0x8CA0. The
        // reply carries 59 × 2 = 118 = 0x76 data bytes, the byte count dispatchFrame checks before
        // calling parseStatusFrame. The last two bytes stay zero for encodeChecksum.
        byte[] dataBytes = new byte[]{0x01, 0x04, (byte) 0x8C, (byte) 0xA0, 0x00, 0x3b, 0x00, 0x00};
        encodeChecksum(dataBytes);
        CanCommand command = new CanCommand();
        command.setData(dataBytes);
        command.setTimeout(300);
        return command;
    }

    @Override
    public Integer getPrimaryKey()
    {
        // Same fid that buildPacket, fillTypeZero and onConnectChanged write the marker byte to.
        return 0x1000;
    }

    @Override
    public List<String> getNames()
    {
        // Same columns and order as getStringList; the six value columns match the keys saveRecord
        // puts into ContentValues.
        List<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("sub");
        columns.add("timestamp");
        columns.add("invTotalPower");
        columns.add("todayKWH");
        columns.add("monthKWH");
        columns.add("yearKWH");
        columns.add("totalKWH");
        columns.add("yestodayKWH");
        columns.add("flag");
        return columns;
    }

    @Override
    public String getStringValue()
    {
        // Day table name; parseStatusFrame passes the same "epm_day" to saveRecord, and
        // getTextValue gives the minute table.
        return "epm_day";
    }

    @Override
    public void onMapUpdate(HashMap<Integer, String> registerMap)
    {
        // Each key is 0x800D0000 plus a fid, e.g. 0x800D0000 + 0x1100 = 0x800D1100, which ties
        // fids 0x1100–0x1105 to the column names saveRecord fills.
        registerMap.put(0x800D1100, "invTotalPower");
        registerMap.put(0x800D1101, "todayKWH");
        registerMap.put(0x800D1102, "monthKWH");
        registerMap.put(0x800D1103, "yearKWH");
        registerMap.put(0x800D1104, "totalKWH");
        registerMap.put(0x800D1105, "yestodayKWH");
    }

    @Override
    public void onConnectChanged(int deviceId, int groupId, boolean connected)
    {
        // Boxed as a Short, so the map lookup uses a Short -1 and not an Integer; sendControl
        // looks up the handler with the same key.
        Short configIndex = (short) -1;
        DeviceConfigHandler handler;
        if (connected)
        {
            handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get(configIndex);
            if (handler != null)
            {
                // On reconnect, command 20601 for target 0x4E01 is recorded, and the 20600 entry
                // queued by the disconnect branch is removed.
                handler.saveFaultRecord(handler.getTimeSeconds(), groupId, 1, 1, this.buildAndEncode(handler.getTimeSeconds(), (short) 20601, 0x4E01, (byte) 1));
                this.removePending((short) 20600, 0x4E01);
            }
        }
        else
        {
            // Disconnect zeroes the live reading and calls collectValues for 1, 0 and 2 in that
            // order. Fid 0x1000 is then set to 0x00, the opposite of the 0xff written while
            // polling.
            this.collecting = false;
            this.totalPower = 0;
            collectValues(1, groupId);
            collectValues(0, groupId);
            collectValues(2, groupId);
            this.putData(groupId, 0x1000, new byte[]{0x00});
            // The disconnect command is queued and saved only when both the ControlDevice at
            // 0x5D00 and the config handler exist; the reset above happens either way.
            ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(0x5D00);
            if (control != null)
            {
                handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get(configIndex);
                if (handler != null)
                {
                    int timestamp = handler.getTimeSeconds();
                    // The command is queued before syncPendingCommands so that this call already
                    // carries it.
                    this.addPending(timestamp, (short) 20600, 0x4E01, (byte) 0);
                    // -32755 as a short is 0x800D, the same id the RegisterBlocks in sendDayConfig
                    // and sendMinuteConfig use.
                    control.syncPendingCommands(-32755, pendingCommands);
                    handler.saveFaultRecord(timestamp, groupId, 1, 1, this.buildAndEncode(handler.getTimeSeconds(), (short) 20600, 0x4E01, (byte) 0));
                }
            }
        }
    }

    @Override
    public List<String> getStringList()
    {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("sub");
        fields.add("timestamp");
        fields.add("invTotalPower");
        fields.add("todayKWH");
        fields.add("monthKWH");
        fields.add("yearKWH");
        fields.add("totalKWH");
        fields.add("yestodayKWH");
        fields.add("flag");
        return fields;
    }

    @Override
    public String getTextValue()
    {
        return "epm_minute";
    }

    @Override
    public void onCodeReceived(short instruction)
    {
        // Codes go to the ControlDevice at 0x5D00 and are dropped if it is not registered.
        ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(0x5D00);
        if (control != null)
        {
            control.onCodeReceived(instruction);
        }
    }

    @Override
    public List<Byte> getByteListFor(int deviceId)
    {
        List<Byte> list = new ArrayList<>();
        // Only slave address 1 is reported, whatever deviceId is passed.
        list.add((byte) 1);
        return list;
    }

    @Override
    public HashMap<String, String> getStringMap()
    {
        HashMap<String, String> tables = new HashMap<>();
        // Both statements create only id, sub, timestamp and flag, with flag defaulting to 1.
        tables.put("epm_day", "CREATE TABLE IF NOT EXISTS epm_day (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        tables.put("epm_minute", "CREATE TABLE IF NOT EXISTS epm_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        return tables;
    }


    @Override
    public HashMap<String, Integer> getIntMap()
    {
        HashMap<String, Integer> maxRows = new HashMap<>();
        // Row caps scale with seqCounter. With seqCounter 1, epm_day allows 365 × 2 = 730 rows and
        // epm_minute 60 × 24 × 365 × 2 = 1,051,200 rows. The minute product fits in an int only
        // while seqCounter is at most 2042.
        maxRows.put("epm_day", this.seqCounter * 365 * 2);
        maxRows.put("epm_minute", this.seqCounter * 60 * 24 * 365 * 2);
        return maxRows;
    }

    @Override
    public void release()
    {
        super.release();
        // Cleared after super.release so the next getInstance builds a new device.
        this.instance = null;
    }

    public final void sendDayConfig(byte slaveId)
    {
        List<AttributeItem> items = new ArrayList<>();
        items.add(new AttributeItem(true, 4, 2, 2, CommandCodes.CODE_809B.shortValue(), 1000, 260, 1));
        items.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        // Block id (short)-32755 is 0x800D; it starts at address 0 and holds the two items above.
        RegisterBlock block = new RegisterBlock((short) -32755, slaveId, (short) 0, (short) items.size(), items);
        // -2146631680 as an int is 0x800D0000, so the key is 0x800D0000 + (slaveId << 8); slave 1
        // gives 0x800D0100. sendMinuteConfig uses the next two keys.
        int key = 0 + ((slaveId << 8) - 2146631680);
        PacketSender.getInstance().putRegisterBlock(key, block);
    }

    public final void sendMinuteConfig(byte slaveId)
    {
        List<AttributeItem> headerItems = new ArrayList<>();
        headerItems.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        // The header block starts at 0x1000, the marker fid, and is stored under key + 1.
        RegisterBlock headerBlock = new RegisterBlock((short) -32755, slaveId, (short) 0x1000, (short) headerItems.size(), headerItems);
        int key = (slaveId << 8) - 2146631680;
        PacketSender.getInstance().putRegisterBlock(key + 1, headerBlock);
        List<AttributeItem> dataItems = new ArrayList<>();
        // The fourth argument is 4 on six items and 1 on the last, matching the four-byte fids
        // 0x1100–0x1105 and one-byte fid 0x1106 that fillTypeOne seeds; this block starts at
        // 0x1100 and is stored under key + 2.
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        dataItems.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_VALUE.shortValue(), 0, 0, 0));
        RegisterBlock dataBlock = new RegisterBlock((short) -32755, slaveId, (short) 0x1100, (short) dataItems.size(), dataItems);
        PacketSender.getInstance().putRegisterBlock(key + 2, dataBlock);
    }

    @Override
    public void fillTypeZero(int groupId, HashMap<Integer, byte[]> cache)
    {
        // Same 0xff marker that buildPacket writes to fid 0x1000.
        cache.put(0x1000, new byte[]{(byte) 0xff});
    }

    @Override
    public boolean isDeviceOnline(int groupIdChecked)
    {
        return false;
    }

    @Override
    public void handleOtherMessage(Message msg)
    {
        switch (msg.what)
        {
        }
    }

    @Override
    public void onSwitchChanged(byte slaveId)
    {
        // Day config goes to key + 0, and the minute header and data to keys + 1 and + 2, all for
        // this slave.
        this.sendDayConfig(slaveId);
        this.sendMinuteConfig(slaveId);
    }

    public final void parseStatusFrame(byte[] payload)
    {
        if (statusData == null)
        {
            statusData = new HashMap<>();
        }
        statusData.clear();
        // Without a cached map for 0x800D00, the frame is dropped after statusData has been
        // cleared.
        HashMap<Integer, byte[]> dayValues = dataByDevice.get(0x800D00);
        if (dayValues == null)
        {
            return;
        }
        // Data starts at index 3, after slave, function and byte count, with two bytes per
        // register, so index i holds register 0x8CA0 + (i − 3) / 2.
        ByteUtils.bytesToShort(new byte[]{payload[3], payload[4]});
        ByteUtils.bytesToShort(new byte[]{payload[5], payload[6]});
        ByteUtils.bytesToShort(new byte[]{payload[7], payload[8]});
        ByteUtils.bytesToShort(new byte[]{payload[9], payload[10]});
        ByteUtils.bytesToShort(new byte[]{payload[11], payload[12]});
        ByteUtils.bytesToShort(new byte[]{payload[13], payload[14]});
        ByteUtils.bytesToShort(new byte[]{payload[15], payload[16]});
        ByteUtils.bytesToShort(new byte[]{payload[17], payload[18]});
        ByteUtils.bytesToShort(new byte[]{payload[19], payload[20]});
        // 32-bit values arrive with the low word first
        int totalLoad = ByteUtils.bytesToInt(new byte[]{payload[23], payload[24], payload[21], payload[22]});
        LogHelper.debug(this.getClass(), "EPM总功率:" + totalLoad);
        // Bytes 25–28 become both totalPower and the 0x1100 value; the array order {27, 28, 25,
        // 26} puts the high word, which is sent second, in front.
        totalPower = ByteUtils.bytesToInt(new byte[]{payload[27], payload[28], payload[25], payload[26]});
        swapValue(dayValues, statusData, 0x1100, new byte[]{payload[27], payload[28], payload[25], payload[26]});
        LogHelper.debug(this.getClass(), "逆变器总功率:" + totalPower);
        ByteUtils.bytesToShort(new byte[]{payload[29], payload[30]});
        ByteUtils.bytesToShort(new byte[]{payload[31], payload[32]});
        ByteUtils.bytesToShort(new byte[]{payload[33], payload[34]});
        ByteUtils.bytesToShort(new byte[]{payload[35], payload[36]});
        // Index 37 is register 0x8CA0 + 17 = 0x8CB1, and the setting at index 39 is 0x8CB2.
        status = ByteUtils.bytesToShort(new byte[]{payload[37], payload[38]});
        ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(0x5D00);

        // requestStatus is sent only when the control device exists, the first byte of its item
        // 295 is 0, it is not locked and status is not 1; every frame that meets this sends the
        // write again.
        if (control != null && control.getData(0x5D00, 295)[0] == 0 && !control.isControlLocked() && status != 0x01)
        {
            requestStatus();
        }
        // Status bytes go to fid 0 and setting bytes to fid 1, the two-byte fids that fillTypeTwo
        // seeds and that timeTable maps to 0x8E9C and 0x8E9D.
        shiftBytes(dayValues, statusData, 0, payload, 37, 2);
        short currentSetting = ByteUtils.bytesToShort(new byte[]{payload[39], payload[40]});
        if (control != null)
        {
            // The control device's item 52 takes precedence: a mismatch writes it to the meter
            // through sendSetting, and this repeats each frame until the two agree.
            short expectedSetting = ByteUtils.bytesToShort(control.getData(0x5D00, 52));
            if (currentSetting != expectedSetting)
            {
                sendSetting(expectedSetting);
            }
        }
        shiftBytes(dayValues, statusData, 1, payload, 39, 2);
        ByteUtils.bytesToShort(new byte[]{payload[41], payload[42]});
        ByteUtils.bytesToShort(new byte[]{payload[43], payload[44]});
        ByteUtils.bytesToShort(new byte[]{payload[45], payload[46]});
        ByteUtils.bytesToShort(new byte[]{payload[47], payload[48]});
        ByteUtils.bytesToShort(new byte[]{payload[49], payload[50]});
        ByteUtils.bytesToShort(new byte[]{payload[51], payload[52]});
        ByteUtils.bytesToShort(new byte[]{payload[53], payload[54]});
        ByteUtils.bytesToShort(new byte[]{payload[55], payload[56]});
        ByteUtils.bytesToShort(new byte[]{payload[57], payload[58]});
        int loadPower = ByteUtils.bytesToInt(new byte[]{payload[61], payload[62], payload[59], payload[60]});
        LogHelper.debug(this.getClass(), "负载总功率:" + loadPower);
        int offset = 63;
        String serial = "";
        String identifier;
        // Eight passes of two characters each read bytes 63 to 78 as 16 chars, leaving offset at
        // 79.
        for (int index = 0; index < 8; index++)
        {
            identifier = serial + (char) payload[offset++];
            serial = identifier + (char) payload[offset++];
        }
        // Indexes 103–118 hold four ints with the low word first, and bytes 119–120, the last of
        // the 118 data bytes, hold cycleCount.
        ByteUtils.bytesToInt(new byte[]{payload[105], payload[106], payload[103], payload[104]});
        ByteUtils.bytesToInt(new byte[]{payload[109], payload[110], payload[107], payload[108]});
        ByteUtils.bytesToInt(new byte[]{payload[113], payload[114], payload[111], payload[112]});
        ByteUtils.bytesToInt(new byte[]{payload[117], payload[118], payload[115], payload[116]});
        cycleCount = ByteUtils.bytesToShort(new byte[]{payload[119], payload[120]});
        syncChanged(statusData, 0x800D00);
        // The same frame is offered to both tables, with interval 0x708 = 1800 for the day table
        // and 15 for the minute table.
        saveRecord(true, "epm_day", 0x800D00, 0x708);
        saveRecord(false, "epm_minute", 0x800D00, 15);
    }

    public final void parsePvPower(byte[] payload)
    {
        if (pvData == null)
        {
            pvData = new HashMap<>();
        }
        pvData.clear();
        HashMap<Integer, byte[]> snapshot = (HashMap) this.dataByDevice.get(0x800D00);
        if (snapshot == null)
        {
            return;
        }
        // Bytes 11–14 are taken in order, without the word swap the status frame uses, then
        // divided by 100 with truncation.
        int powerValue = ByteUtils.bytesToInt(new byte[]{payload[11], payload[12], payload[13], payload[14]}) / 100;
        // Keyed by slave address. For example, slave 2 at 2500 and slave 3 at 1200 give a total of
        // 3700; a later 2600 from slave 2 replaces its entry, and the total becomes 3800.
        phasePowers.put(payload[0], powerValue);
        int total = 0;
        for (Byte key : phasePowers.keySet())
        {
            total += phasePowers.get(key);
        }
        byte[] totalBytes = ByteUtils.intToBytes(total);
        totalPower = total;
        swapValue(snapshot, pvData, 0x1100, new byte[]{totalBytes[0], totalBytes[1], totalBytes[2], totalBytes[3]});
        LogHelper.info(this.getClass(), "analysePvPower-逆变器总功率:" + this.totalPower);
        syncChanged(pvData, 0x800D00);
    }

    public final void parseControlFrame(byte[] payload)
    {
        // Bytes 2–3 of a function 0x06 echo are the register address, padded with zero high bytes
        // so it compares in the range 0..0xFFFF.
        int address = ByteUtils.bytesToInt(new byte[]{0x00, 0x00, payload[2], payload[3]});
        if (address == 0x8EA0)
        {
            setting = ByteUtils.bytesToShort(new byte[]{payload[4], payload[5]});
        }
        else if (address == 0x8E9C)
        {
            // An echo of 0x8E9C, the register that requestStatus and fid 0 write, triggers
            // sendControl.
            sendControl((short) 0x5446);
        }
    }

    public final void sendControl(short value)
    {
        // 19969 is 0x4E01, the same target onConnectChanged uses; nothing is recorded if no
        // handler is stored under key -1.
        DeviceConfigHandler handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((Short) (short) -1);
        if (handler != null)
        {
            int timestamp = handler.getTimeSeconds();
            handler.saveFaultRecord(timestamp, 0x5D00, 1, 1, this.buildAndEncode(timestamp, value, 19969, (byte) 3));
        }
    }

    public final void sendSetting(short value)
    {
        byte[] payload = ByteUtils.shortToBytes(value);
        // The value occupies bytes 4 and 5 in the order ByteUtils.shortToBytes gives. The frame is
        // complete before encodeChecksum receives it.
        byte[] setting = new byte[]{0x01, 0x06, (byte) 0x8E, (byte) 0x9D, payload[0], payload[1], 0x00, 0x00};
        encodeChecksum(setting);
        // Goes to the meter through device key 0x800D00 with a timeout of 300, as requestStatus
        // does.
        this.sendRaw(0x800D00, 2, setting, 300);
    }

    @Override
    public void fillTypeTwo(int groupId, HashMap<Integer, byte[]> cache)
    {
        // Two-byte buffers for fids 0 and 1, the sizes parseStatusFrame shifts into them.
        cache.put(0, new byte[2]);
        cache.put(1, new byte[2]);
    }

    @Override
    public void fillTypeThree(int deviceId, HashMap<Integer, byte[]> cache)
    {
    }

    @Override
    public void onDeviceChanged(int groupId)
    {
        HashMap<Integer, Integer> commandMap = new HashMap<>();
        // Fid 0 maps to register 0x8E9C and fid 1 to 0x8E9D; handleDataSetControl reads this
        // table.
        commandMap.put(0, 0x8E9C);
        commandMap.put(1, 0x8E9D);
        this.timeTable.put(groupId, commandMap);
    }

    @Override
    public void fillTypeOne(int groupId, HashMap<Integer, byte[]> cache)
    {
        for (int fid = 0x1100; fid <= 0x1105; fid++)
        {
            cache.put(fid, new byte[4]);
        }
        cache.put(0x1106, new byte[1]);
    }

    @Override
    public byte[] handleDataSetControl(int groupId, int deviceId, int fid, byte[] previousState, byte[] inputValue, HashMap<Integer, byte[]> cache)
    {
        // Only fids 0..255 are handled; any other fid returns null and sends no reply.
        if (fid >= 0 && fid < 256)
        {
            // A fid with no register in timeTable for this device is answered with RESULT_UNSUPPORTED.
            if (this.timeTable.get(deviceId) == null || this.timeTable.get(deviceId).get(fid) == null)
            {
                sendResponse(groupId, inputValue, (short) 49, CommandCodes.RESULT_UNSUPPORTED);
                return null;
            }
            int register = this.timeTable.get(deviceId).get(fid);
            byte[] overrideBytes = ByteUtils.intToBytes(register);
            // Write-single-register frame: bytes 2–3 of the converted register as the address, the
            // first two bytes of previousState as the value, and two zero bytes for
            // encodeChecksum.
            byte[] commandBytes = new byte[]{0x01, 0x06, overrideBytes[2], overrideBytes[3], previousState[0], previousState[1], 0x00, 0x00};
            encodeChecksum(commandBytes);
            this.sendRaw(deviceId, 2, commandBytes, 100);
            // After the frame is sent, a ControlCommand with address, seq, client and command 48
            // is passed to scheduleTimeout; the unsupported reply above uses 49.
            ControlCommand command = new ControlCommand();
            command.setAddress(register);
            command.setSeq(inputValue);
            command.setCommand((short) 48);
            command.setClientId(groupId);
            this.scheduleTimeout(command);
        }
        return null;
    }

    @Override
    public void handleCommandResult(int groupId, int commandId, int deviceId, byte[] payload)
    {
        // Every reply marks 0x800D00 as connected before it is parsed.
        this.updateConnectState(groupId, 0x800D00, true);
        if (groupId != 0)
        {
            this.dispatchFrame(groupId, payload);
        }
        else
        {
            handleAck(payload);
        }
    }

    public final void handleAck(byte[] payload)
    {
    }

    public final void dispatchFrame(int groupId, byte[] payload)
    {
        // Order matters here. A slave-1 read reply with 0x76 bytes is a status frame; any other
        // slave-1 function 0x06 frame is a write echo; a function 0x04 reply from any slave with
        // 0x62, 0x0A or 0x0C bytes is PV data, so a slave-1 0x62 read reaches the third branch.
        if (payload[0] == 1 && payload[1] == 4 && payload[2] == 0x76)
        {
            parseStatusFrame(payload);
        }
        else if (payload[0] == 1 && payload[1] == 6)
        {
            parseControlFrame(payload);
        }
        else if (payload[1] == 4 && (payload[2] == 0x62 || payload[2] == 0x0A || payload[2] == 0x0C))
        {
            // Slave n maps to device key 0x5F00 + n − 1, e.g. slave 2 gives 0x5F01.
            int key = payload[0] + 0x5F00 - 1;
            DeviceStateBase device = (DeviceStateBase) MainService.getInstance().getDevices().get(key);
            if (device != null)
            {
                device.handleCommandResult(groupId, key, 0, payload);
                BurnPort burnPort = (BurnPort) MainService.getInstance().getPortMap().get(groupId);
                if (burnPort != null)
                {
                    burnPort.onSendProgress(key);
                }
            }
            // Runs whether or not a device was found for the slave.
            parsePvPower(payload);
        }
    }

    public final void saveRecord(boolean daily, String table, int groupId, int interval)
    {
        // Reads fids 0x1100–0x1105 as ints; fillTypeOne seeds each of them with four bytes.
        HashMap<Integer, byte[]> snapshot = (HashMap) this.dataByDevice.get(groupId);
        if (snapshot == null)
        {
            return;
        }
        ContentValues values = new ContentValues();
        int invTotalPower = ByteUtils.bytesToInt(snapshot.get(0x1100));
        int todayKwh = ByteUtils.bytesToInt(snapshot.get(0x1101));
        int monthKwh = ByteUtils.bytesToInt(snapshot.get(0x1102));
        int yearKwh = ByteUtils.bytesToInt(snapshot.get(0x1103));
        int totalKwh = ByteUtils.bytesToInt(snapshot.get(0x1104));
        int yesterdayKwh = ByteUtils.bytesToInt(snapshot.get(0x1105));
        values.put("invTotalPower", Integer.valueOf(invTotalPower));
        values.put("todayKWH", Integer.valueOf(todayKwh));
        values.put("monthKWH", Integer.valueOf(monthKwh));
        values.put("yearKWH", Integer.valueOf(yearKwh));
        values.put("totalKWH", Integer.valueOf(totalKwh));
        values.put("yestodayKWH", Integer.valueOf(yesterdayKwh));
        // The daily flag picks updateDayTable or updateMinuteTable, and both receive the caller's
        // interval.
        if (daily)
        {
            updateDayTable(table, groupId, values, interval);
        }
        else
        {
            updateMinuteTable(table, groupId, values, interval);
        }
    }

    public void requestStatus()
    {
        // Writes 1 to register 0x8E9C on slave 1; parseControlFrame handles the echo by calling
        // sendControl.
        byte[] dataBytes = new byte[]{0x01, 0x06, (byte) 0x8E, (byte) 0x9C, 0x00, 0x01, 0x00, 0x00};
        encodeChecksum(dataBytes);
        this.sendRaw(0x800D00, 2, dataBytes, 300);
    }

}
