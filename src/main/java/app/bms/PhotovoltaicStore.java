/*
 * Holds the polled state of a set of endpoints, numbered from 24320 upward, whose count is re-read
 * into dayCounter from key 52 of the device registered under 23808. buildPacket and onUpdateEvent
 * issue the request frames, and handleCommandResult passes each reply through dispatchFrame to one
 * of four parsers. The parsers write fields keyed 4352 to 4406 into that endpoint's cache, diff
 * status bitfields into fault records through the config handler keyed -1, and store rows in the
 * day and minute tables. pushTotals then sums every endpoint's cache and hands the totals to the
 * 23808 device. Per-endpoint rated powers, last states and rates drive the switching and
 * output-percentage commands sent by switchAll, switchDevice, distributePower and adjustOutput.
 */
package app.bms;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.DataItem;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PhotovoltaicStore extends DeviceStateBase {

    /**
     * Shared instance, created lazily by getInstance. release sets it back to null, so the next
     * getInstance call builds a fresh store. Being volatile lets the double-checked lock in
     * getInstance publish a fully constructed object to other threads.
     */
    public static volatile PhotovoltaicStore instance;

    /**
     * The unsynchronized null test skips the class lock once the instance exists. The second test
     * inside the lock stops two threads that both saw null from each creating one. The constructor
     * stays public, so code that calls it directly gets an object that is not held here.
     */
    public static PhotovoltaicStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PhotovoltaicStore.class) {
                if (instance == null) {
                    instance = new PhotovoltaicStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates the pending-command SparseArray that saveFiles hands to the gateway. It also fills
     * fieldNames, which onMapUpdate and saveRecord depend on.
     */
    public PhotovoltaicStore(Context context) {
        super(context);
        pendingCommands = new SparseArray<>();
        this.initFieldNames();
    }

    @Override
    public Integer getDeviceId(int i) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    /**
     * Builds the polling frame for one endpoint. Each branch first refreshes dayCounter and
     * returns null for an endpoint beyond that count. The uid 23808 branch uses endPoint + 90 as
     * the first byte with timeout 100. Uid 8391936 and every other uid send the same endPoint + 1
     * frame and differ only in timeout, 300 versus 600.
     */
    @Override
    public CanCommand buildPacket(int endPoint, int uid) {
        // Runs before the count check, so key 4096 of even a filtered-out endpoint is set to 0xFF
        // on every call. fillTypeZero starts it at the same value, and onConnectChanged writes 0
        // when the link drops.
        putData(endPoint, 4096, new byte[]{(byte) 0XFF});//缓存，接口
        if (uid == 23808) {
            // 查询设备台数
            ControlDevice bms = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            // If no 23808 device is registered, dayCounter keeps whatever value it last had.
            if (bms != null) {
                byte[] temp = bms.getData(23808, 52);
                dayCounter = ByteUtils.bytesToShort(temp);
            }
            // Only the low byte of endPoint + 1 is compared. Endpoint 24320 has low byte 0, so
            // endpoint 24322 casts to 3; with dayCounter 2 it is over the limit and no packet is
            // built.
            if ((byte) (endPoint + 1) > dayCounter) {    //超过设置显示拦截
                return null;
            }

            // The first byte is endPoint + 90 here, so endpoint 24320 is addressed as 90.
            // dispatchFrame treats replies whose first byte lies in 90 to 120 as run frames.
            byte[] data = new byte[]{(byte) (endPoint + 90), 3, 0, 0, 0, 64, 0, 0};
            encodeChecksum(data);
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmd.setTimeout(100);
            return cmd;
        } else if (uid == 8391936) {
            // 查询设备台数
            ControlDevice bms = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (bms != null) {
                byte[] temp = bms.getData(23808, 52);
                dayCounter = ByteUtils.bytesToShort(temp);
            }
            if ((byte) (endPoint + 1) > dayCounter) {    //超过设置显示拦截
                return null;
            }
            byte[] data = new byte[]{(byte) (endPoint + 1), 4, 11, -72, 0, 39, 0, 0};
            encodeChecksum(data);
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmd.setTimeout(300);
            return cmd;
        } else {
            // 查询设备台数
            ControlDevice bms = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (bms != null) {
                byte[] temp = bms.getData(23808, 52);
                dayCounter = ByteUtils.bytesToShort(temp);
            }
            if ((byte) (endPoint + 1) > dayCounter) {    //超过设置显示拦截
                return null;
            }
            byte[] data = new byte[]{(byte) (endPoint + 1), 4, 11, -72, 0, 39, 0, 0};
            encodeChecksum(data);
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmd.setTimeout(600);
            return cmd;
        }
    }

    /**
     * Key 4096 is the per-endpoint byte that polling sets to 0xFF and a lost link sets to 0.
     * anyDeviceOn and updateOnlineStatus test it for the value 1.
     */
    @Override
    public Integer getPrimaryKey() {
        return 4096;
    }

    @Override
    public List<String> getNames() {
        // Entries after "timestamp" and before "flag" follow fieldNames from 4352 to 4406 in
        // order. getStringList repeats the same list, so keep all three in step.
        List<String> names = new ArrayList<>();
        names.add("id");
        names.add("sub");
        names.add("timestamp");
        names.add("dcInstallPower");
        names.add("acRatePower");
        names.add("rateInAcPower");
        names.add("dcTotalPower");
        names.add("dCVol1");
        names.add("dcPower1");
        names.add("dcVol2");
        names.add("dcPower2");
        names.add("dcVol3");
        names.add("dcPower3");
        names.add("dcVol4");
        names.add("dcPower4");
        names.add("dcVol5");
        names.add("dcPower5");
        names.add("dcVol6");
        names.add("dcPower6");
        names.add("dcVol7");
        names.add("dcPower7");
        names.add("dcVol8");
        names.add("dcPower8");
        names.add("dcVol9");
        names.add("dcPower9");
        names.add("dcVol10");
        names.add("dcPower10");
        names.add("dcVol11");
        names.add("dcPower11");
        names.add("dcVol12");
        names.add("dcPower12");
        names.add("totalPower");
        names.add("freq");
        names.add("volAB");
        names.add("powerA");
        names.add("VolBC");
        names.add("powerB");
        names.add("VolCA");
        names.add("powerC");
        names.add("dayKWH");
        names.add("monthKWH");
        names.add("totalKWH");
        names.add("totalRunTime");
        names.add("temp");
        names.add("powerFactor");
        names.add("appaPower");
        names.add("inAcPower");
        names.add("inv1State");
        names.add("inv2State");
        names.add("inv3State");
        names.add("factoryCode");
        names.add("subSysNum");
        names.add("state");
        names.add("yearKWH");
        names.add("yestodayKWH");
        names.add("curA");
        names.add("curB");
        names.add("curC");
        names.add("flag");
        return names;
    }

    /**
     * Table name for day rows. The same string is passed to saveRecord with day set to true and is
     * a key in getStringMap and getIntMap.
     */
    @Override
    public String getStringValue() {
        return "photovoltaic_day";
    }

    /**
     * Publishes each named field under 6225920 plus its key; for example, key 4380 is published as
     * 6230300 with the name totalPower. The loop runs to 4499, but fieldNames only holds 4352 to
     * 4406, so the null check skips the rest.
     */
    @Override
    public void onMapUpdate(HashMap<Integer, String> mapinto) {
        for (int k = 4352; k <= 4499; k++) {
            if (fieldNames.get(k) != null) {
                mapinto.put(6225920 + k, fieldNames.get(k));
            }
        }
    }

    /**
     * Refreshes the online flags, then records a link event for the endpoint. On loss, the
     * endpoint is marked disabled, its rating leaves totalPowerSum, a record is saved under an
     * even key, that key is added to the pending set, and key 4096 is cleared. On return, the
     * endpoint is re-enabled, a record is saved under the next odd key, and the even key is
     * removed from pending.
     */
    @Override
    public void onConnectChanged(int type, int endPoint, boolean isConnected) {
        // Counts endpoints whose key 4096 holds 1, as the cache stands before this method changes
        // that key.
        updateOnlineStatus();
        DeviceConfigHandler handler = null;
        if (!isConnected) {
            enabledByAddr.put(endPoint, Boolean.FALSE);
            // Must follow the enabledByAddr update, because recalcTotalPower only sums enabled
            // endpoints.
            recalcTotalPower();
            handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (handler != null) {
                int now = handler.getTimeSeconds();
                // The key comes from the endpoint's low address byte. Endpoint 24321 has low byte
                // 1, giving 1 * 2 + 20522 = 20524 for loss and 20525 for return, like the set and
                // clear pairs of the register tables. A low byte of 128 or more casts negative and
                // yields a key below 20522.
                short key = (short) ((byte) endPoint * 2 + 20522);
                handler.saveFaultRecord(now, 23808, 1, 1, buildAndEncode(now, key, 19969, (byte) 0));
                addPending(now, key, 19969, (byte) 0);
                saveFiles();
            }
            collectValues(1, endPoint);
            collectValues(0, endPoint);
            collectValues(2, endPoint);
            // Written after the record and the value collection. Key 4096 then stays 0 until
            // buildPacket next writes 0xFF for this endpoint.
            putData(endPoint, 4096, new byte[]{0});//缓存，接口
            pushTotals();
        } else {
            enabledByAddr.put(endPoint, Boolean.TRUE);
            recalcTotalPower();
            handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (handler != null) {
                int now = handler.getTimeSeconds();
                // Same pair as the loss branch. The odd key offset + 20523 is recorded, and the
                // even key offset + 20522, added on loss, is taken out of the pending set. No
                // addPending call is made on this path.
                int offset = (byte) endPoint * 2;
                handler.saveFaultRecord(now, 23808, 1, 1, buildAndEncode(now, (short) (offset + 20523), 19969, (byte) 0));
                removePending((short) (offset + 20522), 19969);
                saveFiles();
            }
        }
    }

    @Override
    public List<String> getStringList() {
        List<String> names = new ArrayList<>();
        names.add("id");
        names.add("sub");
        names.add("timestamp");
        names.add("dcInstallPower");
        names.add("acRatePower");
        names.add("rateInAcPower");
        names.add("dcTotalPower");
        names.add("dCVol1");
        names.add("dcPower1");
        names.add("dcVol2");
        names.add("dcPower2");
        names.add("dcVol3");
        names.add("dcPower3");
        names.add("dcVol4");
        names.add("dcPower4");
        names.add("dcVol5");
        names.add("dcPower5");
        names.add("dcVol6");
        names.add("dcPower6");
        names.add("dcVol7");
        names.add("dcPower7");
        names.add("dcVol8");
        names.add("dcPower8");
        names.add("dcVol9");
        names.add("dcPower9");
        names.add("dcVol10");
        names.add("dcPower10");
        names.add("dcVol11");
        names.add("dcPower11");
        names.add("dcVol12");
        names.add("dcPower12");
        names.add("totalPower");
        names.add("freq");
        names.add("volAB");
        names.add("powerA");
        names.add("VolBC");
        names.add("powerB");
        names.add("VolCA");
        names.add("powerC");
        names.add("dayKWH");
        names.add("monthKWH");
        names.add("totalKWH");
        names.add("totalRunTime");
        names.add("temp");
        names.add("powerFactor");
        names.add("appaPower");
        names.add("inAcPower");
        names.add("inv1State");
        names.add("inv2State");
        names.add("inv3State");
        names.add("factoryCode");
        names.add("subSysNum");
        names.add("state");
        names.add("yearKWH");
        names.add("yestodayKWH");
        names.add("curA");
        names.add("curB");
        names.add("curC");
        names.add("flag");

        return names;
    }

    /**
     * Table name for minute rows, passed to saveRecord with day set to false.
     */
    @Override
    public String getTextValue() {
        return "photovoltaic_minute";
    }

    /**
     * One item starting at 4352 with 55 entries, covering 4352 through 4406. This is the same
     * range that fillTypeOne allocates and initFieldNames names.
     */
    @Override
    public List<DataItem> getIdList() {
        List<DataItem> list = new ArrayList<>();
        list.add(new DataItem(4352, 55));

        return list;
    }

    /**
     * Sends a second request through sendRaw with tag 1 and timeout 300. The two branches are
     * identical, so code 8391936 gets the same frame as any other code. As in buildPacket,
     * dayCounter is refreshed first and endpoints past it are skipped.
     */
    @Override
    public void onUpdateEvent(int endPoint, int code) {
        if (code == 8391936) {
            // 查询设备台数
            ControlDevice bms = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (bms != null) {
                byte[] temp = bms.getData(23808, 52);
                dayCounter = ByteUtils.bytesToShort(temp);
            }
            if ((byte) (endPoint + 1) > dayCounter) {    //超过设置显示拦截
                return;
            }
            byte[] data = new byte[]{(byte) (endPoint + 1), 4, 11, -30, 0, 30, 0, 0};
            encodeChecksum(data);
            sendRaw(endPoint, 1, data, 300);
        } else {
            // 查询设备台数
            ControlDevice bms = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (bms != null) {
                byte[] temp = bms.getData(23808, 52);
                dayCounter = ByteUtils.bytesToShort(temp);
            }
            if ((byte) (endPoint + 1) > dayCounter) {    //超过设置显示拦截
                return;
            }
            byte[] data = new byte[]{(byte) (endPoint + 1), 4, 11, -30, 0, 30, 0, 0};
            encodeChecksum(data);
            sendRaw(endPoint, 1, data, 300);
        }
    }

    /**
     * Returns the two first-byte values that this endpoint's frames use, endPoint + 1 and endPoint
     * + 90 cast to byte. Endpoint 24320 gives 1 and 90.
     */
    @Override
    public List<Byte> getByteListFor(int endPoint) {
        List<Byte> byteList = new ArrayList<>();

        byteList.add((byte) (endPoint + 1));
        byteList.add((byte) (endPoint + 90));

        return byteList;
    }

    /**
     * 自定义表创建语句
     */
    @Override
    public HashMap<String, String> getStringMap() {
        // Both tables start with only id, sub, timestamp and flag columns; flag defaults to 1 and
        // sub to 0.
        HashMap<String, String> map = new HashMap<>();
        map.put("photovoltaic_day", "CREATE TABLE IF NOT EXISTS photovoltaic_day (id integer primary key,"
                + "sub integer  default 0,"
                + "timestamp integer default 0,"
                + "flag integer  default 1);");
        map.put("photovoltaic_minute", "CREATE TABLE IF NOT EXISTS photovoltaic_minute (id integer primary key,"
                + "sub integer  default 0,"
                + "timestamp integer default 0,"
                + "flag integer  default 1);");
        return map;
    }

    /**
     * Both values scale linearly with seqCounter. With seqCounter 2, the day table gets 1460 and
     * the minute table 2102400.
     */
    @Override
    public HashMap<String, Integer> getIntMap() {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("photovoltaic_day", seqCounter * 730);
        map.put("photovoltaic_minute", seqCounter * 1051200);
        return map;
    }

    /**
     * Registers both setting blocks for the given index: block A fills slots 0 and 1, and block B
     * fills slots 2 and 3.
     */
    @Override
    public void onSwitchChanged(byte reservoirIndex) {
        sendSettingBlockA(reservoirIndex);
        sendSettingBlockB(reservoirIndex);
    }

    /**
     * Maps each cache key to its column name for 4352 to 4406. saveRecord uses it both to filter
     * keys and to name ContentValues columns, and onMapUpdate publishes from it.
     */
    public HashMap<Integer, String> fieldNames = new HashMap<>();
    public boolean loaded = false;

    /**
     * Last state word per endpoint, from parseStateFrame. switchAll and switchDevice compare it
     * with their target of 3 or 0, and skip endpoints that have no entry.
     */
    public HashMap<Integer, Short> stateByAddr = new HashMap<>();

    /**
     * Last rate word per endpoint, from parseStateFrame, on the 0 to 10000 scale that the output
     * commands use. distributePower and adjustOutput send only when this value divided by 100
     * differs from the new one.
     */
    public HashMap<Integer, Short> rateByAddr = new HashMap<>();

    /**
     * Latest output per endpoint, from the hmi and power frames. When its size equals dayCounter,
     * the 23808 device's onOutputsReady is called. queryAllDevices clears it to start a new round.
     */
    public ConcurrentHashMap<Integer, Short> outputByAddr = new ConcurrentHashMap<>();

    /**
     * Rated power per endpoint, loaded in fillTypeThree and updated from data index 256 in
     * handleDataSetControl. It feeds recalcTotalPower and the share and percentage calculations.
     */
    public HashMap<Integer, Short> powerByAddr = new HashMap<>();

    /**
     * Set to true or false in onConnectChanged. Endpoints with false or no entry are left out of
     * totalPowerSum and receive no switch or power commands.
     */
    public HashMap<Integer, Boolean> enabledByAddr = new HashMap<>();

    /**
     * Sum of rated power over enabled endpoints, rebuilt by recalcTotalPower. distributePower does
     * nothing while it is 0 or less.
     */
    public int totalPowerSum = 0;

    // 每个状态位对应一对寄存器：偶数位置为置位寄存器，奇数位置为复位寄存器, 0为无效.
    public short[] inverterRegs = {17500, 17501, 17502, 17503, 17504, 17505, 17506, 17507, 17508, 17509, 17510,
            17511, 17512, 17513, 17514, 17515, 17516, 17517, 17518, 17519};
    /**
     * Last inverter bitfield per endpoint. A missing entry counts as 0, so the first frame reports
     * every set bit as newly raised.
     */
    public ConcurrentHashMap<Integer, Short> inverterRegStates = new ConcurrentHashMap<>();

    /**
     * Nine pairs serve bits 0 to 8 of the booster word, matching the loop bound in
     * applyBoosterRegs.
     */
    public short[] boosterRegs = {17520, 17521, 17522, 17523, 17524, 17525, 17526, 17527, 17528, 17529, 17530,
            17531, 17532, 17533, 17534, 17535, 17536, 17537};
    public ConcurrentHashMap<Integer, Short> boosterRegStates = new ConcurrentHashMap<>();

    /**
     * Eleven pairs serve bits 0 to 10 of the pv word, matching the loop bound in applyPvRegs.
     */
    public short[] pvRegs = {17540, 17541, 17542, 17543, 17544, 17545, 17546, 17547, 17548, 17549, 17550, 17551,
            17552, 17553, 17554, 17555, 17556, 17557, 17558, 17559, 17560, 17561};
    public ConcurrentHashMap<Integer, Short> pvRegStates = new ConcurrentHashMap<>();

    /**
     * Nine pairs serve bits 0 to 8. Pairs 2 to 5, at indexes 4 to 11, are zero, so changes of bits
     * 2 to 5 produce no record.
     */
    public short[] stringRegs = {17562, 17563, 17564, 17565, 0, 0, 0, 0, 0, 0, 0, 0, 17566, 17567, 17568, 17569,
            17570, 17571};
    public ConcurrentHashMap<Integer, Short> stringRegStates = new ConcurrentHashMap<>();

    /**
     * Pair 0 serves bit 3 through applyLineBit. The other pairs serve bits 4 to 12 through the
     * loop in applyLineState, at index (bit - 3) * 2. Values from 17576 up fall outside the
     * getRegisterType range and are recorded with type 1.
     */
    public short[] lineRegs = {17574, 17575, 0, 0, 0, 0, 0, 0, 17576, 17577, 17578, 17579, 17580, 17581,
            0, 0, 17582, 17583, 17584, 17585};

    public ConcurrentHashMap<Integer, Short> lineRegStates = new ConcurrentHashMap<>();

    /**
     * Parses the frame with byte 1 = 4 and byte 2 = 78 for one endpoint; streamId is not read. The
     * endpoint's cache must already exist, or the frame is dropped. The method renames the device
     * from bytes 3 to 6, stores output power, energy counters, line voltages and currents,
     * refreshes the totals and saves day and minute rows.
     */
    public final void parseHmiFrame(int streamId, int endPoint, byte[] data) {
        if (hmiBuffer == null) {
            hmiBuffer = new HashMap<>();
        }
        // The buffer is reused across frames. It is emptied first, so it then holds only what this
        // frame's swapValue and shiftBytes calls put in before syncChanged receives it.
        hmiBuffer.clear();
        HashMap<Integer, byte[]> cache = dataByDevice.get(endPoint);
        if (cache == null) {
            return;
        }

        //设备名
        updateDevTree(endPoint, "dsp_" + ByteUtils.bytesToHex(data[3], data[4]) + "_hmi_" + ByteUtils.bytesToHex(data[5], data[6]));

        // The mode word from bytes 7 and 8 selects how the three line voltages are stored. Any
        // mode other than 1 or 2 leaves keys 4382, 4384 and 4386 untouched.
        short mode = ByteUtils.bytesToShort(new byte[]{data[7], data[8]});

        //当前输出功率
        byte[] con = new byte[]{data[11], data[12], data[13], data[14]};
        // The four-byte value is divided by 100 and narrowed to short, so 123456 becomes 1234.
        // Results above 32767 wrap when cast.
        short s2 = (short) (ByteUtils.bytesToInt(con) / 100);
        swapValue(cache, hmiBuffer, 4380, ByteUtils.shortToBytes(s2));
        pushTotals();

        // Once every endpoint has reported since the last queryAllDevices clear, the size matches
        // dayCounter and onOutputsReady fires. It fires again on each later report until the map
        // is cleared.
        outputByAddr.put(endPoint, s2);
        if (outputByAddr.size() == dayCounter) {
            ControlDevice device = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (device != null) {
                device.onOutputsReady();
            }
        }

        //总发电量
        shiftBytes(cache, hmiBuffer, 4390, data, 19, 4);

        //月发电量
        shiftBytes(cache, hmiBuffer, 4389, data, 23, 4);

        //日发电量
        shiftBytes(cache, hmiBuffer, 4388, data, 31, 2);

        //昨日发电量
        shiftBytes(cache, hmiBuffer, 4403, data, 33, 2);

        //年发电量
        shiftBytes(cache, hmiBuffer, 4402, data, 35, 4);

        // 线电压：模式1直接取值, 模式2除以根号3
        if (mode == 1) {
            shiftBytes(cache, hmiBuffer, 4382, data, 69, 2);
        } else if (mode == 2) {
            // Mode 2 divides the raw value by 1.732 and truncates, so 3810 becomes 2199.
            short s1 = (short) (int) (ByteUtils.bytesToShort(new byte[]{data[69], data[70]}) / 1.732);
            swapValue(cache, hmiBuffer, 4382, ByteUtils.shortToBytes(s1));
        }
        if (mode == 1) {
            shiftBytes(cache, hmiBuffer, 4384, data, 71, 2);
        } else if (mode == 2) {
            short s1 = (short) (int) (ByteUtils.bytesToShort(new byte[]{data[71], data[72]}) / 1.732);
            swapValue(cache, hmiBuffer, 4384, ByteUtils.shortToBytes(s1));
        }
        if (mode == 1) {
            shiftBytes(cache, hmiBuffer, 4386, data, 73, 2);
        } else if (mode == 2) {
            short s1 = (short) (int) (ByteUtils.bytesToShort(new byte[]{data[73], data[74]}) / 1.732);
            swapValue(cache, hmiBuffer, 4386, ByteUtils.shortToBytes(s1));
        }

        // Per-phase currents at offsets 75, 77 and 79, two bytes each, which pushTotals sums
        // across endpoints.
        shiftBytes(cache, hmiBuffer, 4404, data, 75, 2);
        shiftBytes(cache, hmiBuffer, 4405, data, 77, 2);
        shiftBytes(cache, hmiBuffer, 4406, data, 79, 2);

        syncChanged(hmiBuffer, endPoint);

        // Each frame offers a row to both tables, passing 1800 for the day table and 15 for the
        // minute table.
        saveRecord(true, "photovoltaic_day", endPoint, 1800);
        saveRecord(false, "photovoltaic_minute", endPoint, 15);
        // Called a second time so the totals include the energy and current keys written after the
        // first call.
        pushTotals();
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 1:
                break;
        }
    }

    /**
     * Parses the frame with byte 1 = 4 and byte 2 = 60. dispatchFrame passes the endpoint as
     * streamId, which is used as the cache key. The method stores the state word and rate, sets
     * the flag at key 4401, scales three power figures and feeds five bitfields to the record
     * handlers.
     */
    public final void parseStateFrame(int streamId, byte[] data) {
        if (stateBuffer == null) {
            stateBuffer = new HashMap<>();
        }
        stateBuffer.clear();
        HashMap<Integer, byte[]> cache = dataByDevice.get(streamId);
        if (cache == null) {
            return;
        }
        short state = ByteUtils.bytesToShort(new byte[]{data[5], data[6]});
        stateByAddr.put(streamId, state);
        // State 3 stores 1 and any other state stores 2. Both are positive, so after the first
        // state frame dispatchFrame starts accepting run frames for this endpoint.
        if (state == 3) {
            swapValue(cache, stateBuffer, 4401, new byte[]{(byte) 1});
        } else {
            swapValue(cache, stateBuffer, 4401, new byte[]{(byte) 2});
        }

        short rate = ByteUtils.bytesToShort(new byte[]{data[17], data[18]});
        rateByAddr.put(streamId, rate);

        int val = ByteUtils.bytesToInt(new byte[]{data[29], data[30], data[31], data[32]});
        // Divided by 100 like the output power, so 250000 becomes 2500 at key 4395.
        short s1 = (short) (val / 100);
        swapValue(cache, stateBuffer, 4395, ByteUtils.shortToBytes(s1));

        //视在功率 与输出功率一样的小数点计算方式
        int ap = ByteUtils.bytesToInt(new byte[]{data[33], data[34], data[35], data[36]});
        short s3 = (short) (ap / 100);
        swapValue(cache, stateBuffer, 4394, ByteUtils.shortToBytes(s3));

        // The two-byte value is divided by 10, so 985 becomes 98 at key 4393.
        short s4 = (short) (ByteUtils.bytesToShort(new byte[]{data[37], data[38]}) / 10);
        swapValue(cache, stateBuffer, 4393, ByteUtils.shortToBytes(s4));

        // Status words at bytes 51 to 58 go to the inverter, booster, pv and string handlers, and
        // bytes 61 and 62 go to the line handler. Each word is diffed against that endpoint's
        // previous one.
        applyInverterRegs(streamId, ByteUtils.bytesToShort(new byte[]{data[51], data[52]}));

        applyBoosterRegs(streamId, ByteUtils.bytesToShort(new byte[]{data[53], data[54]}));

        applyPvRegs(streamId, ByteUtils.bytesToShort(new byte[]{data[55], data[56]}));

        applyStringRegs(streamId, ByteUtils.bytesToShort(new byte[]{data[57], data[58]}));

        ByteUtils.bytesToShort(new byte[]{data[59], data[60]});

        applyLineState(streamId, ByteUtils.bytesToShort(new byte[]{data[61], data[62]}));

        // Runs after all five handlers, so the pending set sent to the gateway includes their
        // addPending and removePending calls for this frame.
        saveFiles();
        syncChanged(stateBuffer, streamId);

        saveRecord(true, "photovoltaic_day", streamId, 1800);
        saveRecord(false, "photovoltaic_minute", streamId, 15);
    }

    /**
     * Handles the frame with byte 1 = 4 and byte 2 = 4. Only output power is taken, into key 4380
     * and outputByAddr, with the same scaling as parseHmiFrame; no rows are saved.
     */
    public final void parsePowerFrame(int streamId, byte[] data) {
        if (powerBuffer == null) {
            powerBuffer = new HashMap<>();
        }
        powerBuffer.clear();
        HashMap<Integer, byte[]> cache = dataByDevice.get(streamId);
        if (cache == null) {
            return;
        }
        // Bytes 3 to 6 are divided by 100 with integer truncation, so 250050 becomes 2500.
        int ap = ByteUtils.bytesToInt(new byte[]{data[3], data[4], data[5], data[6]});
        int temp = ap / 100;

        short s = (short) temp;

        swapValue(cache, powerBuffer, 4380, ByteUtils.shortToBytes(s));
        pushTotals();

        // Uses the same readiness check as parseHmiFrame, so either frame type can complete a
        // round.
        outputByAddr.put(streamId, s);
        if (outputByAddr.size() == dayCounter) {
            ControlDevice device = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (device != null) {
                device.onOutputsReady();
            }
        }

        syncChanged(powerBuffer, streamId);
    }

    /**
     * Maps keys 0 to 4 to the values 47 to 51 in timeTable for this device. These are the five
     * two-byte keys that fillTypeTwo creates and parseRunFrame fills from offsets 99 to 107.
     */
    @Override
    public void onDeviceChanged(int deviceId) {
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(0, 47);
        map.put(1, 48);
        map.put(2, 49);
        map.put(3, 50);
        map.put(4, 51);

        timeTable.put(deviceId, map);
    }

    public final void parseAckFrame(byte[] data) {
        ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
    }

    @Override
    public byte[] handleDataSetControl(int port, int endPoint, int dataIndex, byte[] data, byte[] seq, HashMap<Integer, byte[]> buffer) {
        if (dataIndex == 256) {
            // Index 256 carries the rated power. The total has to be recomputed straight away,
            // because distributePower reads the cached sum.
            powerByAddr.put(endPoint, ByteUtils.bytesToShort(data));
            recalcTotalPower();
        }
        return null;
    }

    /**
     * Parses the run frame, whose first byte is 90 to 120; dispatchFrame calls it only while key
     * 4401 is positive. It copies keys 4352 to 4400 and keys 0 to 4 from fixed offsets, converts
     * the run time, diffs five status words and saves rows for the endpoint.
     */
    public final void parseRunFrame(int streamId, int endPoint, byte[] data) {
        if (runBuffer == null) {
            runBuffer = new HashMap<>();
        }
        runBuffer.clear();
        HashMap<Integer, byte[]> cache = dataByDevice.get(endPoint);
        if (cache == null) {
            return;
        }
        int val;

        // Keys 4352 to 4387 lie two bytes apart, with key k at offset 3 + 2 * (k - 4352). So 4379
        // is at offset 57 and 4387 at offset 73.
        shiftBytes(cache, runBuffer, 4352, data, 3, 2);
        shiftBytes(cache, runBuffer, 4353, data, 5, 2);
        shiftBytes(cache, runBuffer, 4354, data, 7, 2);
        shiftBytes(cache, runBuffer, 4355, data, 9, 2);
        shiftBytes(cache, runBuffer, 4356, data, 11, 2);
        shiftBytes(cache, runBuffer, 4357, data, 13, 2);
        shiftBytes(cache, runBuffer, 4358, data, 15, 2);
        shiftBytes(cache, runBuffer, 4359, data, 17, 2);
        shiftBytes(cache, runBuffer, 4360, data, 19, 2);
        shiftBytes(cache, runBuffer, 4361, data, 21, 2);
        shiftBytes(cache, runBuffer, 4362, data, 23, 2);
        shiftBytes(cache, runBuffer, 4363, data, 25, 2);
        shiftBytes(cache, runBuffer, 4364, data, 27, 2);
        shiftBytes(cache, runBuffer, 4365, data, 29, 2);
        shiftBytes(cache, runBuffer, 4366, data, 31, 2);
        shiftBytes(cache, runBuffer, 4367, data, 33, 2);
        shiftBytes(cache, runBuffer, 4368, data, 35, 2);
        shiftBytes(cache, runBuffer, 4369, data, 37, 2);
        shiftBytes(cache, runBuffer, 4370, data, 39, 2);
        shiftBytes(cache, runBuffer, 4371, data, 41, 2);
        shiftBytes(cache, runBuffer, 4372, data, 43, 2);
        shiftBytes(cache, runBuffer, 4373, data, 45, 2);
        shiftBytes(cache, runBuffer, 4374, data, 47, 2);
        shiftBytes(cache, runBuffer, 4375, data, 49, 2);
        shiftBytes(cache, runBuffer, 4376, data, 51, 2);
        shiftBytes(cache, runBuffer, 4377, data, 53, 2);
        shiftBytes(cache, runBuffer, 4378, data, 55, 2);
        shiftBytes(cache, runBuffer, 4379, data, 57, 2);
//        电网总有功功率
        shiftBytes(cache, runBuffer, 4380, data, 59, 2);
//        频率
        shiftBytes(cache, runBuffer, 4381, data, 61, 2);
//        AB相电压
        shiftBytes(cache, runBuffer, 4382, data, 63, 2);
        shiftBytes(cache, runBuffer, 4383, data, 65, 2);
        //        BC相电压
        shiftBytes(cache, runBuffer, 4384, data, 67, 2);
        shiftBytes(cache, runBuffer, 4385, data, 69, 2);
        //        CA相电压
        shiftBytes(cache, runBuffer, 4386, data, 71, 2);
        shiftBytes(cache, runBuffer, 4387, data, 73,2);
        //           日发电量
        shiftBytes(cache, runBuffer, 4388, data, 75, 4);

        //月发电量
        shiftBytes(cache, runBuffer, 4389, data, 79, 4);

        //总发电量
        shiftBytes(cache, runBuffer, 4390, data, 83, 4);

        //总运行时间 0.1h转秒
        val = (int) (ByteUtils.bytesToInt(new byte[]{data[87], data[88], data[89], data[90]}) * 0.1 * 3600.0);
        // Stored as four bytes. A raw 25 becomes 25 * 0.1 * 3600 = 9000 after truncation.
        swapValue(cache, runBuffer, 4391, ByteUtils.intToBytes(val));

        //温度
        shiftBytes(cache, runBuffer, 4392, data, 91, 2);

        //功率因数
        shiftBytes(cache, runBuffer, 4393, data, 93, 2);

        //视在功率
        shiftBytes(cache, runBuffer, 4394, data, 95, 2);

        shiftBytes(cache, runBuffer, 4395, data, 97, 2);

        // Keys 0 to 4 are the fillTypeTwo slots. Bytes 109 and 110 are skipped before the status
        // words at offsets 111 to 120.
        shiftBytes(cache, runBuffer, 0, data, 99, 2);
        shiftBytes(cache, runBuffer, 1, data, 101, 2);
        shiftBytes(cache, runBuffer, 2, data, 103, 2);
        shiftBytes(cache, runBuffer, 3, data, 105, 2);
        shiftBytes(cache, runBuffer, 4, data, 107, 2);

        applyInverterRegs(endPoint, ByteUtils.bytesToShort(new byte[]{data[111], data[112]}));

        applyBoosterRegs(endPoint, ByteUtils.bytesToShort(new byte[]{data[113], data[114]}));

        applyPvRegs(endPoint, ByteUtils.bytesToShort(new byte[]{data[115], data[116]}));

        applyStringRegs(endPoint, ByteUtils.bytesToShort(new byte[]{data[117], data[118]}));

        applyLineState(endPoint, ByteUtils.bytesToShort(new byte[]{data[119], data[120]}));

        // Placed after the five bit handlers, so the gateway's pending set reflects this frame's
        // changes before the remaining keys are copied.
        saveFiles();

        // The last run-frame fields, 4396 to 4400 at offsets 121 to 129, so the frame needs at
        // least 131 bytes.
        shiftBytes(cache, runBuffer, 4396, data, 121, 2);
        shiftBytes(cache, runBuffer, 4397, data, 123, 2);
        shiftBytes(cache, runBuffer, 4398, data, 125, 2);
        shiftBytes(cache, runBuffer, 4399, data, 127, 2);
        shiftBytes(cache, runBuffer, 4400, data, 129, 2);

        syncChanged(runBuffer, endPoint);

        saveRecord(true, "photovoltaic_day", endPoint, 1800);
        saveRecord(false, "photovoltaic_minute", endPoint, 15);
    }

    /**
     * Allocates zeroed slots for keys 4352 to 4406: four bytes for 4388 to 4391 and 4402, one byte
     * for 4401, and two bytes for the rest. saveRecord chooses its decoding from these lengths and
     * reads every key without a null check, so each key in the range must stay present.
     */
    @Override
    public void fillTypeOne(int streamId, HashMap<Integer, byte[]> cache) {
        for (int k = 4352; k <= 4387; k++) {
            cache.put(k, new byte[2]);
        }

        for (int k = 4388; k <= 4391; k++) {
            cache.put(k, new byte[4]);
        }
        for (int k = 4392; k <= 4400; k++) {
            cache.put(k, new byte[2]);
        }

        // Starts as one zero byte, so dispatchFrame rejects run frames until parseStateFrame
        // stores 1 or 2.
        cache.put(4401, new byte[1]);

        cache.put(4402, new byte[4]);

        for (int k = 4403; k <= 4406; k++) {
            cache.put(k, new byte[2]);
        }
    }

    /**
     * Puts two register blocks into PacketSender under 0x610000 + (index << 8) + slot, so index 2
     * gives 0x610200 and 0x610201. Slot 0 starts at 0 with five items whose fourth argument is 2,
     * matching the two-byte keys 0 to 4 of fillTypeTwo. Slot 1 starts at 256 with one item,
     * matching key 256 of fillTypeThree.
     */
    public final void sendSettingBlockA(byte reservoirIndex) {

        List<AttributeItem> list = new ArrayList<>();
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFF0.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFF0.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFF0.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFF0.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFF0.shortValue(), 0, 0, 0));
        RegisterBlock block1 = new RegisterBlock((short) 0x5f, reservoirIndex, (short) (0), (short) list.size(), list);

        PacketSender.getInstance().putRegisterBlock(0x610000 + (reservoirIndex << 8) + 0, block1);
        list = new ArrayList<>();
        list.add(new AttributeItem(true, 4, 2, 2, CommandCodes.CODE_8032.shortValue(), 10000, 10, 1));
        RegisterBlock block2 = new RegisterBlock((short) 0x5f, reservoirIndex, (short) (1 * 256), (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock(0x610000 + (reservoirIndex << 8) + 1, block2);
    }

    /**
     * Builds slots 2 and 3 of the same scheme. The start 0x1000 is 4096, the one-byte key of
     * fillTypeZero, and 0x1100 is 4352, the first key of fillTypeOne.
     */
    public final void sendSettingBlockB(byte b) {
        List<AttributeItem> list = new ArrayList<>();
        list.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        RegisterBlock part1 = new RegisterBlock((short) 0x5f, b, (short) (0x1000), (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock(0x610000 + (b << 8) + 2, part1);

        list = new ArrayList<>();

        // The 55 items below follow keys 4352 to 4406 in order. Their fourth argument runs 36
        // twos, four fours, nine twos, one 1, one 4 and four twos, which matches the byte lengths
        // fillTypeOne allocates. Adding a key in that range means adding an item at the same
        // position.
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8045.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8036.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8033.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));

        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_0080.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_809E.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFF1.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8045.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8036.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8011.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8011.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.CODE_8011.shortValue(), 0, 0, 0));

        // list.size() is passed as the item count, which is 55 here.
        RegisterBlock part2 = new RegisterBlock((short) 0x5f, b, (short) (0x1100), (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock(0x610000 + (b << 8) + 3, part2);
    }

    /**
     * Scratch maps, one per parser. Each is created on first use and cleared at the start of every
     * frame.
     */
    public HashMap<Integer, byte[]> hmiBuffer;

    public HashMap<Integer, byte[]> stateBuffer;

    public HashMap<Integer, byte[]> powerBuffer;

    public HashMap<Integer, byte[]> runBuffer;

    /**
     * Compares the new inverter word with the endpoint's last one over bits 0 to 9. A bit that
     * turns on records its even register and adds it to pending; a bit that turns off records the
     * odd register and removes the even one. For example, last 0b0101 and new 0b0110 give a clear
     * record for 17501 and a set record for 17502, and bit 2 is unchanged.
     */
    public final void applyInverterRegs(int endPoint, short bits) {

        DeviceConfigHandler device = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        // With no handler registered under -1, the new word is not stored either, so the next
        // frame is still compared with the older value.
        if (device != null) {
            short last = 0;
            if (inverterRegStates.containsKey(endPoint)) {
                last = inverterRegStates.get(endPoint);
            }
            int now = device.getTimeSeconds();
            // 记录新的状态数据.
            inverterRegStates.put(endPoint, bits);

            // 按对应bit位置差异进行处理.
            for (int i = 0; i < 10; i++) {
                int on = (bits >> i) & 0x1;
                int off = (last >> i) & 0x1;

                if ((on ^ off) == 1) { // 发现差异, 因为是亦或, 所以1和0互换都能找到变化的bit.
                    byte[] data;
                    if (on == 1) {
                        short key = inverterRegs[i * 2];
                        // The record and the pending entry both use endPoint + 1 as the device
                        // number, so removePending uses the same value.
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(inverterRegs[i * 2]));
                        addPending(now, inverterRegs[i * 2], endPoint + 1, getRegisterType(inverterRegs[i * 2]));
                    } else {
                        short key = inverterRegs[(i * 2) + 1];
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(inverterRegs[(i * 2) + 1]));
                        removePending(inverterRegs[i * 2], endPoint + 1);
                    }

                    // Every changed bit produces its own record, and all records share the
                    // timestamp taken before the loop.
                    device.saveFaultRecord(now, 23808, 1, 1, data);
                }
            }
        }
    }

    /**
     * Same diff as applyInverterRegs, over bits 0 to 8, using boosterRegs and boosterRegStates.
     */
    public final void applyBoosterRegs(int endPoint, short bits) {
        DeviceConfigHandler device = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (device != null) {
            short last = 0;
            if (boosterRegStates.containsKey(endPoint)) {
                last = boosterRegStates.get(endPoint);
            }

            int now = device.getTimeSeconds();

            // 记录新的状态数据.
            boosterRegStates.put(endPoint, bits);

            // 按对应bit位置差异进行处理.
            for (int i = 0; i < 9; i++) {
                int on = (bits >> i) & 0x1;
                int off = (last >> i) & 0x1;

                if ((on ^ off) == 1) { // 发现差异, 因为是亦或, 所以1和0互换都能找到变化的bit.
                    byte[] data;
                    if (on == 1) {
                        short key = boosterRegs[i * 2];
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(boosterRegs[i * 2]));
                        addPending(now, boosterRegs[i * 2], endPoint + 1, getRegisterType(boosterRegs[i * 2]));
                    } else {
                        short key = boosterRegs[(i * 2) + 1];
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(boosterRegs[(i * 2) + 1]));
                        removePending(boosterRegs[i * 2], endPoint + 1);
                    }


                    device.saveFaultRecord(now, 23808, 1, 1, data);
                }
            }
        }
    }

    /**
     * Same diff over bits 0 to 10, using pvRegs and pvRegStates.
     */
    public final void applyPvRegs(int endPoint, short bits) {
        DeviceConfigHandler device = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (device != null) {
            short last = 0;
            if (pvRegStates.containsKey(endPoint)) {
                last = pvRegStates.get(endPoint);
            }
            // 记录新的状态数据.
            pvRegStates.put(endPoint, bits);
            int now = device.getTimeSeconds();

            // 按对应bit位置差异进行处理.
            for (int i = 0; i < 11; i++) {
                int on = (bits >> i) & 0x1;
                int off = (last >> i) & 0x1;

                if ((on ^ off) == 1) { // 发现差异, 因为是亦或, 所以1和0互换都能找到变化的bit.
                    byte[] data;
                    if (on == 1) {
                        short key = pvRegs[i * 2];
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(pvRegs[i * 2]));
                        addPending(now, pvRegs[i * 2], endPoint + 1, getRegisterType(pvRegs[i * 2]));
                    } else {
                        short key = pvRegs[(i * 2) + 1];
                        data = buildAndEncode(now, key, endPoint + 1, getRegisterType(pvRegs[(i * 2) + 1]));
                        removePending(pvRegs[i * 2], endPoint + 1);
                    }


                    device.saveFaultRecord(now, 23808, 1, 1, data);
                }
            }
        }
    }

    /**
     * Same diff over bits 0 to 8 with stringRegs, except that bits whose pair holds a 0 are
     * skipped. The new word is still stored, so a later change of such a bit is also ignored.
     */
    public final void applyStringRegs(int endPoint, short bits) {
        DeviceConfigHandler device = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (device != null) {
            short last = 0;
            if (stringRegStates.containsKey(endPoint)) {
                last = stringRegStates.get(endPoint);
            }
            // 记录新的状态数据.
            stringRegStates.put(endPoint, bits);
            int now = device.getTimeSeconds();

            // 按对应bit位置差异进行处理.
            for (int i = 0; i < 9; i++) {
                int on = (bits >> i) & 0x1;
                int off = (last >> i) & 0x1;

                if ((on ^ off) == 1) { // 发现差异, 因为是亦或, 所以1和0互换都能找到变化的bit.

                    // For example, a change of bit 3 lands on indexes 6 and 7, both 0, so nothing
                    // is recorded or added to pending.
                    if (stringRegs[i * 2] != 0 && stringRegs[(i * 2) + 1] != 0) { // 寄存器为0的位无效.
                        byte[] data;
                        if (on == 1) {
                            short key = stringRegs[i * 2];
                            data = buildAndEncode(now, key, endPoint + 1, getRegisterType(stringRegs[i * 2]));
                            addPending(now, stringRegs[i * 2], endPoint + 1, getRegisterType(stringRegs[i * 2]));
                        } else {
                            short key = stringRegs[(i * 2) + 1];
                            data = buildAndEncode(now, key, endPoint + 1, getRegisterType(stringRegs[(i * 2) + 1]));
                            removePending(stringRegs[i * 2], endPoint + 1);
                        }


                        device.saveFaultRecord(now, 23808, 1, 1, data);
                    }
                }
            }
        }
    }

    /**
     * Diffs the line word for bit 3 and bits 4 to 12 against the last stored word. Bits 0 to 2 and
     * 13 to 15 are not examined.
     */
    public final void applyLineState(int endPoint, short bits) {
        DeviceConfigHandler device = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (device != null) {
            short last = 0;
            if (lineRegStates.containsKey(endPoint)) {
                last = lineRegStates.get(endPoint);
            }
            // Handles bit 3 (lineRegs[0] and [1]), which the loop below leaves out. It must run
            // before lineRegStates is overwritten, because it compares against the old value
            // passed in as last.
            applyLineBit(device, endPoint, bits, last, 3, 0);
            // 记录新的状态数据.
            lineRegStates.put(endPoint, bits);
            int now = device.getTimeSeconds();

            // 按对应bit位置差异进行处理, 从第4位开始.
            for (int i = 4; i < 13; i++) {
                int on = (bits >> i) & 0x1;
                int off = (last >> i) & 0x1;

                if ((on ^ off) == 1) {
                    // Bit i maps to lineRegs[(i - 3) * 2]. For example, bit 8 uses indexes 10 and
                    // 11, and bit 12 uses 18 and 19. Bits 4 to 6 and 10 land on zero pairs and
                    // are skipped.
                    int j = (i - 3) * 2;
                    if (lineRegs[j] != 0 && lineRegs[j + 1] != 0) { // 寄存器为0的位无效.
                        byte[] data;
                        if (on == 1) {
                            data = buildAndEncode(now, lineRegs[j], endPoint + 1, getRegisterType(lineRegs[j]));
                            addPending(now, lineRegs[j], endPoint + 1, getRegisterType(lineRegs[j]));
                        } else {
                            data = buildAndEncode(now, lineRegs[j + 1], endPoint + 1, getRegisterType(lineRegs[j + 1]));
                            removePending(lineRegs[j], endPoint + 1);
                        }
                        device.saveFaultRecord(now, 23808, 1, 1, data);
                    }
                }
            }
        }
    }

    /**
     * Records the change of bit i using the pair lineRegs[j] and lineRegs[j + 1]. bits and last
     * must be the new and previous words; applyLineState passes them before it stores the new one.
     */
    public final void applyLineBit(DeviceConfigHandler device, int endPoint, short bits, short last, int i, int j) {
        int on = (bits >> i) & 0x1;
        int off = (last >> i) & 0x1;
        int now = device.getTimeSeconds();
        if ((on ^ off) == 1) { // 发现差异, 因为是亦或, 所以1和0互换都能找到变化的bit.
            byte[] temp;
            if (on == 1) {
                temp = buildAndEncode(now, lineRegs[j], endPoint + 1, getRegisterType(lineRegs[j]));
                addPending(now, lineRegs[j], endPoint + 1, getRegisterType(lineRegs[j]));
            } else {
                temp = buildAndEncode(now, lineRegs[j + 1], endPoint + 1, getRegisterType(lineRegs[j + 1]));
                removePending(lineRegs[j], endPoint + 1);
            }

            device.saveFaultRecord(now, 23808, 1, 1, temp);
        }
    }

    /**
     * Returns type 0 for 17500 to 17575, which covers every inverter, booster, pv and string
     * register and line pair 0. The other line registers and any other key give 1.
     */
    public byte getRegisterType(short reg) {
        return (reg >= 17500 && reg <= 17575) ? (byte) 0 : (byte) 1;
    }

    /**
     * Returns 0 when no state frame has arrived for the endpoint.
     */
    public int getLastRate(int endPoint) {
        if (rateByAddr.get(endPoint) != null) {
            return rateByAddr.get(endPoint);
        }
        return 0;
    }

    /**
     * Returns false for every endpoint. updateOnlineStatus sets the 23808 device's flag from key
     * 4096.
     */
    @Override
    public boolean isDeviceOnline(int endPoint) {
        return false;
    }

    /**
     * Sends a short request to each device number i from 1 to dayCounter, via endpoint 24320 + i -
     * 1, with tag 0 and timeout 300.
     */
    public void queryAllDevices() {
        // Clearing first means onOutputsReady fires only after every endpoint has answered this
        // round.
        outputByAddr.clear();
        int addr = 24320;
        for (byte i = 1; i <= dayCounter; i++) {
            byte[] data = new byte[]{(byte) i, 4, 11, -68, 0, 2, 0, 0};
            encodeChecksum(data);
            sendRaw(addr, 0, data, 300);
            addr++;
        }
    }

    public int getLastState(int endPoint) {
        if (stateByAddr.get(endPoint) != null) {
            return stateByAddr.get(endPoint);
        }
        return 0;
    }

    /**
     * Loads the stored key 256 for the endpoint, or two zero bytes when nothing is stored. The
     * value goes into the cache and powerByAddr, and totalPowerSum is rebuilt. loadValue is called
     * twice, once per use.
     */
    @Override
    public void fillTypeThree(int streamId, HashMap<Integer, byte[]> cache) {
        cache.put(256, loadValue(streamId, 256, new byte[2]));

        powerByAddr.put(streamId, ByteUtils.bytesToShort(loadValue(streamId, 256, new byte[2])));
        recalcTotalPower();
    }

    /**
     * True if any endpoint's key 4096 holds 1. The 0xFF that polling writes is -1 as a byte and
     * does not count.
     */
    public boolean anyDeviceOn() {
        for (int i = 0; i < dayCounter; i++) {
            byte[] state = getData(24320 + i, 4096);
            if (state[0] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts key 4096 at 0xFF, the same value that buildPacket writes on each poll.
     */
    @Override
    public void fillTypeZero(int streamId, HashMap<Integer, byte[]> cache) {
        cache.put(4096, new byte[]{(byte) 0XFF});//缓存，接口
    }

    /**
     * Hands the whole pending set to the 23808 device under 95, the same value passed as 0x5f to
     * every RegisterBlock here. Nothing happens if that device is absent.
     */
    @Override
    public void saveFiles() {
        ControlDevice gw = (ControlDevice) MainService.getInstance().getDevices().get(23808);
        if (gw != null) {
            gw.syncPendingCommands(95, pendingCommands);
        }
    }

    /**
     * Names for keys 4352 to 4406, 55 in all. onMapUpdate and saveRecord take both keys and column
     * names from this map, so a key without an entry is neither published nor saved.
     */
    public final void initFieldNames() {
        this.fieldNames.put(4352, "dcInstallPower");
        this.fieldNames.put(4353, "acRatePower");
        this.fieldNames.put(4354, "rateInAcPower");
        this.fieldNames.put(4355, "dcTotalPower");
        this.fieldNames.put(4356, "dCVol1");
        this.fieldNames.put(4357, "dcPower1");
        this.fieldNames.put(4358, "dcVol2");
        this.fieldNames.put(4359, "dcPower2");
        this.fieldNames.put(4360, "dcVol3");
        this.fieldNames.put(4361, "dcPower3");
        this.fieldNames.put(4362, "dcVol4");
        this.fieldNames.put(4363, "dcPower4");
        this.fieldNames.put(4364, "dcVol5");
        this.fieldNames.put(4365, "dcPower5");
        this.fieldNames.put(4366, "dcVol6");
        this.fieldNames.put(4367, "dcPower6");
        this.fieldNames.put(4368, "dcVol7");
        this.fieldNames.put(4369, "dcPower7");
        this.fieldNames.put(4370, "dcVol8");
        this.fieldNames.put(4371, "dcPower8");
        this.fieldNames.put(4372, "dcVol9");
        this.fieldNames.put(4373, "dcPower9");
        this.fieldNames.put(4374, "dcVol10");
        this.fieldNames.put(4375, "dcPower10");
        this.fieldNames.put(4376, "dcVol11");
        this.fieldNames.put(4377, "dcPower11");
        this.fieldNames.put(4378, "dcVol12");
        this.fieldNames.put(4379, "dcPower12");
        this.fieldNames.put(4380, "totalPower");
        this.fieldNames.put(4381, "freq");
        this.fieldNames.put(4382, "volAB");
        this.fieldNames.put(4383, "powerA");
        this.fieldNames.put(4384, "VolBC");
        this.fieldNames.put(4385, "powerB");
        this.fieldNames.put(4386, "VolCA");
        this.fieldNames.put(4387, "powerC");
        this.fieldNames.put(4388, "dayKWH");
        this.fieldNames.put(4389, "monthKWH");
        this.fieldNames.put(4390, "totalKWH");
        this.fieldNames.put(4391, "totalRunTime");
        this.fieldNames.put(4392, "temp");
        this.fieldNames.put(4393, "powerFactor");
        this.fieldNames.put(4394, "appaPower");
        this.fieldNames.put(4395, "inAcPower");
        this.fieldNames.put(4396, "inv1State");
        this.fieldNames.put(4397, "inv2State");
        this.fieldNames.put(4398, "inv3State");
        this.fieldNames.put(4399, "factoryCode");
        this.fieldNames.put(4400, "subSysNum");
        this.fieldNames.put(4401, "state");
        this.fieldNames.put(4402, "yearKWH");
        this.fieldNames.put(4403, "yestodayKWH");
        this.fieldNames.put(4404, "curA");
        this.fieldNames.put(4405, "curB");
        this.fieldNames.put(4406, "curC");
    }

    @Override
    public void handleCommandResult(int streamId, int endPoint, int cmd, byte[] data) {
        // Results with streamId 0 are dropped. For any other value the endpoint is marked connected
        // before its frame is parsed.
        if (streamId != 0) {
            updateConnectState(streamId, endPoint, true);
            dispatchFrame(streamId, endPoint, data);
        }
    }

    /**
     * Classifies a reply by its first three bytes. Run frames need a first byte of 90 to 120, byte
     * 1 = 3 and byte 2 = -128 (0x80). The 62/6 test comes before the byte-1 = 4 family, and frames
     * that match no test are ignored.
     */
    public final void dispatchFrame(int streamId, int endPoint, byte[] data) {
        if (data[0] >= 90 && data[0] <= 120 && data[1] == 3 && data[2] == -128) {
            // Key 4401 starts at zero and becomes 1 or 2 in parseStateFrame, so run frames are
            // parsed only after the endpoint's first state frame.
            boolean state = getData(endPoint, 4401)[0] > 0;
            if (state) {
                this.parseRunFrame(streamId, endPoint, data);
            }
        } else if (data[0] == 62 && data[1] == 6) {
            this.parseAckFrame(data);
        } else if (data[1] == 4 && data[2] == 78) {
            this.parseHmiFrame(streamId, endPoint, data);
        } else if (data[1] == 4 && data[2] == 60) {
            // parseStateFrame and parsePowerFrame receive the endpoint in their streamId parameter
            // and use it as the cache key.
            this.parseStateFrame(endPoint, data);
        } else if (data[1] == 4 && data[2] == 4) {
            this.parsePowerFrame(endPoint, data);
        }
    }

    // 控制逻辑
    public void switchAll(boolean enabled) {
        // Commands every enabled endpoint whose last state differs from the target. Enabling puts
        // 0xBE in the second value byte and targets state 3; disabling puts 0xDE there and targets
        // 0. Endpoints with no state entry are skipped.
        byte[] data = new byte[2];
        int target;
        if (enabled) {
            data[1] = (byte) 0xBE;
            target = 3;
        } else {
            data[1] = (byte) 0xDE;
            target = 0;
        }

        int addr = 24320;
        // Walks endpoints 24320 upward, one per counted device. addr advances even when an
        // endpoint is skipped, so positions stay aligned with the count.
        for (int i = 0; i < dayCounter; i++) {
            if (enabledByAddr.get(addr) != null && enabledByAddr.get(addr)) {
                Short status = stateByAddr.get(addr);
                if (status != null) {
                    int state = status;
                    if (state != target) {
                        byte[] page = new byte[8];
                        // The device number is the low byte of addr plus one, so addr 24321
                        // becomes 2.
                        page[0] = (byte) (addr + (byte) 1);
                        page[1] = 6;
                        page[2] = (byte) (0x0B);
                        page[3] = (byte) (0xBE);
                        page[4] = data[0];
                        page[5] = data[1];
                        page[6] = (byte) 0;
                        page[7] = (byte) 0;
                        encodeChecksum(page);

                        sendRaw(addr, 0, page, 300);
                    }
                }
            }

            addr++;
        }
    }

    /**
     * Zeroed two-byte slots for keys 0 to 4. parseRunFrame fills them from offsets 99 to 107, and
     * they match slot 0 of sendSettingBlockA.
     */
    @Override
    public void fillTypeTwo(int streamId, HashMap<Integer, byte[]> cache) {
        for (int k = 0; k <= 4; k++) {
            cache.put(k, new byte[2]);
        }
    }

    /**
     * Single-endpoint form of switchAll. It sends only if the endpoint is enabled and has a known
     * state that differs from 3 when enabling or 0 when disabling. The device number is endPoint +
     * 1 cast to byte.
     */
    public void switchDevice(int endPoint, boolean enabled) {
        byte[] data = new byte[2];
        int target;
        if (enabled) {
            data[1] = (byte) 0xBE;
            target = 3;
        } else {
            data[1] = (byte) 0xDE;
            target = 0;
        }

        if (enabledByAddr.get(endPoint) != null && enabledByAddr.get(endPoint)) {
            Short status = stateByAddr.get(endPoint);
            if (status != null) {
                int state = status;
                if (state != target) {
                    byte[] page = new byte[8];
                    page[0] = (byte) (endPoint + 1);
                    page[1] = 6;
                    page[2] = (byte) (0x0B);
                    page[3] = (byte) (0xBE);
                    page[4] = data[0];
                    page[5] = data[1];
                    page[6] = (byte) 0;
                    page[7] = (byte) 0;
                    encodeChecksum(page);

                    sendRaw(endPoint, 0, page, 300);
                }
            }
        }
    }

    /**
     * Splits a requested power across enabled endpoints in proportion to their ratings. Each share
     * becomes a 0 to 10000 fraction of that endpoint's rating and is sent only where the rate
     * reading differs in its hundreds. Any exception is logged, and the remaining endpoints are
     * not processed.
     */
    public void distributePower(int power) {
        try {
            // Reads the cached total, so recalcTotalPower must have run after the latest rating or
            // enable change.
            int sum = totalPowerSum;

            if (sum > 0) {
                int addr = 24320;

                for (int i = 0; i < dayCounter; i++) {
                    if (powerByAddr.get(addr) != null && enabledByAddr.get(addr) != null && enabledByAddr.get(addr)) {
                        short base = powerByAddr.get(addr);
                        if (base != 0) {
                            // For example, power 3000 with ratings 4000 and 2000 (sum 6000) gives
                            // shares of 2000 and 1000, each 5000 after scaling to 10000. The share
                            // is truncated before scaling. A negative power gives negative values,
                            // which the range check below drops.
                            int part = (int) ((int) (power * base * 1.0F / sum) * 10000 * 1.0F / base);
                            if (part > 10000) {
                                part = 10000;
                            }

                            byte[] data = ByteUtils.intToBytes(part);
                            Short rate = rateByAddr.get(addr);
                            if (part >= 0 && part <= 10000) {
                                // A null rate, from an endpoint with no state frame yet, also
                                // blocks the send. For example, rate 5050 and part 5099 share 50
                                // in the hundreds, so nothing is sent.
                                if (rate != null && ((rate / 100)) != (part / 100)) { // 百分比未变化，就不发送指令
                                    byte[] page = new byte[8];
                                    page[0] = (byte) (addr + 1);
                                    page[1] = 6;
                                    page[2] = (byte) (0x0B);
                                    page[3] = (byte) (0xEB);
                                    page[4] = data[2];
                                    page[5] = data[3];
                                    page[6] = (byte) 0;
                                    page[7] = (byte) 0;
                                    encodeChecksum(page);

                                    sendRaw(addr, 0, page, 300);
                                }

                            }
                        }
                    }
                    addr++;
                }
            }
        } catch (Exception ex) {
            // The logged label is setPvOutPutPower, so log searches must use that text.
            LogHelper.error(getClass(), "setPvOutPutPower-Exception:" + ex.getMessage());
        }
    }

    /**
     * Changes the output of one endpoint by offsetWatt. The first endpoint in address order that
     * has rate, rating and output readings, and whose new fraction differs from its rate in the
     * hundreds, gets the command, and the loop stops there. When increasing, endpoints already at
     * 10000 are passed over; when decreasing, endpoints at 0 are passed over.
     */
    public void adjustOutput(int offsetWatt, boolean inc) {
        for (int i = 0; i < dayCounter; i++) {
            Short status = rateByAddr.get(24320 + i);
            // The empty branches skip endpoints missing a rate, a rating or an output reading.
            if (status == null) {

            } else if (powerByAddr.get(24320 + i) == null) {

            } else if (outputByAddr.get(24320 + i) == null) {

            } else {
                int rate = status;
                if (inc) {
                    if (rate == 10000) {
                    } else if (powerByAddr.get(24320 + i) > 0) {
                        // 增加
                        int power = 0;
                        // For example, output 3000, offsetWatt 500 and rating 5000 give 3500,
                        // which is 7000 of 10000. With rate 6000 the hundreds differ (60 against
                        // 70), so the command is sent.
                        power = outputByAddr.get(24320 + i) + offsetWatt;
                        // 整转百分比小数点后两位
                        if (power < 0) {
                            power = 0;
                        }

                        // Clamped to 10000 when the new output exceeds the rating. power was
                        // floored at 0 just before, so per is never negative.
                        int per = (int) (10000 * power * 1F / powerByAddr.get(24320 + i));
                        if (per > 10000) {
                            per = 10000;
                        }

                        byte[] single = new byte[8];

                        byte[] data = ByteUtils.intToBytes(per);
                        Short r = rateByAddr.get(24320 + i);
                        if (per >= 0 && per <= 10000) {
                            if (r != null && ((r / 100)) != (per / 100)) { // 百分比未变化，就不发送指令
                                byte busAddr = (byte) (24320 + i + 1);
                                single[0] = busAddr;
                                single[1] = 6;
                                single[2] = 11;
                                single[3] = -21;
                                single[4] = data[2];
                                single[5] = data[3];
                                single[6] = 0;
                                single[7] = 0;
                                encodeChecksum(single);

                                sendRaw(24320 + i, 0, single, 300);
                                // Only one endpoint is changed per call.
                                break;
                            }
                        }
                    }
                } else {
                    if (rate == 0) {
                    } else if (powerByAddr.get(24320 + i) > 0) {
                        // 减少
                        int power = 0;
                        // Decreasing works the same way, with the offset subtracted and the result
                        // floored at 0. For example, output 1000 less 1500 gives 0 and a fraction
                        // of 0.
                        power = outputByAddr.get(24320 + i) - offsetWatt;
                        if (power < 0) {
                            power = 0;
                        }

                        int per = (int) (10000 * power * 1F / powerByAddr.get(24320 + i));
                        if (per > 10000) {
                            per = 10000;
                        }

                        byte[] single = new byte[8];

                        byte[] data = ByteUtils.intToBytes(per);
                        Short r = rateByAddr.get(24320 + i);
                        if (per >= 0 && per <= 10000) {
                            if (r != null && ((r / 100)) != (per / 100)) { // 百分比未变化，就不发送指令
                                byte busAddr = (byte) (24320 + i + 1);
                                single[0] = busAddr;
                                single[1] = 6;
                                single[2] = 11;
                                single[3] = -21;
                                single[4] = data[2];
                                single[5] = data[3];
                                single[6] = 0;
                                single[7] = 0;
                                encodeChecksum(single);

                                sendRaw(24320 + i, 0, single, 300);
                                break;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Counts endpoints whose key 4096 holds 1 and reports the result to the 23808 device. If all
     * hold 1, key 4495 is set to 1 and the device is online. If only some do, 4495 is set to 0 but
     * the device stays online; if none do, 4495 is 0 and the device is offline. With dayCounter 0
     * the sum equals the count, so 4495 becomes 1 and the device is marked online.
     */
    public final void updateOnlineStatus() {
        ControlDevice device = (ControlDevice) MainService.getInstance().getDevices().get(23808);
        if (device != null) {
            int sum = 0;
            for (int i = 0; i < dayCounter; i++) {
                byte[] state = getData(24320 + i, 4096);
                if (state[0] == 1) {
                    sum += 1;
                }
            }

            if (sum == dayCounter) {
                device.setValueAndSend(23808, 4495, new byte[]{1});
                device.setOnline(true);
            } else {
                device.setValueAndSend(23808, 4495, new byte[]{0});
                if (sum > 0) {
                    device.setOnline(true);
                } else {
                    device.setOnline(false);
                }
            }
        }
    }

    /**
     * Clears the shared instance after the base release, so later getInstance calls construct a
     * new store.
     */
    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Sums the ratings of endpoints 24320 to 24320 + dayCounter - 1 that are enabled and have a
     * rating. For example, ratings 5000, 3000 (disabled) and 2000 give 7000.
     */
    public void recalcTotalPower() {

        int sum = 0;
        int i = 0;
        int end = 24320;
        while (i < dayCounter) {

            if (enabledByAddr.get(end) != null && enabledByAddr.get(end) && powerByAddr.get(end) != null) {
                int power = powerByAddr.get(end);
                sum += power;
            }

            i++;
            end++;
        }

        totalPowerSum = sum;

    }


    /**
     * Converts each named key 4352 to 4406 of the endpoint's cache into a column value, then
     * writes through updateDayTable or updateMinuteTable with timeSpan. Decoding follows slot
     * length: one byte as signed, two as short, four as int, and any other length as 0. Nothing is
     * written when the endpoint has no cache.
     */
    public final void saveRecord(boolean day, String tableName, int endPoint, int timeSpan) {

        HashMap<Integer, byte[]> cache = dataByDevice.get(endPoint);
        if (cache == null) {
            return;
        }

        ContentValues values = new ContentValues();
        int key = 4352;

        while (key <= 4406) {
            if (fieldNames.get(key) != null) {

                // Reading groups.length requires the slot that fillTypeOne created; a missing key
                // would fail here.
                byte[] groups = cache.get(key);
                int val = 0;

                switch (groups.length) {
                    case 1:
                        val = cache.get(key)[0];
                        break;
                    case 2:
                        val = ByteUtils.bytesToShort(cache.get(key));
                        break;
                    case 4:
                        val = ByteUtils.bytesToInt(cache.get(key));
                        break;
                }

                values.put(fieldNames.get(key), val);
            }
            key++;
        }

        if (day) {
            updateDayTable(tableName, endPoint, values, timeSpan);
        } else {
            updateMinuteTable(tableName, endPoint, values, timeSpan);
        }
    }

    public final void pushTotals() {

        // With dayCounter 0 nothing is sent, not even zero totals.
        if (dayCounter == 0) {
            return;
        }
        ControlDevice device = (ControlDevice) MainService.getInstance().getDevices().get(23808);

        if (device != null) {
            int sum = 0;
            int dayKWH = 0;
            int monthKWH = 0;
            int yearKWH = 0;
            int totalKWH = 0;
            int yearCurrent = 0;

            short curA = 0;
            short curB = 0;
            short curC = 0;

            int i = 0;
            HashMap<Integer, byte[]> sub;

            while (i < dayCounter) {
                sub = dataByDevice.get(24320 + i);
                if (sub != null) {
                    sum += ByteUtils.bytesToShort(sub.get(4380));

                    dayKWH += ByteUtils.bytesToInt(sub.get(4388));
                    // The month, year and total counters are multiplied by 10 per endpoint, but
                    // the day counter is not. For example, two endpoints with month values 120 and
                    // 80 add up to 2000.
                    monthKWH += ByteUtils.bytesToInt(sub.get(4389)) * 10;
                    yearKWH += ByteUtils.bytesToInt(sub.get(4402)) * 10;
                    totalKWH += ByteUtils.bytesToInt(sub.get(4390)) * 10;
                    yearCurrent += ByteUtils.bytesToShort(sub.get(4403));

                    // The currents accumulate as short and wrap past 32767, because compound
                    // assignment narrows each sum.
                    curA += ByteUtils.bytesToShort(sub.get(4404));
                    curB += ByteUtils.bytesToShort(sub.get(4405));
                    curC += ByteUtils.bytesToShort(sub.get(4406));
                }

                i++;
            }

            // The sum of key 4403 is passed in the sixth position, as yearCurrent.
            device.updateTotals(sum, dayKWH, monthKWH, yearKWH, totalKWH, yearCurrent, curA, curB, curC);
        }


    }
}
