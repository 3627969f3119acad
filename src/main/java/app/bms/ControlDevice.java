/*
 * Acts as the in-memory hub of the EMS controller: other device handlers push alarms, faults,
 * system status and PV totals into its public fields and bit sets, and hand it their
 * pending-command sets. One shared instance is built through getInstance and dropped by release.
 * The inherited bus hooks return null or false or do nothing. The history hooks are served from
 * the database: row counts come from DataBasePort under port key 9, and records and log entries
 * come from the system config handler under key -1. Both kinds are joined into 15-byte records for
 * the history replies.
 */
package app.bms;

import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import app.device.control.HistoryQueryHandler;
import app.obrotra.DataBasePort;
import app.protocol.CanCommand;
import app.protocol.FaultRecord;

/**
 * The EMS control device at 0x5D00 (23808). It polls nothing itself. Its data map under 0x5D00
 * holds what the other handlers read: the device counts 51 (diesel), 52 (PV), 292 (meters),
 * 293 (BMS clusters) and 300 (PCS) and the EPM auto-status gate 295, which the client sets and
 * which are kept across restarts; the log counters 4102-4105 that DataBasePort writes; and the
 * PV all-online flag 4495. The handlers report their pending commands, alarm and fault states,
 * the system status and the PV totals to it, and system events are logged through it. It keeps
 * the records: a history search (0xD8) reads history modes 0-2 from the fault table and the
 * operation log (mode 3) from the user log table.
 */
public class ControlDevice extends HistoryQueryHandler {

    /**
     * Set only by getInstance and reset to null by release. It is volatile so that the unlocked
     * first check in getInstance sees a fully built object published by another thread.
     */
    public static volatile ControlDevice instance;
    /**
     * The pending commands of each device type, under the type prefix its handler passes.
     */
    public final HashMap<Integer, SparseArray<FaultRecord>> pendingByType = new HashMap<>();
    /**
     * BMS clusters with an alarm or a warning, by cluster index. Both stay set once raised.
     */
    public final BitSet bmsAlarms = new BitSet();
    public final BitSet bmsWarnings = new BitSet();
    /**
     * PCS units in fault state, by the low byte of their id. Control is locked while any is set.
     */
    public final BitSet pcsFaults = new BitSet();
    /**
     * Raised by handlePcsAlarm; nothing in this class clears it.
     */
    public boolean pcsAlarm = false;
    /**
     * meterForward and meterData are plain fields set by their setters; meterData holds the last
     * payload array as passed, not a copy.
     */
    public boolean meterForward = false;
    public byte[] meterData;
    /**
     * Whether any PV device is online, as last set by setOnline.
     */
    public boolean online = false;
    /**
     * soc, soh and ebox are overwritten together by updateSystemStatus.
     */
    public short soc;
    public short soh;
    public short ebox;
    /**
     * The PV figures below are overwritten together by updateTotals; each call replaces the
     * previous values rather than adding to them.
     */
    public int pvPower;
    public int dayKWH;
    public int monthKWH;
    public int yearKWH;
    public int totalKWH;
    public int yearCurrent;
    public short curA;
    public short curB;
    public short curC;

    public ControlDevice(Context context) {
        super(context);
    }

    /**
     * Double-checked locking: the fast path returns the existing instance without taking the lock.
     * Only the first caller, or the first caller after release, builds one under the class lock,
     * and the context of that call is the one kept.
     */
    public static ControlDevice getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (ControlDevice.class) {
            if (instance == null) {
                instance = new ControlDevice(context);
            }
        }
        return instance;
    }

    //各设备类型的待请求命令集
    public void syncPendingCommands(int type, SparseArray<FaultRecord> commands) {
        // Stores the array reference as given, replacing any earlier set for the same type, so
        // later changes the handler makes to that array are seen here.
        pendingByType.put(type, commands);
    }

    /**
     * Logs a system event in the user log (level 3) under 0x5D00, the way EpmStatsDevice.sendControl
     * logs its own.
     */
    public void notifyEvent(short code) {
        // The system config handler lives under key -1; without it the event is dropped silently.
        // Its clock gives the timestamp used both for the record and inside the encoded entry.
        DeviceConfigHandler handler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (handler != null) {
            int timestamp = handler.getTimeSeconds();
            handler.saveFaultRecord(timestamp, 0x5D00, 1, 1, buildAndEncode(timestamp, code, 19969, (byte) 3));
        }
    }

    public boolean isControlLocked() {
        // True while at least one bit in pcsFaults is set; clearing the last fault unlocks
        // control.
        return !pcsFaults.isEmpty();
    }

    public void setMeterForward(boolean forward) {
        meterForward = forward;
    }

    //电表转发的原始数据
    public void onMeterData(byte[] payload) {
        meterData = payload;
    }

    public void handlePcsAlarm() {
        pcsAlarm = true;
    }

    public void setPcsFaultState(int deviceId, boolean fault) {
        // Only the low byte of the id selects the bit, so ids 0x0103 and 0x0203 both map to bit 3
        // and share one fault state.
        pcsFaults.set(deviceId & 0xFF, fault);
    }

    public void updateSystemStatus(short soc, short soh, short ebox) {
        this.soc = soc;
        this.soh = soh;
        this.ebox = ebox;
    }

    public void setBmsAlarm(int index, boolean alarm) {
        // Sets or clears the cluster's alarm bit as alarm says, whereas setBmsWarning can only set
        // its bit.
        bmsAlarms.set(index, alarm);
    }

    public void setBmsWarning(int index) {
        bmsWarnings.set(index);
    }

    /**
     * Every polled PV device has reported its output in this round.
     */
    public void onOutputsReady() {
    }

    //任一光伏设备在线
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Replaces all nine PV figures at once with the caller's values; nothing is summed here.
     */
    public void updateTotals(int power, int dayKWH, int monthKWH, int yearKWH, int totalKWH, int yearCurrent, short curA, short curB, short curC) {
        this.pvPower = power;
        this.dayKWH = dayKWH;
        this.monthKWH = monthKWH;
        this.yearKWH = yearKWH;
        this.totalKWH = totalKWH;
        this.yearCurrent = yearCurrent;
        this.curA = curA;
        this.curB = curB;
        this.curC = curC;
    }

    /**
     * This hook and the bus-facing hooks below return null or false, or do nothing: this device
     * has no address map, packets or connection state of its own.
     */
    @Override
    public Integer getDeviceId(int address) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    @Override
    public CanCommand buildPacket(int address, int cmd) {
        return null;
    }

    @Override
    public Integer getPrimaryKey() {
        return null;
    }

    @Override
    public void onConnectChanged(int ip, int key, boolean value) {
    }

    @Override
    public List<Byte> getByteListFor(int address) {
        return null;
    }

    @Override
    public void handleDeviceMessage(Message msg) {
    }

    /** The fault table's row count after each record written: the count of history modes 0-2. */
    @Override
    public void onCodeReceived(short count) {
        // All three history modes read the same fault table, so one row count limits each of them.
        mode0Limit = count;
        mode1Limit = count;
        mode2Limit = count;
    }

    /** The user log table's row count after each entry written: the count of the operation log. */
    @Override
    public void onRecordLimit(short limit) {
        logLimit = limit;
    }

    @Override
    public short fetchMode0Limit() {
        // The three mode fetches count the same table; a missing database port yields -1.
        return countRows("fault_warn_table");
    }

    @Override
    public short fetchMode1Limit() {
        return countRows("fault_warn_table");
    }

    @Override
    public short fetchMode2Limit() {
        return countRows("fault_warn_table");
    }

    @Override
    public short fetchLogLimit() {
        return countRows("user_log_table");
    }

    private short countRows(String table) {
        DataBasePort database = (DataBasePort) MainService.getInstance().getPortMap().get(9);
        // Port key 9 holds the DataBasePort. The count is cast to short, so a count above 32767
        // wraps negative, e.g. 40000 becomes -25536.
        return database == null ? -1 : (short) database.countRows(table);
    }

    /** A history record fetch that no bus carries: count records from the cursor, read from the fault table. */
    @Override
    public void onCommandEcho(int cursor, int count) {
        DeviceConfigHandler config = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        // A missing config handler and a null result both become an empty list, so the reply still
        // goes out, with zero records and no data bytes.
        List<byte[]> records = config == null ? null : config.queryFaultLogs(cursor, count);
        if (records == null) records = new ArrayList<>();
        // The record count is the number actually returned, which is below the count asked for
        // when the table ends first; the cursor is passed back unchanged.
        handleRecordResponse(0x5D00, join(records), (short) records.size(), cursor);
    }

    /** The operation log's entries from start up to end, read from the user log table and sent in one batch. */
    @Override
    public void onBatchMessage(int start, int end, List<byte[]> dataList) {
        DeviceConfigHandler config = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        // The count asked for is end - start, e.g. start 10 and end 25 fetches up to 15 entries
        // beginning at entry 10.
        List<byte[]> records = config == null ? null : config.queryUserLogs(start, end - start);
        if (records == null) records = new ArrayList<>();
        sendRecordBatch(join(records), records.size());
        // The flag is cleared only after the batch has been handed to sendRecordBatch, including
        // when the batch is empty.
        logQueryRunning = false;
    }

    /** The 15-byte records one after another. */
    private static byte[] join(List<byte[]> records) {
        // Every record must hold at least 15 bytes: extra bytes are dropped, and a shorter record
        // makes arraycopy throw. Three records give a 45-byte array.
        byte[] data = new byte[records.size() * 15];
        for (int i = 0; i < records.size(); i++) System.arraycopy(records.get(i), 0, data, i * 15, 15);
        return data;
    }

    @Override
    public void onDeviceChanged(int address) {
        // Replaces the address's timing map with an empty one, discarding whatever was recorded
        // for it.
        timeTable.put(address, new HashMap<Integer, Integer>());
    }

    /**
     * Values below 4096 are already acknowledged, saved and stored by handleSetControl.
     */
    @Override
    public byte[] handleDataSetControl(int port, int address, int dataIndex, byte[] data, byte[] seq, HashMap<Integer, byte[]> deviceBuffer) {
        // Always returns null, whatever the data index.
        return null;
    }

    @Override
    public void fillTypeOne(int address, HashMap<Integer, byte[]> buffer) {
        // The PV all-online flag starts as a single zero byte on every fill.
        buffer.put(4495, new byte[1]);
    }

    @Override
    public void fillTypeTwo(int address, HashMap<Integer, byte[]> buffer) {
        // loadValue is given a zeroed array of the register's width: two bytes for the counts 51
        // and 52.
        buffer.put(51, loadValue(address, 51, new byte[2]));
        buffer.put(52, loadValue(address, 52, new byte[2]));
    }

    @Override
    public void fillTypeThree(int address, HashMap<Integer, byte[]> buffer) {
        // Two bytes for the counts 292 and 293, and one byte each for the gate 295 and the count
        // 300.
        buffer.put(292, loadValue(address, 292, new byte[2]));
        buffer.put(293, loadValue(address, 293, new byte[2]));
        buffer.put(295, loadValue(address, 295, new byte[1]));
        buffer.put(300, loadValue(address, 300, new byte[1]));
    }

    @Override
    public void fillTypeZero(int address, HashMap<Integer, byte[]> buffer) {
        // The four log counters 4102 to 4105 each start as two zero bytes.
        for (int i = 4102; i <= 4105; i++) {
            buffer.put(i, new byte[2]);
        }
    }

    @Override
    public boolean isDeviceOnline(int address) {
        // Always reports offline, for any address.
        return false;
    }

    @Override
    public void handleCommandResult(int result, int address, int cmd, byte[] seq) {
    }

    @Override
    public void release() {
        // Releases the parent first, then drops the shared instance so that the next getInstance
        // call builds a fresh object.
        super.release();
        instance = null;
    }
}
