/*
 * Keeps a singleton recorder that turns a multi-record battery payload into per-device field
 * values, fault events and periodic database rows. parseCells walks 40-byte records and writes
 * sixteen 2-byte fields per device id, counting up from 27904, through the inherited shiftBytes
 * and swapValue. It then hands three bit-words to sendStatusChanges, sendLimitChanges and
 * sendPowerChanges. Those compare each bit with the last word kept for ids 27904 and 27905 and
 * save raise or clear records through the host config handler. After each record, saveRecord reads
 * the stored fields back into the day and minute tables. onSwitchChanged registers the register
 * layouts these fields rely on, and fillTypeOne, initFieldNames, getIdList and onMapUpdate all
 * work on the same 4352–4367 range.
 */
package app.bms;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import app.device.control.DeviceStateBase;
import app.protocol.AttributeItem;
import app.protocol.DataItem;
import app.protocol.PacketSender;
import app.protocol.CanCommand;
import app.protocol.RegisterBlock;
import app.power.ByteUtils;
import app.power.CommandCodes;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on state inherited from DeviceStateBase (dataByDevice, pendingCommands, dayCounter,
 * seqCounter) and on its write and record helpers. Several overrides simply return null or false.
 */
public class BmsHighRecorder extends DeviceStateBase {
    /**
     * volatile is what lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    public static volatile BmsHighRecorder instance;
    /**
     * Scratch map reused for every record in parseCells; it is created lazily on the first record.
     */
    public HashMap<Integer, byte[]> rawData;
    /**
     * Seven raise/clear code pairs for the power word. Bit i raises with powerRegs[2i] and clears
     * with powerRegs[2i+1], so bit 0 uses 13112 to raise and 13113 to clear.
     */
    public short[] powerRegs = {13112,13113,13110,13111,13108,13109,13106,13107,13104,13105,13102,13103,13100,13101};
    /**
     * Last power word seen for id 27904 (lastWord1 for 27905). Starting at 0 means any bit set in
     * the first word received is recorded as raised.
     */
    public short lastWord0 = 0;
    public short lastWord1 = 0;
    /**
     * Twelve raise/clear pairs indexed the same way as powerRegs. For example, bit 3 raises with
     * 13138 and clears with 13139. Every entry lies inside regionOf's range, so these codes always
     * get region 0.
     */
    public short[] limitRegs = {
            13144, 13145, 13142, 13143, 13140, 13141, 13138, 13139, 13136, 13137,
            13134, 13135, 13132, 13133, 13130, 13131, 13128, 13129, 13126, 13127,
            13124, 13125, 13122, 13123
    };
    /**
     * Last limit word for ids 27904 and 27905, swapped in by sendLimitChanges before the bits are
     * compared.
     */
    public short lastMask0 = 0;
    public short lastMask1 = 0;
    /**
     * Fifteen raise/clear pairs for the status word. Bit 8 maps to 13048 and 13049, which fall in
     * region 0, while the entries above 13145 give region 1.
     */
    public short[] statusRegs = {
            13170, 13171, 13168, 13169, 13166, 13167, 13164, 13165,
            13162, 13163, 13160, 13161, 13158, 13159, 13156, 13157,
            13048, 13049, 13046, 13047, 13154, 13155, 13152, 13153,
            13150, 13151, 13148, 13149, 13146, 13147
    };
    /**
     * Last status word for ids 27904 and 27905, used by sendStatusChanges.
     */
    public short lastStatus0 = 0;
    public short lastStatus1 = 0;
    /**
     * Maps field ids 4352–4367 to column names. onMapUpdate and saveRecord both skip any id that
     * has no entry here.
     */
    public HashMap<Integer, String> fieldNames;

    public BmsHighRecorder(Context context) {
        super(context);
        this.fieldNames = new HashMap<>();
        // pendingCommands is created here and handed to syncPendingCommands at the end of every
        // parseCells call.
        this.pendingCommands = new SparseArray();
        // Must run in the constructor, because onMapUpdate and saveRecord read fieldNames and
        // would find nothing otherwise.
        initFieldNames();
    }

    /**
     * Only the first call's context is used, and later arguments are ignored until release clears
     * the instance.
     */
    public static BmsHighRecorder getInstance(Context context) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building an instance.
        if (instance == null) {
            synchronized (BmsHighRecorder.class) {
                if (instance == null) {
                    instance = new BmsHighRecorder(context);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isDeviceOnline(int devType) {
        return false;
    }

    @Override
    public Integer getDeviceId(int devType) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    /**
     * Stores the single byte 0xFF under 4096 for devId on every call. For devType 23808 it also
     * refreshes dayCounter from field 293 of that device, the same field parseCells reads as
     * 0x125. If that device is absent, dayCounter keeps its old value. Always returns null.
     */
    @Override
    public CanCommand buildPacket(int devId, int devType) {
        putData(devId, 4096, new byte[]{-1});
        if (devType == 23808) {
            DeviceStateBase device = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (device != null) {
                this.dayCounter = ByteUtils.bytesToShort(device.getData(23808, 293));
            }
        }
        return null;
    }

    @Override
    public String getStringValue() {
        return "bmshigh_day";
    }

    @Override
    public String getTextValue() {
        return "bmshigh_minute";
    }

    @Override
    public Integer getPrimaryKey() {
        return null;
    }

    /**
     * Column order: id, sub and timestamp come first, then the sixteen names from initFieldNames
     * in field-id order, then flag.
     */
    @Override
    public List<String> getStringList() {
        List<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("sub");
        columns.add("timestamp");
        columns.add("vol");
        columns.add("cur");
        columns.add("soc");
        columns.add("soh");
        columns.add("minCellVol");
        columns.add("maxCellVol");
        columns.add("minCellTemp");
        columns.add("maxCellTemp");
        columns.add("maxChgLimitPower");
        columns.add("maxDischgLimitPower");
        columns.add("bmsTemp");
        columns.add("bmsState");
        columns.add("maxChgLimitCur");
        columns.add("maxDischgLimitCur");
        columns.add("bmsPower");
        columns.add("rateKWH");
        columns.add("flag");
        return columns;
    }

    /**
     * Builds a separate list with the same twenty names in the same order as getStringList, so a
     * column added to one list does not appear in the other.
     */
    @Override
    public List<String> getNames() {
        List<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("sub");
        columns.add("timestamp");
        columns.add("vol");
        columns.add("cur");
        columns.add("soc");
        columns.add("soh");
        columns.add("minCellVol");
        columns.add("maxCellVol");
        columns.add("minCellTemp");
        columns.add("maxCellTemp");
        columns.add("maxChgLimitPower");
        columns.add("maxDischgLimitPower");
        columns.add("bmsTemp");
        columns.add("bmsState");
        columns.add("maxChgLimitCur");
        columns.add("maxDischgLimitCur");
        columns.add("bmsPower");
        columns.add("rateKWH");
        columns.add("flag");
        return columns;
    }

    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement per table, keyed by the names returned from
     * getStringValue and getTextValue. IF NOT EXISTS lets the statements run again against an
     * existing database without error. Each table declares id, sub, timestamp and flag.
     */
    @Override
    public HashMap<String, String> getStringMap() {
        HashMap<String, String> map = new HashMap<>();
        StringBuilder dayTableBuilder = new StringBuilder();
        dayTableBuilder.append("CREATE TABLE IF NOT EXISTS ");
        dayTableBuilder.append("bmshigh_day");
        dayTableBuilder.append(" (");
        dayTableBuilder.append("id integer primary key,");
        dayTableBuilder.append("sub integer  default 0,");
        dayTableBuilder.append("timestamp integer default 0,");
        dayTableBuilder.append("flag integer  default 1");
        dayTableBuilder.append(");");
        map.put("bmshigh_day", dayTableBuilder.toString());

        StringBuilder minuteTableBuilder = new StringBuilder();
        minuteTableBuilder.append("CREATE TABLE IF NOT EXISTS ");
        minuteTableBuilder.append("bmshigh_minute");
        minuteTableBuilder.append(" (");
        minuteTableBuilder.append("id integer primary key,");
        minuteTableBuilder.append("sub integer  default 0,");
        minuteTableBuilder.append("timestamp integer default 0,");
        minuteTableBuilder.append("flag integer  default 1");
        minuteTableBuilder.append(");");
        map.put("bmshigh_minute", minuteTableBuilder.toString());
        return map;
    }

    /**
     * Both values scale linearly with seqCounter. With seqCounter 2 the day entry is 1460 and the
     * minute entry is 2102400.
     */
    @Override
    public HashMap<String, Integer> getIntMap() {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("bmshigh_day", 730 * this.seqCounter);
        map.put("bmshigh_minute", 1051200 * this.seqCounter);
        return map;
    }

    /**
     * One item starting at 4352 with count 16, which covers exactly the ids 4352–4367 that
     * parseCells writes.
     */
    @Override
    public List<DataItem> getIdList() {
        List<DataItem> items = new ArrayList<>();
        items.add(new DataItem(4352, 16));
        return items;
    }

    @Override
    public List<Byte> getByteListFor(int logicId) {
        return null;
    }

    public final void handleCtrl(byte[] payload) {
    }

    public final void handleOther(byte[] payload) {
    }

    @Override
    public void handleOtherMessage(Message msg) {
        int wh = msg.what;
    }

    /**
     * Sets the same dayCounter that buildPacket refreshes from device 23808.
     */
    public void setRecordIndex(int value) {
        this.dayCounter = value;
    }

    @Override
    public void fillTypeZero(int id, HashMap<Integer, byte[]> dataMap) {
    }

    /**
     * Pre-sizes zeroed buffers: 2 bytes for 4352–4367 and 4 bytes for 4368 and 4369. saveRecord
     * chooses how to decode each field by buffer length, so these sizes decide that fields
     * 4352–4367 are read as shorts.
     */
    @Override
    public void fillTypeOne(int id, HashMap<Integer, byte[]> dataMap) {
        for (int startFn = 4352; startFn <= 4367; startFn++) {
            dataMap.put(startFn, new byte[2]);
        }
        dataMap.put(4368, new byte[4]);
        dataMap.put(4369, new byte[4]);
    }

    @Override
    public void fillTypeTwo(int id, HashMap<Integer, byte[]> dataMap) {
    }

    /**
     * A single byte at 256, the start address of the block that sendDayConfig registers.
     */
    @Override
    public void fillTypeThree(int id, HashMap<Integer, byte[]> dataMap) {
        dataMap.put(256, new byte[1]);
    }

    @Override
    public void onConnectChanged(int protocol, int switchCh, boolean state) {
    }

    /**
     * Re-registers both layouts on every switch change. The keys differ only in the final +1 for
     * day and +0 for minute, so the two registrations for the same switch do not overwrite each
     * other.
     */
    @Override
    public void onSwitchChanged(byte switchCh) {
        sendDayConfig(switchCh);
        sendMinuteConfig(switchCh);
    }

    @Override
    public void onDeviceChanged(int devType) {
    }

    /**
     * Adds entries to the caller's map under 7143424 plus the field id, so 4352 ("vol") goes in at
     * 7147776. Ids without a name are left out.
     */
    @Override
    public void onMapUpdate(HashMap<Integer, String> fieldMap) {
        for (int fidx = 4352; fidx <= 4367; fidx++) {
            if (this.fieldNames.get(fidx) != null) {
                fieldMap.put(7143424 + fidx, this.fieldNames.get(fidx));
            }
        }
    }

    @Override
    public byte[] handleDataSetControl(int ch, int protocol, int func, byte[] attr, byte[] paras, HashMap<Integer, byte[]> results) {
        return null;
    }

    /**
     * Channel 0 goes to handleCtrl; every other channel goes to handleOther.
     */
    @Override
    public void handleCommandResult(int ch, int protocol, int func, byte[] payload) {
        if (ch == 0) {
            handleCtrl(payload);
        } else {
            handleOther(payload);
        }
    }

    /**
     * Clearing the singleton lets the next getInstance call build a fresh recorder with its own
     * context.
     */
    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Registers one attribute at start address 256. The key is (switchCh << 8) + 7143424 + 1, so
     * switch 2 gives 7143937. switchCh is a byte and is sign-extended before the shift, so -1
     * gives a 256-lower key.
     */
    public final void sendDayConfig(byte switchCh) {
        List<AttributeItem> items = new ArrayList<>();
        AttributeItem item = new AttributeItem(true, 4, 2, 1,
                CommandCodes.CODE_FFFF_COPY.shortValue(), 15, 11, 1);
        items.add(item);
        RegisterBlock block = new RegisterBlock(
                (short) 109,
                switchCh,
                (short) 256,
                (short) items.size(),
                items
        );
        PacketSender.getInstance().putRegisterBlock(((switchCh << 8) + 7143424 + 1), block);
    }

    /**
     * Registers eighteen attributes. The fourth constructor argument is 2 for the first sixteen
     * and 4 for the last two, which matches the 2-byte and 4-byte buffers set up in fillTypeOne.
     */
    public final void sendMinuteConfig(byte switchCh) {
        List<AttributeItem> items = new ArrayList<>();
        AttributeItem item = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8001.shortValue(), 0, 0, 0);
        items.add(item);

        AttributeItem item1 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8011.shortValue(), 0, 0, 0);
        items.add(item1);

        AttributeItem item2 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_0051.shortValue(), 0, 0, 0);
        items.add(item2);
        AttributeItem item3 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_0051.shortValue(), 0, 0, 0);
        items.add(item3);
        AttributeItem item4 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8001.shortValue(), 0, 0, 0);
        items.add(item4);
        AttributeItem item5 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8001.shortValue(), 0, 0, 0);
        items.add(item5);
        AttributeItem item6 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8041.shortValue(), 0, 0, 0);
        items.add(item6);
        AttributeItem item7 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8041.shortValue(), 0, 0, 0);
        items.add(item7);
        AttributeItem item8 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8032.shortValue(), 0, 0, 0);
        items.add(item8);
        AttributeItem item9 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8032.shortValue(), 0, 0, 0);
        items.add(item9);

        AttributeItem item10 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8041.shortValue(), 0, 0, 0);
        items.add(item10);

        AttributeItem item11 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0);
        items.add(item11);
        AttributeItem item12 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8011.shortValue(), 0, 0, 0);
        items.add(item12);
        AttributeItem item13 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8011.shortValue(), 0, 0, 0);
        items.add(item13);
        AttributeItem item14 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_8032.shortValue(), 0, 0, 0);
        items.add(item14);
        AttributeItem item15 = new AttributeItem(false, 4, 2, 2,
                CommandCodes.CODE_809B.shortValue(), 0, 0, 0);
        items.add(item15);
        AttributeItem item16 = new AttributeItem(false, 4, 2, 4,
                CommandCodes.CODE_809B.shortValue(), 0, 0, 0);
        items.add(item16);
        AttributeItem item17 = new AttributeItem(false, 4, 2, 4,
                CommandCodes.CODE_809B.shortValue(), 0, 0, 0);
        items.add(item17);

        // The block starts at 4352 with a count of items.size(), which is 18. Each item's position
        // therefore fixes its register, and inserting one item would shift every later item to a
        // different field.
        RegisterBlock block = new RegisterBlock(
                (short) 109,
                switchCh,
                (short) 4352,
                (short) items.size(),
                items
        );
        PacketSender.getInstance().putRegisterBlock(((switchCh << 8) + 7143424 + 0), block);
    }


    /**
     * The sixteen names match positions 3 through 18 of getStringList, and each name is a column
     * in the ContentValues built by saveRecord.
     */
    public final void initFieldNames() {
        this.fieldNames.put(4352, "vol");
        this.fieldNames.put(4353, "cur");
        this.fieldNames.put(4354, "soc");
        this.fieldNames.put(4355, "soh");
        this.fieldNames.put(4356, "minCellVol");
        this.fieldNames.put(4357, "maxCellVol");
        this.fieldNames.put(4358, "minCellTemp");
        this.fieldNames.put(4359, "maxCellTemp");
        this.fieldNames.put(4360, "maxChgLimitPower");
        this.fieldNames.put(4361, "maxDischgLimitPower");
        this.fieldNames.put(4362, "bmsTemp");
        this.fieldNames.put(4363, "bmsState");
        this.fieldNames.put(4364, "maxChgLimitCur");
        this.fieldNames.put(4365, "maxDischgLimitCur");
        this.fieldNames.put(4366, "bmsPower");
        this.fieldNames.put(4367, "rateKWH");
    }

    /**
     * Needs control device 23808 to be present. Without it nothing is parsed and the pending
     * commands are not synced. The number of records is the smallest of payload[2]/40, that
     * device's field 0x125, and the count of complete 40-byte records after the 3-byte header.
     */
    public void parseCells(byte[] payload) {//处理电池簇数据
        ControlDevice ccu = (ControlDevice) MainService.getInstance().getDevices().get(23808);
        if (ccu == null) {
            return;
        }
        short num = ByteUtils.bytesToShort(ccu.getData(23808, 0x125));
        // payload[2] = 120 gives 3 records. Because Java bytes are signed, a header value of 200
        // reads as -56, which gives -1, and the loop then does not run.
        int count = payload.length > 2 ? payload[2] / 40 : 0;
        if (count > num) {
            count = num;
        }
        // A payload of 83 bytes leaves 80 after the header, which is 2 full records. Without this
        // cap, a short payload would make the indexed reads below throw
        // ArrayIndexOutOfBoundsException.
        int available = payload.length > 3 ? (payload.length - 3) / 40 : 0;
        if (count > available) {
            count = available;
        }
        for (int i = 0; i < count; i++) {
            // Ids run consecutively from 27904. Only 27904 and 27905 have remembered bit-words in
            // the change handlers.
            int bmsId = 27904 + i;
            if (this.rawData == null) {
                this.rawData = new HashMap();
            }
            // Clearing here keeps entries from the previous record out of this record's
            // syncChanged call.
            this.rawData.clear();
            // If a device has no data map, parsing, syncing and saving are skipped for it, but
            // updateDevTree still runs.
            HashMap dataMap = this.dataByDevice.get(bmsId);
            if (dataMap != null) {
                // Record i spans payload[3 + 40i] through payload[42 + 40i]; every offset below is
                // relative to that start.
                int dataIdx = i * 40;
                byte[] data = new byte[2];
                data[0] =payload[3 + dataIdx];
                data[1] =payload[4 + dataIdx];
                // The same pattern repeats for 4352, 4354–4356 and 4358–4362. A value that is
                // negative as a signed short is replaced by two zero bytes; otherwise the raw
                // bytes are copied.
                if (ByteUtils.bytesToShort(data) >= 0) {//电池组母线电压
                    shiftBytes(dataMap, this.rawData, 4352, payload, 3 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4352, defaultVal);
                }

                data = new byte[2];
                data[0] = payload[5 + dataIdx];
                data[1] = payload[6 + dataIdx];
                // The sign is flipped before storing, so a raw value of 100 is stored as -100.
                // Because of the compound assignment's short cast, -32768 stays -32768.
                short current = ByteUtils.bytesToShort(data);
                current *= -1;//电池组电流，取反
                swapValue(dataMap, this.rawData, 4353, ByteUtils.shortToBytes(current));

                data = new byte[2];
                data[0] = payload[7 + dataIdx];
                data[1] = payload[8 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//电池组SOC
                    shiftBytes(dataMap, this.rawData, 4354, payload, 7 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4354, defaultVal);
                }

                data = new byte[2];
                data[0] = payload[9 + dataIdx];
                data[1] = payload[10 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//电池组SOH
                    shiftBytes(dataMap, this.rawData, 4355, payload, 9 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4355, defaultVal);
                }

                data = new byte[2];
                data[0] = payload[11 + dataIdx];
                data[1] = payload[12 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//单体最低电压
                    shiftBytes(dataMap, this.rawData, 4356, payload, 11 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4356, defaultVal);
                }
                // Unlike its neighbours, field 4357 is copied with no sign check, so negative
                // readings are kept as they are.
                shiftBytes(dataMap, this.rawData, 4357, payload, 13 + dataIdx, 2);//单体最高电压

                data = new byte[2];
                data[0] = payload[15 + dataIdx];
                data[1] = payload[16 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//单体最低温度
                    shiftBytes(dataMap, this.rawData, 4358, payload, 15 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4358, defaultVal);
                }
                data = new byte[2];
                data[0] = payload[17 + dataIdx];
                data[1] = payload[18 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//单体最高温度
                    shiftBytes(dataMap, this.rawData, 4359, payload, 17 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4359, defaultVal);
                }
                data = new byte[2];
                data[0] = payload[19 + dataIdx];
                data[1] = payload[20 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//电池组最大充电峰值功率
                    shiftBytes(dataMap, this.rawData, 4360, payload, 19 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4360, defaultVal);
                }
                data = new byte[2];
                data[0] = payload[21 + dataIdx];
                data[1] = payload[22 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//电池组最大放电峰值功率
                    shiftBytes(dataMap, this.rawData, 4361, payload, 21 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4361, defaultVal);
                }

                data = new byte[2];
                data[0] = payload[23 + dataIdx];
                data[1] = payload[24 + dataIdx];
                if (ByteUtils.bytesToShort(data) >= 0) {//BMS温度
                    shiftBytes(dataMap, this.rawData, 4362, payload, 23 + dataIdx, 2);
                } else {
                    byte[] defaultVal = {0, 0};
                    swapValue(dataMap, this.rawData, 4362, defaultVal);
                }

                data = new byte[2];
                data[0] = payload[27 + dataIdx];
                data[1] = payload[28 + dataIdx];

                // Triggers an alarm only when the word is positive as a signed short, so a word
                // with bit 15 set raises no alarm here. sendStatusChanges looks only at bits 0–14.
                short flag = ByteUtils.bytesToShort(data);
                if (flag > 0) {
                    if (ccu != null) {
                        ccu.setBmsAlarm(bmsId & 0xff, true);
                    }
                }
                // Each of the three change handlers is called for every record whatever the word's
                // value, because it has to see clears as well as raises.
                this.sendStatusChanges(bmsId, flag);
                data = new byte[2];
                data[0] = payload[29 + dataIdx];
                data[1] = payload[30 + dataIdx];
                flag = ByteUtils.bytesToShort(data);
                // No alarm check is made here; sendLimitChanges sets alarms and warnings itself
                // from the bits that are set.
                this.sendLimitChanges(bmsId, flag);

                data = new byte[2];
                data[0] = payload[31 + dataIdx];
                data[1] = payload[32 + dataIdx];
                flag = ByteUtils.bytesToShort(data);
                if (flag > 0) {
                    if (ccu != null) {
                        ccu.setBmsAlarm(bmsId & 0xff, true);
                    }
                }
                this.sendPowerChanges(bmsId, flag);

                data = new byte[2];
                data[0] = payload[33 + dataIdx];
                data[1] = payload[34 + dataIdx];
                ByteUtils.bytesToShort(data);

                // Fields 4364 and 4365 are copied without a sign check.
                shiftBytes(dataMap, this.rawData, 4364, payload, 35 + dataIdx, 2);//最大充电电流

                shiftBytes(dataMap, this.rawData, 4365, payload, 37 + dataIdx, 2);//最大放电电流

                // Both readings are scaled by 0.1 and their product is divided by 100, then
                // truncated to a short. For example, raw 5000 and raw 200 give 500.0 × 20.0 / 100
                // = 100. The current used here is the raw value, before the negation applied to
                // field 4353.
                float voltage = ((float) ByteUtils.bytesToShort(new byte[]{payload[3 + dataIdx], payload[4 + dataIdx]})) * 0.1f;
                float ampere = ((float) ByteUtils.bytesToShort(new byte[]{payload[5 + dataIdx], payload[6 + dataIdx]})) * 0.1f;
                short bmsPower = ((short) ((voltage * ampere) / 100));
                // The power is stored negated, in line with field 4353, so the example above is
                // stored as -100.
                byte[] defaultVal = ByteUtils.shortToBytes((short) (-bmsPower));
                swapValue(dataMap, this.rawData, 4366, defaultVal);//功率

                // The state field 4363 is derived from the unnegated power: above 1 stores 2,
                // below -1 stores 1, and anything from -1 to 1 stores 0.
                if (bmsPower > 1) {
                    defaultVal = new byte[]{0, 2};
                    swapValue(dataMap, this.rawData, 4363, defaultVal);
                } else if (bmsPower < -1) {
                    defaultVal = new byte[]{0, 1};
                    swapValue(dataMap, this.rawData, 4363, defaultVal);
                } else {
                    defaultVal = new byte[]{0, 0};
                    swapValue(dataMap, this.rawData, 4363, defaultVal);
                }

                // Field 4367 comes from the last two bytes of the record, at offsets 38 and 39.
                shiftBytes(dataMap, this.rawData, 4367, payload, 41 + dataIdx, 2);
                // Syncing happens after every field write for the record, and the two saves then
                // read those updated fields from dataByDevice.
                syncChanged(this.rawData, bmsId);
                saveRecord(true, "bmshigh_day", bmsId, 1800);
                saveRecord(false, "bmshigh_minute", bmsId, 15);
            }
            // Runs for every id in the loop, even when no data map exists for it.
            updateDevTree(bmsId, "unknown");
        }
        // Pending commands collected by addPending/removePending during the loop are dispatched
        // once, after all records.
        ccu.syncPendingCommands(109, this.pendingCommands);
    }

    /**
     * Compares twelve bits of the limit word with the last word kept for the id. Raises and clears
     * are saved as fault records on the host handler, with pending entries added or removed to
     * match. It returns early, without touching the stored word, when the handler at key -1 or a
     * host mapping is missing.
     */
    public final void sendLimitChanges(int bmsId, short diff) {
        DeviceConfigHandler hostHandler = (DeviceConfigHandler) MainService.getInstance()
                .getConfigHandlers().get((short) -1);
        if (hostHandler == null) return;
        // The host id is looked up in the primary map, then the backup map, then the fallback map;
        // the first non-null result wins.
        Integer bmsHostMapping = (Integer) MainService.getInstance().getHostMap().get(bmsId);
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getBackupHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getFallbackHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            return;
        }

        // For any id other than 27904 and 27905, storedDiff stays 0, so each set bit is treated as
        // newly raised on every call.
        short storedDiff = 0;
        if (bmsId == 27904) {
            storedDiff = lastMask0;
            lastMask0 = diff;
        } else if (bmsId == 27905) {
            storedDiff = lastMask1;
            lastMask1 = diff;
        }

        short oldVal, newVal;
        // Only bits 0–11 are examined, so bits 12–15 of the word have no effect here.
        int bits = 12;
        int CURRENT_TIME = hostHandler.getTimeSeconds();
        // 逐位比较新旧状态，记录变化
        for (int i = 0; i < bits; i++) {
            newVal = (short) ((diff >> i) & 0x1);
            oldVal = (short) ((storedDiff >> i) & 0x1);
            // Applied to every set bit on every call, not only when a bit changes. Bits 0–3 and
            // 8–11 set a warning, and bits 4–7 set an alarm on the host's control device.
            if (newVal == 1) {
                DeviceStateBase device = (DeviceStateBase) MainService.getInstance().getDevices().get(bmsHostMapping);
                if (device != null && device instanceof ControlDevice) {
                    if (!((i >= 0 && i <= 3) || (i >= 8 && i <= 11))) {
                        ((ControlDevice) device).setBmsAlarm(bmsId & 255, true);
                    } else {
                        ((ControlDevice) device).setBmsWarning(bmsId & 255);
                    }
                }
            }

            // An XOR of 1 marks a change. With old 0b0101 and new 0b0110, bit 0 records a clear
            // and bit 1 records a raise.
            if ((newVal ^ oldVal) == 1) {
                if (newVal == 1) {
                    short attr = limitRegs[i * 2];
                    // The value passed on is the id plus one, so 27904 becomes 27905.
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(limitRegs[i * 2]));
                    // The pending entry is keyed by the raise code, which is why the clear branch
                    // removes it by limitRegs[i * 2] rather than by the clear code it encodes.
                    addPending(CURRENT_TIME, limitRegs[i * 2], len, regionOf(limitRegs[i * 2]));
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                } else {
                    short attr = limitRegs[i * 2 + 1];
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(limitRegs[i * 2 + 1]));
                    removePending(limitRegs[i * 2], len);
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                }
            }
        }
    }

    /**
     * Works the same way as sendLimitChanges, but covers seven bits, uses powerRegs and
     * lastWord0/lastWord1, and sets no alarms or warnings.
     */
    public final void sendPowerChanges(int bmsId, short diff) {
        DeviceConfigHandler hostHandler = (DeviceConfigHandler) MainService.getInstance()
                .getConfigHandlers().get((short) -1);
        if (hostHandler == null) return;
        Integer bmsHostMapping = (Integer) MainService.getInstance().getHostMap().get(bmsId);
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getBackupHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getFallbackHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            return;
        }
        short storedDiff = 0;
        if (bmsId == 27904) {
            storedDiff = lastWord0;
            lastWord0 = diff;
        } else if (bmsId == 27905) {
            storedDiff = lastWord1;
            lastWord1 = diff;
        }

        short oldVal, newVal;
        // Seven bits match the seven pairs in powerRegs; bits 7–15 are ignored.
        int bits = 7;
        int CURRENT_TIME = hostHandler.getTimeSeconds();
        // 逐位比较新旧状态，记录变化
        for (int i = 0; i < bits; i++) {
            newVal = (short) ((diff >> i) & 0x1);
            oldVal = (short) ((storedDiff >> i) & 0x1);

            if ((newVal ^ oldVal) == 1) {
                if (newVal == 1) {
                    short attr = powerRegs[i * 2];
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(powerRegs[i * 2]));
                    addPending(CURRENT_TIME, powerRegs[i * 2], len, regionOf(powerRegs[i * 2]));
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                } else {
                    short attr = powerRegs[i * 2 + 1];
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(powerRegs[i * 2 + 1]));
                    removePending(powerRegs[i * 2], len);
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                }
            }
        }
    }

    /**
     * Works the same way as sendPowerChanges, but covers fifteen bits and uses statusRegs and
     * lastStatus0/lastStatus1.
     */
    public final void sendStatusChanges(int bmsId, short diff) {
        DeviceConfigHandler hostHandler = (DeviceConfigHandler) MainService.getInstance()
                .getConfigHandlers().get((short) -1);
        if (hostHandler == null) return;
        Integer bmsHostMapping = (Integer) MainService.getInstance().getHostMap().get(bmsId);
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getBackupHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            bmsHostMapping = (Integer) MainService.getInstance().getFallbackHostMap().get(bmsId);
        }
        if (bmsHostMapping == null) {
            return;
        }

        short storedDiff = 0;
        if (bmsId == 27904) {
            storedDiff = lastStatus0;
            lastStatus0 = diff;
        } else if (bmsId == 27905) {
            storedDiff = lastStatus1;
            lastStatus1 = diff;
        }

        short oldVal, newVal;
        // Fifteen bits match the fifteen pairs in statusRegs, so bit 15 is never examined.
        int bits = 15;
        int CURRENT_TIME = hostHandler.getTimeSeconds();
        // 逐位比较新旧状态，记录变化
        for (int i = 0; i < bits; i++) {
            newVal = (short) ((diff >> i) & 0x1);
            oldVal = (short) ((storedDiff >> i) & 0x1);

            if ((newVal ^ oldVal) == 1) {
                if (newVal == 1) {
                    short attr = statusRegs[i * 2];
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(statusRegs[i * 2]));
                    addPending(CURRENT_TIME, statusRegs[i * 2], len, regionOf(statusRegs[i * 2]));
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                } else {
                    short attr = statusRegs[i * 2 + 1];
                    int len = bmsId + 1;
                    byte buf[] = buildAndEncode(CURRENT_TIME, attr, len, regionOf(statusRegs[i * 2 + 1]));
                    removePending(statusRegs[i * 2], len);
                    hostHandler.saveFaultRecord(CURRENT_TIME, bmsHostMapping, 1, 1, buf);
                }
            }
        }
    }

    /**
     * 0x32E0–0x3359 is 13024–13145 inclusive. 13048 gives 0, while 13146 and above give 1.
     */
    public byte regionOf(short code) {
        if (code >= 0x32E0 && code <= 0x3359)
            return 0;
        return 1;
    }

    /**
     * Returns with nothing written if the device has no data map. Otherwise each named field from
     * 4352 to 4367 is decoded by its buffer length and stored under its column name.
     */
    public final void saveRecord(boolean isDay, String name, int devType, int limit) {
        HashMap devGroup = dataByDevice.get(devType);
        if (devGroup == null) return;
        ContentValues values = new ContentValues();
        for (int i = 4352; i <= 4367; i++) {
            if (fieldNames.get(i) != null) {
                int len = ((byte[]) devGroup.get(i)).length;
                int val = 0;
                // A 1-byte value is sign-extended, and a buffer of any length other than 1, 2 or 4
                // is stored as 0.
                if (len == 1) {
                    val = ((byte[]) devGroup.get(i))[0];
                } else if (len == 2) {
                    val = ByteUtils.bytesToShort((byte[]) devGroup.get(i));
                } else if (len == 4) {
                    val = ByteUtils.bytesToInt((byte[]) devGroup.get(i));
                }
                values.put(fieldNames.get(i), val);
            }
        }
        // The limit argument is passed through unchanged; parseCells uses 1800 for the day table
        // and 15 for the minute table.
        if (isDay) {
            updateDayTable(name, devType, values, limit);
        } else {
            updateMinuteTable(name, devType, values, limit);
        }
    }

}
