/*
 * Keeps the configuration attributes of device key 16776960 and serves set and get requests for
 * them. fillTypeZero and fillTypeTwo seed that attribute cache with default lengths and values.
 * handleDataSetControl routes each incoming set by id range to handleCommandById,
 * handleDynamicLengthCmd or handleDeviceCommand; these act on MainService or its ports, update the
 * cache and reply. Panel operations run in two steps: sendPanelRequest records the owed reply and
 * sendPanelPayload asks the panel, then handlePanelFrame reassembles the chunked answer into one
 * of four buffers chosen by lastCommandType and acknowledges it. Log records go to two database
 * tables through the port at key 9, onSwitchChanged registers the attribute layouts with
 * PacketSender, and getInstance hands out one shared instance that release drops.
 */
package app.bms;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tbb.comliba7.service.MainService;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import app.device.control.DeviceStateBase;
import app.device.control.HistoryQueryHandler;
import app.device.control.BaseBleSerial;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.ControlCommand;
import app.protocol.DbOperation;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;
import app.obrotra.BleMasterPort;
import app.obrotra.BleSlavePort;
import app.obrotra.DataBasePort;
import app.obrotra.WifiPort;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.power.PrefsHelper;
import app.config.DebugConfig;

/**
 * Overrides the DeviceStateBase hooks; nearly every read and write here goes to the attribute
 * cache of device key 16776960 through the inherited getData, setValueAndSend, swapValue,
 * loadValue and saveValue.
 */
public class DeviceConfigHandler extends DeviceStateBase {
    /**
     * Reassembly buffer for panel result 131, sized from the length field of the first frame; once
     * complete and exactly seven bytes long it is published as attribute 285.
     */
    public byte[] panelData;
    /**
     * Holds 519 or 520 as set by readPanelInfo; a completed 135 reply is forwarded under this
     * value as its frame id, and only while it holds one of those two.
     */
    public short panelCommandType;
    /**
     * Value of dynamic id 539, replaced whole on each set and echoed unchanged by get 539; it
     * starts empty, so a get before any set replies with no data bytes.
     */
    public byte[] extraData;
    /**
     * Last time value in seconds taken by syncTimeFromPanel; it is multiplied by 1000L as a long
     * when the system clock is set.
     */
    public int cachedTimestamp;
    /**
     * Reassembly buffer for panel result 133; once full it is forwarded as frame 513.
     */
    public byte[] panelDataRaw;
    /**
     * Slot handed to ackPending when markPanelReady finds that every pending task is done.
     */
    public int panelSlot;
    /**
     * Reassembly buffer for panel result 135.
     */
    public byte[] panelDataAux;
    /**
     * Latch set after the first successful clock change in syncTimeFromPanel; later calls still
     * publish attribute 2 but leave the system clock alone.
     */
    public boolean timeSynced;
    /**
     * Panel index of the frame sequence in progress; continuation frames (kinds 17 and 19) carry
     * no index, so handlePanelFrame uses this to choose the buffer they extend.
     */
    public int lastCommandType;
    /**
     * Codes reported by get 521 and broadcast by sendUserLogCodes; each code is one byte and the
     * list size is written into one count byte.
     */
    public List<Byte> userLogCodes;
    public byte panelStatusByte;
    public File cacheFile;
    public RandomAccessFile cacheAccessFile;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built handler.
     */
    public static volatile DeviceConfigHandler instance;
    public List<String> cachedPathList;
    public int zoneCache;
    /**
     * Reassembly buffer filled by handleEepromHeader and handleEepromData and read back through
     * getPanelData for get 516, which sends nothing while it is null.
     */
    public byte[] panelDataExt;
    /**
     * Row count last read from either log table; -1 until a count succeeds, and shared by both
     * tables, so it reflects whichever table was counted last.
     */
    public int maxRecordCount;
    public int zoneCacheAlt;
    public byte panelModeByte;
    /**
     * Device key to done flag: dispatchSetData puts false for each target and markPanelReady puts
     * true, acknowledging 255 only when no false entry is left.
     */
    public ConcurrentHashMap<Integer, Boolean> pendingTasks;
    /**
     * Index table for setTimeZoneByIndex; it has 26 entries, and the same zone appears at
     * positions 0 and 20.
     */
    public String[] timeZoneIds;

    /**
     * Every buffer starts null or empty and the -1 values mark caches as unset; dayCounter and
     * smallSegments are not declared here, so they come from DeviceStateBase.
     */
    public DeviceConfigHandler(Context context) {
        super(context);
        this.panelDataRaw = null;
        this.panelDataAux = null;
        this.panelStatusByte = -1;
        this.panelModeByte = -1;
        this.zoneCache = -1;
        this.zoneCacheAlt = -1;
        this.timeSynced = false;
        this.userLogCodes = new ArrayList<Byte>();
        this.cacheFile = null;
        this.cacheAccessFile = null;
        this.cachedPathList = null;
        this.maxRecordCount = -1;
        this.pendingTasks = new ConcurrentHashMap<Integer, Boolean>();
        this.extraData = new byte[0];
        // Positions are the zone codes a client sends for attribute 51; any code wraps modulo 26,
        // so 26 selects position 0 and 47 selects position 21.
        this.timeZoneIds = new String[] { "Asia/Shanghai", "Atlantic/Cape_Verde", "Atlantic/South_Georgia", "America/Argentina/Buenos_Aires", "America/Caracas", "America/New_York", "America/Costa_Rica", "America/Phoenix", "America/Los_Angeles", "America/Anchorage", "Pacific/Honolulu", "Pacific/Midway", "Africa/Casablanca", "Europe/London", "Europe/Amsterdam", "Europe/Athens", "Asia/Dubai", "Asia/Karachi", "Asia/Almaty", "Asia/Bangkok", "Asia/Shanghai", "Asia/Tokyo", "Pacific/Guam", "Australia/Sydney", "Pacific/Fiji", "Pacific/Tongatapu" };
        this.dayCounter = 1;
        this.smallSegments = true;
    }

    /**
     * Lazily builds one shared handler with double-checked locking; the context of the first call
     * is kept and later contexts are ignored until release clears the instance.
     */
    public static DeviceConfigHandler getInstance(final Context context) {
        if (DeviceConfigHandler.instance == null) {
            synchronized (DeviceConfigHandler.class) {
                if (DeviceConfigHandler.instance == null) {
                    DeviceConfigHandler.instance = new DeviceConfigHandler(context);
                }
            }
        }
        return DeviceConfigHandler.instance;
    }

    /**
     * Handler for set id 0: port key 6 is cast to BleMasterPort and told to scan for the value
     * decoded with the platform charset; trim drops leading and trailing characters up to space,
     * so zero padding of a fixed-size field is removed.
     */
    public final void handleSerialReply(final int clientId, final byte[] mac, final byte[] seq) {
        if (MainService.getInstance() != null && MainService.getInstance().getPortMap().containsKey(6)) {
            ((BleMasterPort)MainService.getInstance().getPortMap().get(6)).startScan(new String(mac).trim());
            // Success is reported as soon as the scan is started, not when anything is found;
            // without port key 6 the reply is SEQ_6 instead.
            this.sendResponse(clientId, seq, (short)49, CommandCodes.SEQ_0);
            return;
        }
        this.sendResponse(clientId, seq, (short)49, CommandCodes.SEQ_6);
    }

    @Override
    public Integer getPrimaryKey() {
        return null;
    }

    /**
     * Column names of the log tables in row order; getStringList returns the same eight names, and
     * both build a fresh list per call, so callers may change it.
     */
    @Override
    public List<String> getNames() {
        final List<String> list = new ArrayList<String>();
        list.add("");
        list.add("sub");
        list.add("timestamp");
        list.add("role");
        list.add("type");
        list.add("level");
        list.add("code");
        list.add("flag");
        return list;
    }

    @Override
    public List<String> getStringList() {
        final List<String> list = new ArrayList<String>();
        list.add("");
        list.add("sub");
        list.add("timestamp");
        list.add("role");
        list.add("type");
        list.add("level");
        list.add("code");
        list.add("flag");
        return list;
    }

    /**
     * Pairs each log table with the value 10000, using the same table names that key the
     * definitions in getStringMap.
     */
    @Override
    public HashMap<String, Integer> getIntMap() {
        final HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("fault_warn_table", 10000);
        map.put("user_log_table", 10000);
        return map;
    }

    /**
     * Table definitions keyed by table name; IF NOT EXISTS lets them run on every start without
     * error when a table is already there, and both log tables share one schema, so
     * saveFaultRecord builds one ContentValues for either target.
     */
    @Override
    public HashMap<String, String> getStringMap() {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("fault_warn_table", "CREATE TABLE IF NOT EXISTS fault_warn_table (id integer primary key,sub integer default 0,timestamp integer default 0,role integer default 0,type integer default 0,code text default '',flag integer default 1);");
        map.put("user_log_table", "CREATE TABLE IF NOT EXISTS user_log_table (id integer primary key,sub integer default 0,timestamp integer default 0,role integer default 0,type integer default 0,code text default '',flag integer default 1);");
        // tablename is the primary key, so index_table holds at most one opertype and lastpos per
        // table.
        map.put("index_table", "CREATE TABLE IF NOT EXISTS index_table (tablename text primary key,opertype integer,lastpos integer);");
        return map;
    }

    /**
     * Builds the set-command table for switch n: each key is an attribute id that
     * handleDataSetControl accepts and each value is the index passed on to the handlers, which
     * for panel commands becomes the address of the pending request. Ids left out, such as 1, 14
     * or 42, are answered RESULT_UNSUPPORTED.
     */
    @Override
    public void onDeviceChanged(final int n) {
        final HashMap<Integer, Integer> timeTable = new HashMap<Integer, Integer>();
        timeTable.put(0, 0);
        timeTable.put(2, 2);
        timeTable.put(10, 10);
        timeTable.put(11, 11);
        timeTable.put(12, 12);
        timeTable.put(13, 13);
        timeTable.put(15, 15);
        timeTable.put(16, 16);
        timeTable.put(22, 22);
        timeTable.put(23, 23);
        timeTable.put(24, 24);
        timeTable.put(25, 25);
        timeTable.put(26, 26);
        timeTable.put(27, 27);
        timeTable.put(28, 28);
        timeTable.put(29, 29);
        timeTable.put(30, 30);
        timeTable.put(31, 31);
        timeTable.put(32, 32);
        // Ids 33 and 34 map to panel indices 130 and 138; handleModeCommand uses 138 for id 34 but
        // picks its own index for id 33 from the first value byte.
        timeTable.put(33, 130);
        timeTable.put(34, 138);
        timeTable.put(35, 35);
        timeTable.put(36, 36);
        timeTable.put(37, 37);
        timeTable.put(38, 38);
        timeTable.put(39, 39);
        timeTable.put(40, 40);
        timeTable.put(41, 41);
        timeTable.put(43, 43);
        timeTable.put(44, 44);
        timeTable.put(45, 45);
        timeTable.put(46, 46);
        timeTable.put(47, 47);
        timeTable.put(48, 48);
        timeTable.put(49, 49);
        timeTable.put(50, 50);
        timeTable.put(51, 51);
        timeTable.put(52, 52);
        timeTable.put(43707, 43707);
        timeTable.put(255, 255);
        // The 513–518 group maps to panel result indices: 513 and 515 to 132, 514 and 517 to 134,
        // 516 to 131, and 518 to 136.
        timeTable.put(513, 132);
        timeTable.put(514, 134);
        timeTable.put(515, 132);
        timeTable.put(516, 131);
        timeTable.put(517, 134);
        timeTable.put(518, 136);
        timeTable.put(533, 533);
        timeTable.put(534, 534);
        timeTable.put(535, 535);
        timeTable.put(536, 536);
        timeTable.put(537, 537);
        timeTable.put(539, 539);
        timeTable.put(61440, 61440);
        timeTable.put(61696, 61696);
        timeTable.put(61952, 61952);
        timeTable.put(4097, 4097);
        timeTable.put(4098, 4098);
        timeTable.put(4099, 4099);
        timeTable.put(4100, 4100);
        timeTable.put(4101, 4101);
        timeTable.put(4102, 4102);
        timeTable.put(4103, 4103);
        timeTable.put(4104, 4104);
        timeTable.put(4105, 4105);
        timeTable.put(4106, 4106);
        timeTable.put(4107, 4107);
        timeTable.put(4108, 4108);
        timeTable.put(4109, 4109);
        timeTable.put(4110, 4110);
        timeTable.put(4111, 4111);
        timeTable.put(4112, 4112);
        timeTable.put(4113, 4113);
        // Replaces any table already stored for n, so a second call rebuilds it rather than
        // merging.
        super.timeTable.put(n, timeTable);
    }

    /**
     * Runs after a database job on table finishes with a non-negative job value: recounts the
     * table, tells the owning HistoryQueryHandler the new count, then reports the table's last
     * index to device 23808.
     */
    @Override
    public void onStringEvent(final String table, final int address, final int event, final long job) {
        if (job >= 0L) {
            final DataBasePort dataBasePort = (DataBasePort)MainService.getInstance().getPortMap().get(9);
            if (dataBasePort != null) {
                this.maxRecordCount = dataBasePort.countRows(table);
                Integer value;
                // Resolves address to a device key through the host map, then the backup map, then
                // the fallback map, stopping at the first non-null hit.
                if ((value = (Integer)MainService.getInstance().getHostMap().get(address)) == null && (value = (Integer)MainService.getInstance().getBackupHostMap().get(address)) == null) {
                    value = (Integer)MainService.getInstance().getFallbackHostMap().get(address);
                }
                if (value != null) {
                    final DeviceStateBase deviceStateBase = (DeviceStateBase)MainService.getInstance().getDevices().get(value);
                    if (deviceStateBase instanceof HistoryQueryHandler) {
                        if ("fault_warn_table".equals(table)) {
                            // Counts are narrowed to short, so 40000 rows would arrive as -25536;
                            // fault table counts go to onCodeReceived and user log counts to
                            // onRecordLimit.
                            deviceStateBase.onCodeReceived((short)this.maxRecordCount);
                        }
                        else {
                            ((HistoryQueryHandler)deviceStateBase).onRecordLimit((short)this.maxRecordCount);
                        }
                    }
                }
                final int lastIndex = dataBasePort.getLastIndex(table);
                if (lastIndex > 0 && MainService.getInstance().getDevices().get(23808) != null) {
                    // Attribute 4103 carries the fault table's last index and 4105 the user log's;
                    // nothing is sent while the last index is not above 0 or device 23808 is
                    // absent.
                    MainService.getInstance().getDevices().get(23808).setValueAndSend(23808, "fault_warn_table".equals(table) ? 4103 : 4105, ByteUtils.shortToBytes((short)lastIndex));
                }
            }
        }
    }

    @Override
    public void onMapUpdate(final HashMap<Integer, String> hashMap) {
        // Adds key -65233 for the code column to the caller's map, overwriting any name already
        // stored under that key.
        hashMap.put(-65233, "code");
    }

    @Override
    public void onConnectChanged(final int n, final int n2, final boolean b) {
    }

    /**
     * Seeds default values for attributes 256–303; most are zero-filled arrays of the field's
     * length, so a read before any update returns zeros rather than null.
     */
    @Override
    public void fillTypeZero(final int key, final HashMap<Integer, byte[]> hashMap) {
        hashMap.put(256, new byte[0]);
        hashMap.put(257, new byte[2]);
        hashMap.put(258, new byte[4]);
        hashMap.put(259, new byte[2]);
        for (int i = 260; i <= 262; ++i) {
            hashMap.put(i, new byte[1]);
        }
        hashMap.put(263, new byte[30]);
        hashMap.put(264, new byte[2]);
        for (int j = 265; j <= 268; ++j) {
            hashMap.put(j, new byte[1]);
        }
        hashMap.put(269, new byte[1]);
        hashMap.put(270, new byte[2]);
        hashMap.put(271, new byte[1]);
        hashMap.put(272, new byte[12]);
        hashMap.put(273, new byte[11]);
        for (int k = 274; k <= 276; ++k) {
            hashMap.put(k, new byte[1]);
        }
        for (int l = 277; l <= 280; ++l) {
            hashMap.put(l, new byte[4]);
        }
        hashMap.put(281, new byte[1]);
        hashMap.put(282, new byte[1]);
        hashMap.put(283, new byte[6]);
        hashMap.put(284, new byte[1]);
        hashMap.put(285, new byte[7]);
        for (int n = 286; n <= 287; ++n) {
            hashMap.put(n, new byte[1]);
        }
        hashMap.put(288, new byte[5]);
        hashMap.put(289, new byte[1]);
        hashMap.put(290, new byte[2]);
        for (int n2 = 291; n2 <= 294; ++n2) {
            hashMap.put(n2, new byte[1]);
        }
        // Attributes 295–297 take the kernel, build and Android version strings from MainService,
        // each copied into a fixed 30-byte field: a 10-byte string leaves 20 trailing zero bytes,
        // and a 40-byte one is cut after byte 30.
        final String obj = MainService.getInstance().getKernelVersion();
        LogHelper.debug(this.getClass(), "initCachePush-kernelVersion:" + obj);
        final byte[] bytes = obj.getBytes();
        final byte[] array = new byte[30];
        System.arraycopy(bytes, 0, array, 0, (bytes.length < 30) ? bytes.length : 30);
        hashMap.put(295, array);
        final String buildVersion = MainService.getInstance().getBuildVersion();
        LogHelper.debug(this.getClass(), "initCachePush-buildVersion:" + buildVersion);
        final byte[] bytes2 = buildVersion.getBytes();
        final byte[] array2 = new byte[30];
        System.arraycopy(bytes2, 0, array2, 0, (bytes2.length < 30) ? bytes2.length : 30);
        hashMap.put(296, array2);
        final String androidVersion = MainService.getInstance().getAndroidVersion();
        LogHelper.debug(this.getClass(), "initCachePush-androidVersion:" + androidVersion);
        final byte[] bytes3 = androidVersion.getBytes();
        final byte[] array3 = new byte[30];
        System.arraycopy(bytes3, 0, array3, 0, (bytes3.length < 30) ? bytes3.length : 30);
        hashMap.put(297, array3);
        hashMap.put(298, new byte[1]);
        hashMap.put(299, new byte[1]);
        hashMap.put(300, new byte[30]);
        // Attribute 301 starts as the short 1445 encoded by ByteUtils.shortToBytes.
        hashMap.put(301, ByteUtils.shortToBytes((short)1445));
        hashMap.put(302, new byte[20]);
        hashMap.put(303, new byte[15]);
    }

    @Override
    public void fillTypeOne(final int n, final HashMap<Integer, byte[]> hashMap) {
    }

    /**
     * Seeds defaults for attributes 0–52, 255, 538, 539 and 43707. Ids 23–25, 27, 28, 43 and 51
     * are read through loadValue with a default, and the same ids are written with saveValue by
     * the set handlers in this class; the remaining ids start from fixed or live values.
     */
    @Override
    public void fillTypeTwo(final int n, final HashMap<Integer, byte[]> hashMap) {
        hashMap.put(0, new byte[20]);
        hashMap.put(2, new byte[4]);
        hashMap.put(10, new byte[2]);
        hashMap.put(11, new byte[41]);
        hashMap.put(12, new byte[4]);
        hashMap.put(13, new byte[2]);
        hashMap.put(15, new byte[30]);
        hashMap.put(16, new byte[30]);
        // Attributes 15 and 16 default to 30 zero bytes and take the contents of
        // /private/serialsFile when that text is non-empty, cut to 30 bytes if longer.
        final String file = this.readFile("/private/serialsFile");
        LogHelper.info(this.getClass(), "addSetData-serial:" + file);
        if (!TextUtils.isEmpty((CharSequence)file)) {
            final byte[] array = new byte[30];
            if (file.getBytes().length <= 30) {
                System.arraycopy(file.getBytes(), 0, array, 0, file.getBytes().length);
            }
            else {
                System.arraycopy(file.getBytes(), 0, array, 0, 30);
            }
            // Both keys receive the same array object, so an in-place change to one value is seen
            // through the other.
            hashMap.put(15, array);
            hashMap.put(16, array);
        }
        hashMap.put(22, new byte[4]);
        hashMap.put(23, this.loadValue(16776960, 23, new byte[2]));
        hashMap.put(24, this.loadValue(16776960, 24, new byte[2]));
        hashMap.put(25, this.loadValue(16776960, 25, new byte[2]));
        hashMap.put(26, new byte[2]);
        hashMap.put(27, this.loadValue(16776960, 27, new byte[] { 0, 5 }));
        hashMap.put(28, this.loadValue(16776960, 28, new byte[] { 0, 1 }));
        hashMap.put(29, new byte[30]);
        // default credentials: "user", separator 38, then a four-digit random code
        final byte[] array2 = new byte[41];
        // Same 41-byte shape, separator 38 at byte 20, as the attribute 11 value that
        // handleCommandById parses.
        final byte[] bytes = "user".getBytes();
        // 1000 + nextInt(9000) spans 1000–9999, so the code is always four ASCII digits; copying
        // bytes.length bytes, four for the name, therefore moves the whole code into bytes 21–24.
        final byte[] bytes2 = ((1000 + new SecureRandom().nextInt(9000)) + "").getBytes();
        System.arraycopy(bytes, 0, array2, 0, bytes.length);
        array2[20] = 38;
        System.arraycopy(bytes2, 0, array2, 21, bytes.length);
        hashMap.put(30, array2);
        for (int i = 32; i <= 33; ++i) {
            hashMap.put(i, new byte[1]);
        }
        hashMap.put(34, new byte[3]);
        // Attribute 35 defaults to 30, the same fallback getMaxBrightnessOrDefault returns when
        // the attribute is missing.
        hashMap.put(35, new byte[] { 30 });
        hashMap.put(36, ByteUtils.intToBytes(DebugConfig.versionCode));
        hashMap.put(37, new byte[4]);
        // Attribute 38 comes from the fixed label in getKernelVersionBytes, while 39 and 40 come
        // from the boot resource files that saveBootResource writes.
        hashMap.put(38, this.getKernelVersionBytes());
        hashMap.put(39, this.getAnimationVersionBytes());
        hashMap.put(40, this.getLogoVersionBytes());
        hashMap.put(41, new byte[1]);
        final byte[] bytes3 = "/storage/sdcard/Download/".getBytes();
        final byte[] array3 = new byte[50];
        // The download path is right-aligned: its 25 bytes fill positions 25–49 and positions 0–24
        // stay zero.
        System.arraycopy(bytes3, 0, array3, 50 - bytes3.length, bytes3.length);
        hashMap.put(42, array3);
        // Volume is the live service value passed to loadValue as the default; brightness is
        // narrowed to one byte, keeping its low eight bits.
        final short n2 = (short)MainService.getInstance().getVolume();
        hashMap.put(43, this.loadValue(16776960, 43, ByteUtils.shortToBytes(n2)));
        final byte b = (byte)MainService.getInstance().getScreenBrightness();
        hashMap.put(44, new byte[] { b });
        hashMap.put(45, new byte[1]);
        hashMap.put(46, new byte[4]);
        hashMap.put(47, new byte[4]);
        hashMap.put(48, new byte[1]);
        hashMap.put(49, new byte[1]);
        hashMap.put(50, new byte[2]);
        hashMap.put(51, this.loadValue(16776960, 51, new byte[1]));
        hashMap.put(52, new byte[2]);
        hashMap.put(43707, new byte[1]);
        hashMap.put(255, new byte[2]);
        hashMap.put(538, new byte[2]);
        hashMap.put(539, new byte[2]);
    }

    @Override
    public void fillTypeThree(final int n, final HashMap<Integer, byte[]> hashMap) {
    }

    /**
     * Maps ids 1133 and 1567 to device key 16776960 in the inherited sizeMap and returns that map
     * itself, not a copy.
     */
    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        this.sizeMap.put(1133, 16776960);
        this.sizeMap.put(1567, 16776960);
        return this.sizeMap;
    }

    /**
     * Looks n up in the same sizeMap, returning null for any id not in it.
     */
    @Override
    public Integer getDeviceId(final int n) {
        return this.sizeMap.get(n);
    }

    /**
     * True for ids 0–255 and from 4096 up: 300 and 539 give false, 4097 gives true, negative ids
     * give false.
     */
    @Override
    public boolean isAcked(final int n) {
        return (n >= 0 && n < 256) || n >= 4096;
    }

    @Override
    public boolean isDeviceOnline(final int n) {
        return false;
    }

    /**
     * Registers the attribute layouts for switch b: table A at key offsets 0–5, table C at 6 and
     * table B at 7–10, so each offset from 0 to 10 is used once.
     */
    @Override
    public void onSwitchChanged(final byte b) {
        this.registerPanelTableA(b);
        this.registerPanelTableC(b);
        this.registerPanelTableB(b);
    }

    /**
     * Set entry point: n is the client id, n2 the switch key into timeTable, n3 the attribute id,
     * array the value and array2 the sequence bytes echoed in the reply. A known id goes by range
     * to local handling (50–52), handleCommandById (0–255), handleDynamicLengthCmd (512–539) or
     * handleDeviceCommand (all else, such as 4097 or 61440). The return value is always null;
     * replies go out through sendResponse.
     */
    @Override
    public byte[] handleDataSetControl(final int n, final int n2, final int n3, final byte[] array, final byte[] array2, final HashMap<Integer, byte[]> hashMap) {
        if (this.timeTable.get(n2) != null && this.timeTable.get(n2).get(n3) != null) {
            final int intValue = this.timeTable.get(n2).get(n3);
            // Ids 50–52 skip the handlers: swapValue writes the new value into the supplied cache
            // and collects what changed, syncChanged publishes it, and a reply is sent only when a
            // cache map was supplied.
            if (n3 >= 50 && n3 <= 52) {
                final HashMap<Integer, byte[]> changedData = new HashMap<Integer, byte[]>();
                if (hashMap != null) {
                    this.swapValue(hashMap, changedData, n3, array);
                    this.syncChanged(changedData, n2);
                    this.sendResponse(n, array2, (short)49, CommandCodes.SEQ_0);
                }
                // Id 51 also changes the system time zone: the value read with bytesToIntReversed
                // indexes timeZoneIds, the raw value is saved for the loadValue call in
                // fillTypeTwo, and device 23808 gets event 21502.
                if (n3 == 51) {
                    this.setTimeZoneByIndex(ByteUtils.bytesToIntReversed(array));
                    this.saveValue(16776960, 51, array);
                    final ControlDevice controlDevice = (ControlDevice)MainService.getInstance().getDevices().get(23808);
                    if (controlDevice != null) {
                        controlDevice.notifyEvent((short)21502);
                    }
                }
            }
            else if (n3 >= 0 && n3 < 256) {
                this.handleCommandById(n3, intValue, n, array, array2);
            }
            else if (n3 >= 512 && n3 <= 539) {
                this.handleDynamicLengthCmd(n2, n3, intValue, n, array, array2);
            }
            else {
                this.handleDeviceCommand(n3, intValue, n, array, array2);
            }
        }
        else {
            this.sendResponse(n, array2, (short)49, CommandCodes.RESULT_UNSUPPORTED);
        }
        return null;
    }

    /**
     * Builds reply data for file queries 528–532 and cached attribute 538, returning null when the
     * request does not match (for example a flag byte other than 0) or the lookup gives no result.
     * Paths are built by casting each byte to a char, so they are expected as single-byte text.
     */
    @Override
    public byte[] parseResponse(final short n, final byte[] array) {
        byte[] array2 = null;
        switch (n) {
            case 528: {
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length; ++i) {
                    sb.append((char)array[i]);
                }
                LogHelper.debug(this.getClass(), "serachByParam-filePath:" + sb.toString());
                final HashMap<String, String> paramMap = MainService.getInstance().readParamFile(sb.toString());
                int n2 = 0;
                for (final String key : paramMap.keySet()) {
                    n2 += key.getBytes().length + paramMap.get(key).getBytes().length;
                }
                // Reply layout: count byte, then per entry a key length byte, the key bytes, a
                // value length byte and the value bytes. {"a":"bc"} gives 1 + (1+1) + (1+2) = 6
                // bytes: 1,1,'a',2,'b','c'. Both loops walk the same keySet, so sizes and order
                // agree; a count or length over 255 wraps in its byte.
                array2 = new byte[n2 + paramMap.size() * 2 + 1];
                array2[0] = (byte)paramMap.size();
                int n3 = 0;
                for (final String key : paramMap.keySet()) {
                    final byte[] bytes = key.getBytes();
                    array2[n3 + 1] = (byte)bytes.length;
                    System.arraycopy(bytes, 0, array2, n3 + 2, bytes.length);
                    // n4 moves past the key's length byte and bytes, then n3 moves past the
                    // value's, so n3 + 1 is always the next length slot.
                    final int n4 = n3 + (bytes.length + 1);
                    final byte[] bytes2 = paramMap.get(key).getBytes();
                    array2[n4 + 1] = (byte)bytes2.length;
                    System.arraycopy(bytes2, 0, array2, n4 + 2, bytes2.length);
                    n3 = n4 + (bytes2.length + 1);
                }
                break;
            }
            case 529: {
                // Byte 0 must be 0; the path is byte 1 to the end, and the service's CRC bytes are
                // returned as they come.
                if (array[0] == 0) {
                    final StringBuilder sb2 = new StringBuilder();
                    for (int j = 1; j < array.length; ++j) {
                        sb2.append((char)array[j]);
                    }
                    LogHelper.debug(this.getClass(), "serachByParam-crcPath:" + sb2.toString());
                    return MainService.getInstance().getFileCrc(sb2.toString());
                }
                break;
            }
            case 530: {
                if (array[0] == 0) {
                    final StringBuilder sb3 = new StringBuilder();
                    for (int k = 1; k < array.length; ++k) {
                        sb3.append((char)array[k]);
                    }
                    LogHelper.debug(this.getClass(), "serachByParam-livePath:" + sb3.toString());
                    // Answers 1 when the service reports the path alive and 0 otherwise.
                    return MainService.getInstance().isFileAlive(sb3.toString()) ? new byte[] { 1 } : new byte[] { 0 };
                }
                break;
            }
            case 531: {
                if (array[0] == 0) {
                    // Request layout: 0, path length, path, suffix length, suffix; the suffix
                    // length therefore sits at index pathLength + 2.
                    final byte b = array[1];
                    final StringBuilder sb4 = new StringBuilder();
                    for (int l = 0; l < b; ++l) {
                        sb4.append((char)array[l + 2]);
                    }
                    LogHelper.debug(this.getClass(), "serachByParam-mediaPath:" + sb4.toString());
                    final byte b2 = array[b + 2];
                    final StringBuilder sb5 = new StringBuilder();
                    for (int n5 = 0; n5 < b2; ++n5) {
                        sb5.append((char)array[b + 3 + n5]);
                    }
                    LogHelper.debug(this.getClass(), "serachByParam-suffixPath:" + sb5.toString());
                    final List<String> mediaFiles = MainService.getInstance().listMediaFiles(sb4.toString(), sb5.toString());
                    int n6 = 0;
                    for (int n7 = 0; n7 < mediaFiles.size(); ++n7) {
                        n6 += mediaFiles.get(n7).getBytes().length;
                    }
                    // Reply layout: 0, file count, then a length byte and name bytes per file; n8
                    // starts at 1, so the first length lands at index 2. One file "x.mp4" gives
                    // 0,1,5,'x','.','m','p','4', eight bytes in total.
                    array2 = new byte[n6 + mediaFiles.size() + 2];
                    array2[0] = 0;
                    array2[1] = (byte)mediaFiles.size();
                    int n8 = 1;
                    for (int n9 = 0; n9 < mediaFiles.size(); ++n9) {
                        final byte[] bytes3 = mediaFiles.get(n9).getBytes();
                        array2[n8 + 1] = (byte)bytes3.length;
                        System.arraycopy(bytes3, 0, array2, n8 + 2, bytes3.length);
                        n8 += bytes3.length + 1;
                    }
                    break;
                }
                break;
            }
            case 532: {
                final StringBuilder sb6 = new StringBuilder();
                for (int n10 = 0; n10 < array.length; ++n10) {
                    sb6.append((char)array[n10]);
                }
                LogHelper.debug(this.getClass(), "serachByParam-memPath:" + sb6.toString());
                final int n11 = MainService.getInstance().getFileMemory(sb6.toString());
                // A negative memory value means no result and falls through to null; otherwise it
                // is packed into four bytes.
                if (n11 >= 0) {
                    return ByteUtils.intToBytes(n11);
                }
                break;
            }
            case 538: {
                // Returns the stored array of attribute 538 from the 16776960 cache itself, or
                // null while that cache does not exist.
                final HashMap hashMap = this.dataByDevice.get(16776960);
                if (hashMap != null) {
                    return (byte[])hashMap.get(538);
                }
                break;
            }
        }
        return array2;
    }

    /**
     * Handles set ids 0–255: n is the attribute id, n2 its timeTable index, n3 the client id,
     * array the value and array2 the reply sequence. Cases act on the device or service, mirror
     * the value into the 16776960 cache with setValueAndSend and reply with command 49, SEQ_0 for
     * success and SEQ_6 for a rejected or unavailable action. The default label sits mid-switch
     * but runs only for ids that match no case.
     */
    public final void handleCommandById(final int n, final int n2, final int n3, final byte[] array, final byte[] array2) {
        switch (n) {
            case 0: {
                this.handleSerialReply(n3, array, array2);
                break;
            }
            case 2: {
                // Sets the system clock first, then stores and publishes the raw timestamp,
                // replies, sends event 21505 to device 23808 and resets the saved lastBatTime and
                // lastFullTime preferences to -1.
                this.syncSystemTime(array);
                this.setValueAndSend(16776960, n, array);
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                final ControlDevice controlDevice = (ControlDevice)MainService.getInstance().getDevices().get(23808);
                if (controlDevice != null) {
                    controlDevice.notifyEvent((short)21505);
                }
                PrefsHelper.putPrefInt(this.context, "lastBatTime", -1);
                PrefsHelper.putPrefInt(this.context, "lastFullTime", -1);
                break;
            }
            case 11: {
                // Expected value: exactly 41 bytes, name in bytes 0–19, byte 20 equal to 38,
                // password in bytes 21–40. A wrong length replies RESULT_BAD_LENGTH; a wrong
                // separator or no WifiPort at port key 10 replies SEQ_6.
                if (array.length == 41) {
                    if (array[20] == 38) {
                        final StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < 20; ++i) {
                            String val = "";
                            // Zero bytes are skipped anywhere in the field, not only at its end,
                            // so 'a','b',0,'c' yields "abc".
                            if (array[i] != 0) {
                                val = (char)array[i] + val;
                            }
                            sb.append(val);
                        }
                        final StringBuilder sb2 = new StringBuilder();
                        for (int j = 21; j < 41; ++j) {
                            String val2 = "";
                            if (array[j] != 0) {
                                val2 = (char)array[j] + val2;
                            }
                            sb2.append(val2);
                        }
                        LogHelper.info(this.getClass(), "setCmdOperate-ssid:" + sb);
                        LogHelper.info(this.getClass(), "setCmdOperate-password:" + "***");
                        final WifiPort wifiPort = (WifiPort)MainService.getInstance().getPortMap().get(10);
                        if (wifiPort != null) {
                            wifiPort.configureWifi(sb.toString(), sb2.toString());
                            this.setValueAndSend(16776960, n, array);
                            this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                            return;
                        }
                    }
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                }
                else {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.RESULT_BAD_LENGTH);
                }
                break;
            }
            default: {
                // Ids 23 and 51 persist only their first two bytes with saveValue; fillTypeTwo
                // reads the same ids back through loadValue.
                if (n == 23 || n == 51) {
                    this.saveValue(16776960, n, new byte[] { array[0], array[1] });
                }
                // The & of two 0/1 ints is non-zero only for ids 24–28; all but 26 persist two
                // bytes, and all reach reportFaultCodes before the final setValueAndSend, so for
                // id 25 the cached value it reads is still the previous one to compare bits
                // against.
                if (((n >= 24 ? 1 : 0) & (n <= 28 ? 1 : 0)) != 0) {
                    if (n != 26) {
                        this.saveValue(16776960, n, new byte[] { array[0], array[1] });
                    }
                    this.reportFaultCodes(n, array);
                }
                this.setValueAndSend(16776960, n, array);
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
            case 29: {
                // Id 29 renames the Bluetooth device through handleSsidAndPassword; the value is
                // cached only when that call returns true.
                if (this.handleSsidAndPassword(n3, array2, array)) {
                    this.setValueAndSend(16776960, n, array);
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                    break;
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
            case 49: {
                // The reply is queued before onServerDisconnect is called on the WifiPort at port
                // key 10.
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                final WifiPort wifiPort2 = (WifiPort)MainService.getInstance().getPortMap().get(10);
                if (wifiPort2 != null) {
                    wifiPort2.onServerDisconnect();
                    break;
                }
                break;
            }
            case 43: {
                // Caches and persists the volume read back from the service after the change, not
                // the requested value, so clients see whatever level the service actually applied.
                if (MainService.getInstance().setVolume(ByteUtils.bytesToShort(array))) {
                    final byte[] shortBytes = ByteUtils.shortToBytes((short)MainService.getInstance().getVolume());
                    this.setValueAndSend(16776960, n, shortBytes);
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                    this.saveValue(16776960, n, shortBytes);
                    break;
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
            case 44: {
                // The brightness byte is read unsigned (0–255), and the level read back from the
                // service is what gets cached.
                if (MainService.getInstance().setScreenBrightness(array[0] & 0xFF)) {
                    this.setValueAndSend(16776960, n, new byte[] { (byte)MainService.getInstance().getScreenBrightness() });
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                }
                else {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                }
                break;
            }
            case 45: {
                if (MainService.getInstance().setSwitchState(array[0] != 0)) {
                    this.setValueAndSend(16776960, n, new byte[] { array[0] });
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                }
                else {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                }
                break;
            }
            case 46: {
                // At least four bytes are needed; only the first four are cached and applied, so
                // extra bytes are ignored, whereas id 47 below accepts exactly four.
                if (array.length >= 4) {
                    this.setValueAndSend(16776960, n, new byte[] { array[0], array[1], array[2], array[3] });
                    MainService.getInstance().setSleepTime(ByteUtils.bytesToInt(new byte[] { array[0], array[1], array[2], array[3] }));
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                }
                else {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                }
                break;
            }
            case 47: {
                if (array.length == 4) {
                    this.setValueAndSend(16776960, n, array);
                    MainService.getInstance().setScreenTime(ByteUtils.bytesToInt(array));
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                }
                else {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                }
                break;
            }
            case 48: {
                // Nothing is cached for a reset; the reply only confirms that resetSettings was
                // called.
                MainService.getInstance().resetSettings();
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
            case 33:
            case 34: {
                // Argument order differs here: client id, sequence, value, id, then the timeTable
                // index (130 for 33, 138 for 34).
                this.handleModeCommand(n3, array2, array, n, n2);
                break;
            }
            case 35: {
                // Bluetooth mode 0 treats port key 5 as a BleSlavePort and resets its heartbeat;
                // mode 1 treats it as a BaseBleSerial and restarts advertising. Any other mode
                // sends no reply.
                if (MainService.getInstance().getBleMode() == 0) {
                    final BleSlavePort bleSlavePort = (BleSlavePort)MainService.getInstance().getPortMap().get(5);
                    if (bleSlavePort != null) {
                        this.setValueAndSend(16776960, n, array);
                        bleSlavePort.resetHeartbeat();
                        this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                    }
                    else {
                        this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                    }
                }
                else if (MainService.getInstance().getBleMode() == 1) {
                    final BaseBleSerial baseBleSerial = (BaseBleSerial)MainService.getInstance().getPortMap().get(5);
                    if (baseBleSerial != null) {
                        this.setValueAndSend(16776960, n, array);
                        baseBleSerial.restartAdvertising();
                        this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                    }
                    else {
                        this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                    }
                }
                break;
            }
            case 255: {
                // Forwards the value to every set-data device and marks each as pending;
                // markPanelReady later acknowledges 255 once all report back, while this reply
                // only confirms the dispatch.
                this.dispatchSetData(array);
                final ControlDevice controlDevice2 = (ControlDevice)MainService.getInstance().getDevices().get(23808);
                if (controlDevice2 != null) {
                    controlDevice2.notifyEvent((short)21515);
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
            case 37:
            case 38:
            case 39:
            case 40: {
                // Ids 38–40 also write the value to their boot resource file; id 37 has no file
                // and is only cached.
                this.saveBootResource(n, array);
                this.setValueAndSend(16776960, n, array);
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
            case 41: {
                // Queues message 0 on the inherited handler after 2000 ms; handleOtherMessage then
                // calls shutdown, so the reply sent below goes out before that call.
                final int delay = 2000;
                final Handler handler = this.handler;
                handler.sendEmptyMessageDelayed(0, (long)delay);
                this.setValueAndSend(16776960, n, array);
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
        }
    }

    /**
     * Handles ids outside 0–255 and 512–539: n is the id, n3 the client id, array the value and
     * array2 the sequence. Replies here use command 65 rather than 49.
     */
    public final void handleDeviceCommand(final int n, final int n2, final int n3, final byte[] array, final byte[] array2) {
        // Only the low 16 bits pick the route, so an id of 126976 is treated like 61440.
        final int n4 = n & 0xFFFF;
        // Three frame ranges go out through sendCtrlFrame on channels 0, 1 and 2: 61440–61695,
        // 61696–61951 and 61952 upward; 61700, for example, uses channel 1.
        if (n4 >= 61440 && n4 < 61696) {
            this.sendCtrlFrame(n3, n, array2, array, (byte)0);
        }
        else if (n4 >= 61696 && n4 < 61952) {
            this.sendCtrlFrame(n3, n, array2, array, (byte)1);
        }
        else if (n4 >= 61952) {
            this.sendCtrlFrame(n3, n, array2, array, (byte)2);
        }
        else {
            switch (n4) {
                case 4104: {
                    // Value 0 turns auto start on, the reverse of the switches below, which treat
                    // any non-zero byte as on.
                    if (MainService.getInstance().setAutoStart(array[0] == 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4105: {
                    if (MainService.getInstance().setAudioEnabled(array[0] != 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4106: {
                    if (MainService.getInstance().setWifiEnabled(array[0] != 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4107: {
                    if (MainService.getInstance().setGpsEnabled(array[0] != 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4108: {
                    if (MainService.getInstance().setAdbEnabled(array[0] != 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4097: {
                    if (MainService.getInstance().reboot(false)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4109: {
                    if (MainService.getInstance().clearCache()) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4110: {
                    if (MainService.getInstance().shutdown()) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4111: {
                    // The result code is only logged; the reply is SEQ_0 whatever startDataBase
                    // returns.
                    final int resCode = MainService.getInstance().startDataBase();
                    LogHelper.info(this.getClass(), "ctrCmdOperate-\u6253\u5f00\u6570\u636e\u5e93-rescode:" + resCode);
                    this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                    break;
                }
                case 4112: {
                    MainService.getInstance().closeDatabase();
                    this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                    break;
                }
                case 4113: {
                    // As with 4104, a value of 0 passes true.
                    if (MainService.getInstance().disableSystemSleep(array[0] == 0)) {
                        this.sendResponse(n3, array2, (short)65, CommandCodes.SEQ_0);
                        break;
                    }
                    this.sendResponse(n3, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
                    break;
                }
                case 4098:
                case 4099:
                case 4100:
                case 4101:
                case 4102:
                case 4103: {
                    // Ids 4098–4103 carry a path and go to handleCtrlDynamicParam, which picks the
                    // service action by id.
                    this.handleCtrlDynamicParam(n4, n3, array, array2);
                    break;
                }
            }
        }
    }

    /**
     * Handles variable-length set ids 512–539: talkerId is the switch key, n the id, n2 its
     * timeTable index, n3 the client id, array the value and array2 the sequence.
     */
    public final void handleDynamicLengthCmd(final int talkerId, final int n, final int n2, final int n3, final byte[] array, final byte[] array2) {
        switch (n) {
            case 513:
            case 514: {
                // getPanelSlot returns 0 when no panel is set, and the request is refused with
                // RESULT_NO_PANEL before anything is registered or sent.
                final int panelSlot = this.getPanelSlot();
                if (panelSlot == 0) {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.RESULT_NO_PANEL);
                    return;
                }
                // Registers the owed reply under the timeTable index (132 for 513, 134 for 514);
                // id 514 then also pushes the value to the panel as wireless configuration.
                this.sendPanelRequest(n3, (short)48, array2, n2);
                if (n == 514) {
                    this.importWirelessPanelConfig(array, panelSlot);
                    break;
                }
                break;
            }
            case 518: {
                final int panelSlot2 = this.getPanelSlot();
                if (panelSlot2 == 0) {
                    this.sendResponse(n3, array2, (short)49, CommandCodes.RESULT_NO_PANEL);
                    return;
                }
                // Id 518 waits on index 136 and pushes the value as wired configuration.
                this.sendPanelRequest(n3, (short)48, array2, n2);
                this.importWiredPanelConfig(array, panelSlot2);
                break;
            }
            case 515:
            case 516:
            case 517: {
                // Ids 515–517 need no panel check; their first three value bytes, behind a zero
                // high byte, form a 24-bit number, so the value must hold at least three bytes.
                this.sendPanelRequest(n3, (short)48, array2, n2);
                this.parsePanelFrame(ByteUtils.bytesToInt(new byte[] { 0, array[0], array[1], array[2] }), array, n);
                break;
            }
            case 539: {
                // The value array is kept by reference and returned as is by get 539.
                this.extraData = array;
                break;
            }
            case 533: {
                // Layout: flag 0, then the path; an empty value, another flag or a failed apply
                // all reply SEQ_6.
                if (array.length > 0 && array[0] == 0) {
                    final StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < array.length; ++i) {
                        sb.append((char)array[i]);
                    }
                    LogHelper.debug(this.getClass(), "dynamicLengthCmd-filePath:" + sb.toString());
                    if (MainService.getInstance().applyParamFile(sb.toString())) {
                        this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                        break;
                    }
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
            case 536: {
                final HashMap<Integer, List<Short>> hashMap = new HashMap<Integer, List<Short>>();
                // Layout: count byte, then per entry a four-byte id, a count byte and that many
                // two-byte values. With count 1, the id comes from bytes 1–4, the list count from
                // byte 5 and, for a list of 2, values from 6–7 and 8–9, leaving n4 at 9 so a
                // second id would start at byte 10. An empty value installs an empty map and still
                // replies SEQ_0.
                if (array.length > 0) {
                    final byte b = array[0];
                    int n4 = 0;
                    for (int j = 0; j < b; ++j) {
                        final int bytesToInt = ByteUtils.bytesToInt(new byte[] { array[n4 + 1], array[n4 + 2], array[n4 + 3], array[n4 + 4] });
                        final ArrayList<Short> list = new ArrayList<Short>();
                        n4 += 5;
                        // n4 now points at the list count; each inner turn reads n4+1 and n4+2 and
                        // moves n4 on by 2, so n4 always ends on the last byte consumed.
                        final byte b2 = array[n4];
                        for (int b3 = 0; b3 < b2; ++b3) {
                            final byte[] array3 = new byte[2];
                            array3[0] = array[n4 + 1];
                            n4 += 2;
                            array3[1] = array[n4];
                            list.add(ByteUtils.bytesToShort(array3));
                        }
                        hashMap.put(bytesToInt, list);
                    }
                }
                MainService.getInstance().setReceiveDataWhiteMap(hashMap);
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                break;
            }
            case 537: {
                final HashMap<Integer, List<Integer>> hashMap2 = new HashMap<Integer, List<Integer>>();
                // Layout: count byte, then per entry a two-byte code, a count byte and that many
                // four-byte values. Each code must be a key of CommandCodes.shortCodeMap, which
                // also supplies the integer key stored; one unknown code rejects the whole request
                // with SEQ_6 and nothing is applied.
                if (array.length > 0) {
                    final byte b4 = array[0];
                    int n5 = 0;
                    for (int k = 0; k < b4; ++k) {
                        final short bytesToShort = ByteUtils.bytesToShort(new byte[] { array[n5 + 1], array[n5 + 2] });
                        if (!CommandCodes.shortCodeMap.containsKey(bytesToShort)) {
                            this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                            return;
                        }
                        final int intValue = CommandCodes.shortCodeMap.get(bytesToShort);
                        final ArrayList<Integer> list2 = new ArrayList<Integer>();
                        // Entry offsets: code at n5+1 and n5+2, count at n5+3, then four bytes per
                        // value; n5 ends on the last value byte, for example 7 after one entry
                        // holding one value.
                        n5 += 3;
                        final byte b5 = array[n5];
                        for (int b6 = 0; b6 < b5; ++b6) {
                            final byte[] array4 = new byte[4];
                            array4[0] = array[n5 + 1];
                            array4[1] = array[n5 + 2];
                            array4[2] = array[n5 + 3];
                            n5 += 4;
                            array4[3] = array[n5];
                            list2.add(ByteUtils.bytesToInt(array4));
                        }
                        hashMap2.put(intValue, list2);
                    }
                    MainService.getInstance().setIntFilters(hashMap2);
                    this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_0);
                    break;
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
            case 534: {
                // Layout: count byte followed by count four-byte ids; the length must exceed count
                // * 4, so a count of 2 needs at least 9 bytes, and empty or short values reply
                // SEQ_6.
                if (array.length > 0) {
                    final ArrayList<Integer> list3 = new ArrayList<Integer>();
                    final byte b7 = array[0];
                    if (array.length > b7 * 4) {
                        for (int l = 0; l < b7; ++l) {
                            final byte[] array3 = new byte[4];
                            array3[0] = array[l * 4 + 1];
                            array3[1] = array[l * 4 + 2];
                            array3[2] = array[l * 4 + 3];
                            array3[3] = array[l * 4 + 4];
                            list3.add(ByteUtils.bytesToInt(array3));
                        }
                        MainService.getInstance().setFilterIds(list3);
                        break;
                    }
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
            case 535: {
                // Same layout and length rule as id 534, applied through setIgnoreIds instead of
                // setFilterIds.
                if (array.length > 0) {
                    final ArrayList<Integer> list4 = new ArrayList<Integer>();
                    final byte b8 = array[0];
                    if (array.length > b8 * 4) {
                        for (int n6 = 0; n6 < b8; ++n6) {
                            final byte[] array4 = new byte[4];
                            array4[0] = array[n6 * 4 + 1];
                            array4[1] = array[n6 * 4 + 2];
                            array4[2] = array[n6 * 4 + 3];
                            array4[3] = array[n6 * 4 + 4];
                            list4.add(ByteUtils.bytesToInt(array4));
                        }
                        MainService.getInstance().setIgnoreIds(list4);
                        break;
                    }
                }
                this.sendResponse(n3, array2, (short)49, CommandCodes.SEQ_6);
                break;
            }
        }
    }

    /**
     * Runs the path-based action for ids 4098–4103: byte 0 must be 0 and bytes 1 to the end form
     * the path. The reply is SEQ_0 when the chosen service call returns true and RESULT_CTRL_FAIL
     * when it returns false or the flag byte is not 0.
     */
    public final void handleCtrlDynamicParam(final int n, final int n2, final byte[] array, final byte[] array2) {
        boolean b = false;
        final byte b2 = array[0];
        final StringBuilder sb = new StringBuilder();
        if (b2 == 0) {
            for (int i = 1; i < array.length; ++i) {
                sb.append((char)array[i]);
            }
            LogHelper.debug(this.getClass(), "ctrCmdOperate-ctrDynamicParam-filepath:" + sb.toString());
            if (n == 4098) {
                b = MainService.getInstance().importParamFile(sb.toString());
            }
            else if (n == 4099) {
                b = MainService.getInstance().installApp(sb.toString());
            }
            else if (n == 4100) {
                b = MainService.getInstance().updateBootAnimation(sb.toString());
            }
            else if (n == 4101) {
                b = MainService.getInstance().updateBootLogo(sb.toString());
            }
            else if (n == 4102) {
                // Only this action takes a File; the others take the path string.
                b = MainService.getInstance().otaSystem(new File(sb.toString()));
            }
            else if (n == 4103) {
                b = MainService.getInstance().updateFirmware(sb.toString());
            }
            if (b) {
                this.sendResponse(n2, array2, (short)65, CommandCodes.SEQ_0);
            }
            else {
                this.sendResponse(n2, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
            }
        }
        else {
            this.sendResponse(n2, array2, (short)65, CommandCodes.RESULT_CTRL_FAIL);
        }
    }

    @Override
    public void handleCommandResult(final int n, final int n2, final int n3, final byte[] array) {
        // Only result kind 0 carries panel frames; other kinds are ignored here.
        if (n == 0) {
            this.handlePanelFrame(array);
        }
    }

    @Override
    public void handleOtherMessage(final Message message) {
        // Message 0 is the delayed request queued by set id 41.
        if (message.what == 0) {
            LogHelper.info(DeviceConfigHandler.class, "\u6267\u884c\u5173\u673a\u6307\u4ee4");
            MainService.getInstance().shutdown();
        }
    }

    @Override
    public CanCommand buildPacket(final int n, final int n2) {
        return null;
    }

    @Override
    public String getTextValue() {
        return "fault_warn_table";
    }

    @Override
    public String getStringValue() {
        return "user_log_table";
    }

    @Override
    public void release() {
        // After the base release the shared instance is cleared, so the next getInstance builds a
        // new handler with fresh state.
        super.release();
        DeviceConfigHandler.instance = null;
    }

    /**
     * Returns a new list of 18 fixed bytes on each call, so callers may change it freely.
     */
    public List<Byte> buildDefaultCodes() {
        final List<Byte> list = new ArrayList<Byte>();
        list.add((byte)2);
        list.add((byte)0);
        list.add((byte)0);
        list.add((byte)6);
        list.add((byte)30);
        list.add((byte)0);
        list.add((byte)0);
        list.add((byte)6);
        list.add((byte)31);
        list.add((byte)3);
        list.add((byte)0);
        list.add((byte)0);
        list.add((byte)4);
        list.add((byte)109);
        list.add((byte)0);
        list.add((byte)0);
        list.add((byte)4);
        list.add((byte)111);
        return list;
    }

    /**
     * Sends the value to panel slot n with an empty header; importWirelessPanelConfig below sends
     * the same bytes and differs only in its log text.
     */
    public final void importWiredPanelConfig(final byte[] array, final int n) {
        this.sendPanelPayload(array, new byte[0], n);
        LogHelper.debug(this.getClass(), "\u5bfc\u5165\u9762\u677f\u914d\u7f6e(\u6709\u7ebf\u9762\u677f)");
    }

    public final void importWirelessPanelConfig(final byte[] array, final int n) {
        this.sendPanelPayload(array, new byte[0], n);
        LogHelper.debug(this.getClass(), "\u5bfc\u5165\u9762\u677f\u914d\u7f6e(\u65e0\u7ebf\u9762\u677f)");
    }

    /**
     * Byte 0 is the frame kind: 16 carries a result or the first chunk of a reply, 17 a
     * continuation chunk, 18 a result or the first chunk of the read handled by
     * handleEepromHeader, and 19 a continuation of that read. First frames hold the index in bytes
     * 1–2, the total length in bytes 3–4 and data from byte 5; continuation frames hold a sequence
     * number in byte 1 and data from byte 2.
     */
    public void handlePanelFrame(final byte[] array) {
        switch (array[0]) {
            case 16: {
                final short bytesToShort = ByteUtils.bytesToShort(new byte[] { array[1], array[2] });
                // These indices are plain results: a non-zero status in byte 5 is acknowledged as
                // 1 followed by that status, a zero status as 0,0.
                if (bytesToShort == 129 || bytesToShort == 130 || bytesToShort == 134 || bytesToShort == 138 || bytesToShort == 136) {
                    if (array[5] != 0) {
                        this.ackByIndex(bytesToShort, new byte[] { 1, array[5] });
                    }
                    else {
                        this.ackByIndex(bytesToShort, new byte[] { 0, 0 });
                    }
                    // Result 130 also sets attribute 284 to -1 unless it already holds -1, and
                    // clears attribute 285 to seven zero bytes.
                    if (bytesToShort == 130) {
                        LogHelper.debug(this.getClass(), "\u9000\u51fa\u8bc6\u522b\u9762\u677f");
                        final byte[] data2 = this.getData(16776960, 284);
                        if (data2 != null && -1 != data2[0]) {
                            this.setValueAndSend(16776960, 284, new byte[] { -1 });
                        }
                        this.setValueAndSend(16776960, 285, new byte[7]);
                    }
                    break;
                }
                switch (bytesToShort) {
                    case 135: {
                        this.lastCommandType = 135;
                        final short bytesToShort2 = ByteUtils.bytesToShort(new byte[] { array[3], array[4] });
                        // A non-zero length allocates the buffer and copies the first chunk from
                        // byte 5, with the rest arriving in kind 17 frames; a zero length means an
                        // empty reply, forwarded at once when panelCommandType is 519 or 520.
                        if (bytesToShort2 != 0) {
                            this.panelDataAux = new byte[bytesToShort2];
                            for (int n = 5; n < array.length; ++n) {
                                this.panelDataAux[n - 5] = array[n];
                            }
                            break;
                        }
                        this.panelDataAux = new byte[0];
                        if (this.panelCommandType == 519 || this.panelCommandType == 520) {
                            this.sendEepromFrame(this.panelCommandType, this.lastCommandType, this.panelDataAux);
                        }
                        break;
                    }
                    case 131: {
                        this.lastCommandType = 131;
                        final short bytesToShort3 = ByteUtils.bytesToShort(new byte[] { array[3], array[4] });
                        this.panelData = new byte[bytesToShort3];
                        // An empty 131 reply clears attribute 285 and acknowledges at once with
                        // 0,0.
                        if (bytesToShort3 == 0) {
                            this.setValueAndSend(16776960, 285, new byte[7]);
                            this.ackByIndex(bytesToShort, new byte[] { 0, 0 });
                            break;
                        }
                        for (int j = 5; j < array.length; ++j) {
                            this.panelData[j - 5] = array[j];
                        }
                        break;
                    }
                    case 137: {
                        LogHelper.debug(this.getClass(), array[5] + "");
                        // Result 137 carries one byte at position 5, forwarded as a frame with id
                        // 284.
                        this.sendEepromFrame((short)284, 137, new byte[] { array[5] });
                        break;
                    }
                    case 133: {
                        this.lastCommandType = 133;
                        final short bytesToShort4 = ByteUtils.bytesToShort(new byte[] { array[3], array[4] });
                        if (bytesToShort4 == 0) {
                            // An empty 133 reply is forwarded at once as frame 513 with no data.
                            this.panelDataRaw = new byte[0];
                            this.sendEepromFrame((short)513, this.lastCommandType, this.panelDataRaw);
                            break;
                        }
                        this.panelDataRaw = new byte[bytesToShort4];
                        for (int k = 5; k < array.length; ++k) {
                            this.panelDataRaw[k - 5] = array[k];
                        }
                        break;
                    }
                }
                break;
            }
            case 18: {
                final short bytesToShort5 = ByteUtils.bytesToShort(new byte[] { array[1], array[2] });
                // lastCommandType is set for every kind 18 frame, so later kind 17 or 19 frames
                // follow this index.
                this.lastCommandType = bytesToShort5;
                if (bytesToShort5 == 131) {
                    this.handleEepromHeader(array);
                }
                else if (bytesToShort5 == 132) {
                    if (array[5] == 0) {
                        this.ackByIndex(bytesToShort5, new byte[] { 0, 0 });
                        break;
                    }
                    this.ackByIndex(bytesToShort5, new byte[] { 1, array[5] });
                    break;
                }
                else if (bytesToShort5 == 134) {
                    if (array[5] == 0) {
                        this.ackByIndex(bytesToShort5, new byte[] { 0, 0 });
                        break;
                    }
                    this.ackByIndex(bytesToShort5, new byte[] { 1, array[5] });
                    break;
                }
                break;
            }
            case 17: {
                final int n2 = this.lastCommandType;
                if (n2 == 131) {
                    if (this.panelData == null) {
                        return;
                    }
                    // Chunk s writes from s*6+3 onward and stops at the buffer end, so the offsets
                    // assume the first frame supplied bytes 0–2. For a 15-byte reply, chunk 0
                    // fills 3–8 and chunk 1 fills 9–14; (1+1)*6+3 = 15 is not below 15, so chunk 1
                    // completes it.
                    for (int n3 = 2; n3 < array.length && array[1] * 6 + 3 + (n3 - 2) < this.panelData.length; ++n3) {
                        this.panelData[array[1] * 6 + 3 + (n3 - 2)] = array[n3];
                    }
                    if ((array[1] + 1) * 6 + 3 >= this.panelData.length) {
                        // Attribute 285 is updated only when the assembled reply is exactly seven
                        // bytes, the length of its default; any completed 131 reply is still
                        // acknowledged with 0,0.
                        if (this.panelData.length == 7) {
                            this.setValueAndSend(16776960, 285, this.panelData);
                        }
                        this.ackByIndex(this.lastCommandType, new byte[] { 0, 0 });
                        break;
                    }
                }
                else if (n2 == 133) {
                    if (this.panelDataRaw == null) {
                        return;
                    }
                    for (int n4 = 2; n4 < array.length && array[1] * 6 + 3 + (n4 - 2) < this.panelDataRaw.length; ++n4) {
                        this.panelDataRaw[array[1] * 6 + 3 + (n4 - 2)] = array[n4];
                    }
                    if ((array[1] + 1) * 6 + 3 >= this.panelDataRaw.length) {
                        this.sendEepromFrame((short)513, this.lastCommandType, this.panelDataRaw);
                        break;
                    }
                }
                else if (n2 == 135) {
                    if (this.panelDataAux == null) {
                        return;
                    }
                    for (int n5 = 2; n5 < array.length && array[1] * 6 + 3 + (n5 - 2) < this.panelDataAux.length; ++n5) {
                        this.panelDataAux[array[1] * 6 + 3 + (n5 - 2)] = array[n5];
                    }
                    // A completed 135 reply is forwarded only while panelCommandType is 519 or
                    // 520, the values readPanelInfo sets.
                    if ((array[1] + 1) * 6 + 3 >= this.panelDataAux.length && (this.panelCommandType == 519 || this.panelCommandType == 520)) {
                        this.sendEepromFrame(this.panelCommandType, this.lastCommandType, this.panelDataAux);
                        break;
                    }
                }
                break;
            }
            case 19: {
                // Kind 19 chunks extend panelDataExt only while the last index set is 131.
                if (this.lastCommandType == 131) {
                    this.handleEepromData(array);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Concatenates header then payload into a new array and sends it to address through
     * sendDataFromMap with CommandCodes.intCodeAltMap; every caller in this class passes an empty
     * header.
     */
    public final void sendPanelPayload(final byte[] payload, final byte[] header, final int address) {
        final byte[] array3 = new byte[header.length + payload.length];
        System.arraycopy(header, 0, array3, 0, header.length);
        System.arraycopy(payload, 0, array3, header.length, payload.length);
        this.sendDataFromMap(CommandCodes.intCodeAltMap, address, 2, 20, array3);
    }

    /**
     * Records a reply owed to clientId: command is 48 for set requests and 80 for get requests,
     * seq is echoed back, and the address field holds the panel index (129–138) that
     * handlePanelFrame later passes to ackByIndex; the command then goes to the inherited
     * scheduleTimeout.
     */
    public final void sendPanelRequest(final int clientId, final short command, final byte[] seq, final int address) {
        final ControlCommand commandClass = new ControlCommand();
        commandClass.setAddress(address);
        commandClass.setSeq(seq);
        commandClass.setCommand(command);
        commandClass.setClientId(clientId);
        this.scheduleTimeout(commandClass);
    }

    public final void parsePanelFrame(final int n, final byte[] array, final int n2) {
        final byte[] array2 = new byte[array.length - 3];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = array[i + 3];
        }
    }

    /**
     * This and the helpers below send an empty payload to slot n and differ only in their log
     * text; the reply they lead to is set by the sendPanelRequest call the caller makes just
     * before.
     */
    public final void prepareRecognitionPanel(final int n) {
        this.sendPanelPayload(new byte[0], new byte[0], n);
        LogHelper.debug(this.getClass(), "\u51c6\u5907\u8bc6\u522b\u9762\u677f");
    }

    public final void queryPanelLearningState(final int n) {
        this.sendPanelPayload(new byte[0], new byte[0], n);
        LogHelper.debug(this.getClass(), "\u67e5\u8be2\u9762\u677f\u5b66\u4e60\u72b6\u6001");
    }

    public final void exportPanelConfig(final int n) {
        this.sendPanelPayload(new byte[0], new byte[0], n);
        LogHelper.debug(this.getClass(), "");
    }

    public void exportPanelConfigWireless(final int n) {
        this.sendPanelPayload(new byte[0], new byte[0], n);
        LogHelper.debug(this.getClass(), "\u5bfc\u51fa\u9762\u677f\u914d\u7f6e(\u65e0\u7ebf\u9762\u677f)");
    }

    public final void exportFrameAndReply(final byte[] array, final int n) {
        this.sendPanelPayload(array, new byte[0], n);
        LogHelper.debug(this.getClass(), "");
    }

    /**
     * Registers the layout of attributes 0–2, 10–16, 22–52, 43707, 255 and 512–539 for switch b.
     * Each block key is (b << 8) - 65536 plus an offset, so for b = 1 the keys run from -65280 to
     * -65275. Item sizes follow the value lengths seeded in fillTypeTwo, such as 41 bytes for id
     * 11 and 50 bytes for id 42.
     */
    public final void registerPanelTableA(final byte b) {
        final ArrayList<AttributeItem> list = new ArrayList<AttributeItem>();
        list.add(new AttributeItem(false, 4, 2, 20, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock = new RegisterBlock((short)(-1), b, (short)0, (short)list.size(), list);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 0, registerBlock);
        final ArrayList<AttributeItem> list2 = new ArrayList<AttributeItem>();
        list2.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_0080, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list2.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock2 = new RegisterBlock((short)(-1), b, (short)10, (short)list2.size(), list2);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 1, registerBlock2);
        final ArrayList<AttributeItem> list3 = new ArrayList<AttributeItem>();
        list3.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_00F1, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_ENUM, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 3, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_0080, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_00F1, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_00F1, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_00F1, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 50, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list3.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock3 = new RegisterBlock((short)(-1), b, (short)22, (short)list3.size(), list3);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 2, registerBlock3);
        final ArrayList<AttributeItem> list4 = new ArrayList<AttributeItem>();
        list4.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        // (short)-21829 is 43707 read as an unsigned 16-bit value, the highest id in the
        // timeTable.
        final RegisterBlock registerBlock4 = new RegisterBlock((short)(-1), b, (short)(-21829), (short)list4.size(), list4);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 3, registerBlock4);
        final ArrayList<AttributeItem> list5 = new ArrayList<AttributeItem>();
        list5.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock5 = new RegisterBlock((short)(-1), b, (short)255, (short)list5.size(), list5);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 4, registerBlock5);
        final ArrayList<AttributeItem> list6 = new ArrayList<AttributeItem>();
        // 28 zero-length items cover the dynamic ids 512–539, whose lengths vary from message to
        // message.
        for (int i = 0; i < 28; ++i) {
            list6.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        }
        final RegisterBlock registerBlock6 = new RegisterBlock((short)(-1), b, (short)512, (short)list6.size(), list6);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 5, registerBlock6);
    }

    /**
     * Registers ids 4096–4112 and three one-item frame blocks at key offsets 7–10.
     */
    public final void registerPanelTableB(final byte b) {
        final ArrayList<AttributeItem> list = new ArrayList<AttributeItem>();
        list.add(new AttributeItem(false, 4, 2, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock = new RegisterBlock((short)(-1), b, (short)4096, (short)list.size(), list);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 7, registerBlock);
        final ArrayList<AttributeItem> list2 = new ArrayList<AttributeItem>();
        list2.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        // (short)-4096, -3840 and -3584 are 61440, 61696 and 61952 as unsigned 16-bit values, the
        // starts of the three channel ranges routed by handleDeviceCommand.
        final RegisterBlock registerBlock2 = new RegisterBlock((short)(-1), b, (short)(-4096), (short)list2.size(), list2);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 8, registerBlock2);
        final ArrayList<AttributeItem> list3 = new ArrayList<AttributeItem>();
        list3.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock3 = new RegisterBlock((short)(-1), b, (short)(-3840), (short)list3.size(), list3);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 9, registerBlock3);
        final ArrayList<AttributeItem> list4 = new ArrayList<AttributeItem>();
        list4.add(new AttributeItem(false, 4, 2, 0, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock4 = new RegisterBlock((short)(-1), b, (short)(-3584), (short)list4.size(), list4);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 10, registerBlock4);
    }

    /**
     * Registers one 48-item block starting at attribute 256, covering ids 256–303 that
     * fillTypeZero seeds, at key offset 6.
     */
    public final void registerPanelTableC(final byte b) {
        final ArrayList<AttributeItem> list = new ArrayList<AttributeItem>();
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_SIGNED, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_SIGNED, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_0080, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 12, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 11, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_COUNT, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_COUNT, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_TOTAL, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_DURATION, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 6, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 7, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 5, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 20, CommandCodes.CODE_00F1, 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 15, CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        final RegisterBlock registerBlock = new RegisterBlock((short)(-1), b, (short)256, (short)list.size(), list);
        PacketSender.getInstance().putRegisterBlock((b << 8) - 65536 + 6, registerBlock);
    }

    /**
     * Copies into the existing list rather than replacing it, so a list obtained earlier from
     * getUserLogCodes sees the new codes.
     */
    public void setUserLogCodes(final List<Byte> list) {
        this.userLogCodes.clear();
        this.userLogCodes.addAll(list);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Byte> getUserLogCodes() {
        return this.userLogCodes;
    }

    /**
     * Acts only when n is 16776960; any other n does nothing. The value is published as attribute
     * 2 on each call, while the system clock is set only until one attempt succeeds, tracked by
     * timeSynced; if setCurrentTimeMillis returns false the latch stays clear and the next call
     * tries again.
     */
    public void syncTimeFromPanel(final int n, final byte[] array) {
        if (MainService.getInstance() == null) {
            return;
        }
        final List<Integer> timeDevices = MainService.getInstance().getTimeDevices();
        if (timeDevices != null && !timeDevices.isEmpty()) {
            if (n == 16776960) {
                this.cachedTimestamp = ByteUtils.bytesToInt(array);
            }
            final Integer firstDevice = timeDevices.get(0);
            if (n != 16776960) {
                return;
            }
            this.setValueAndSendTo(16776960, 2, array, 0);
            // Seconds are multiplied by 1000L as a long, since any value above 2147483 seconds
            // would overflow an int product.
            if (this.timeSynced || !SystemClock.setCurrentTimeMillis(this.cachedTimestamp * 1000L)) {
                return;
            }
        }
        else {
            if (n != 16776960) {
                return;
            }
            this.setValueAndSendTo(16776960, 2, array, 0);
            if (this.timeSynced || !SystemClock.setCurrentTimeMillis((this.cachedTimestamp = ByteUtils.bytesToInt(array)) * 1000L)) {
                return;
            }
        }
        this.timeSynced = true;
    }

    /**
     * Marks n done, adding it if absent, and returns at the first entry still false; only when
     * every entry is true is 255 acknowledged for panelSlot. Entries stay true afterwards, so each
     * later call acknowledges again.
     */
    public void markPanelReady(final int n) {
        this.pendingTasks.put(n, true);
        final Iterator<Integer> iterator = this.pendingTasks.keySet().iterator();
        while (iterator.hasNext()) {
            if (!this.pendingTasks.get(iterator.next())) {
                return;
            }
        }
        this.ackPending(255, this.panelSlot, CommandCodes.SEQ_0);
    }

    /**
     * Get reply frame: 0,0,-1,-1,0, then the id high byte (n2 >> 8) and low byte, then 0,1, then
     * the data; for id 521 bytes 5–6 are 2 and 9. It is sent with command 81.
     */
    public final void sendCommandReply(final int n, final short n2, final byte[] array, final byte[] array2) {
        final byte[] array3 = new byte[array2.length + 9];
        array3[0] = 0;
        array3[1] = 0;
        array3[2] = -1;
        array3[3] = -1;
        array3[4] = 0;
        array3[5] = (byte)(n2 >> 8 & 0xFF);
        array3[6] = (byte)(n2 & 0xFF);
        array3[7] = 0;
        array3[8] = 1;
        System.arraycopy(array2, 0, array3, 9, array2.length);
        this.sendResponse(n, array, (short)81, array3);
    }

    /**
     * Same nine-byte header as sendCommandReply with id n, but passed to ackByIndex for panel
     * index n2 instead of being sent as a reply.
     */
    public final void sendEepromFrame(final short n, final int n2, final byte[] array) {
        final byte[] array2 = new byte[array.length + 9];
        array2[0] = 0;
        array2[1] = 0;
        array2[2] = -1;
        array2[3] = -1;
        array2[4] = 0;
        array2[5] = (byte)(n >> 8 & 0xFF);
        array2[6] = (byte)(n & 0xFF);
        array2[7] = 0;
        array2[8] = 1;
        System.arraycopy(array, 0, array2, 9, array.length);
        this.ackByIndex(n2, array2);
    }

    public void sendOk(final int clientId, final byte[] seq) {
        this.sendResponse(clientId, seq, (short)49, CommandCodes.SEQ_0);
    }

    /**
     * The length is in bytes 3–4; a non-zero length allocates panelDataExt and copies the first
     * chunk from byte 5. Zero clears it to null and acknowledges the current index with 0,0, after
     * which get 516 has nothing to send.
     */
    public final void handleEepromHeader(final byte[] array) {
        final short bytesToShort = ByteUtils.bytesToShort(new byte[] { array[3], array[4] });
        if (bytesToShort != 0) {
            this.panelDataExt = new byte[bytesToShort];
            for (int n = 5; n < array.length; ++n) {
                this.panelDataExt[n - 5] = array[n];
            }
        }
        else {
            this.panelDataExt = null;
            this.ackByIndex(this.lastCommandType, new byte[] { 0, 0 });
        }
    }

    /**
     * Uses the same chunk offsets as handlePanelFrame (sequence s writes from s*6+3) and
     * acknowledges with 0,0 once the last chunk is in; a non-zero header must have allocated
     * panelDataExt first.
     */
    public final void handleEepromData(final byte[] array) {
        for (int i = 2; i < array.length && array[1] * 6 + 3 + (i - 2) < this.panelDataExt.length; ++i) {
            this.panelDataExt[array[1] * 6 + 3 + (i - 2)] = array[i];
        }
        if ((array[1] + 1) * 6 + 3 >= this.panelDataExt.length) {
            this.ackByIndex(this.lastCommandType, new byte[] { 0, 0 });
            LogHelper.debug(this.getClass(), "\u5bfc\u51faAcme Eeprom\u6570\u636e\u62fc\u5e27\u7ed3\u675f");
        }
    }

    /**
     * 519 asks the panel for all entries with payload 1; any other value is treated as 520 with
     * payload 2. The stored type later decides whether a completed 135 reply is forwarded and
     * under which id.
     */
    public void readPanelInfo(final short panelCommandType, final int n) {
        byte[] array;
        if (panelCommandType == 519) {
            this.panelCommandType = 519;
            array = new byte[] { 1 };
            LogHelper.debug(this.getClass(), "\u8bfb\u53d6\u5168\u90e8\u6709\u7ebf\u9762\u677f\u4fe1\u606f");
        }
        else {
            this.panelCommandType = 520;
            array = new byte[] { 2 };
            LogHelper.debug(this.getClass(), "\u8bfb\u53d6\u53ef\u914d\u7f6e\u6709\u7ebf\u9762\u677f\u4fe1\u606f");
        }
        this.sendPanelPayload(array, new byte[0], n);
    }

    public final void sendPanelInfo(final int n) {
        this.sendPanelPayload(new byte[0], new byte[0], n);
        LogHelper.debug(this.getClass(), "\u83b7\u53d6\u9762\u677f\u4fe1\u606f");
    }

    /**
     * Gets AlarmManager from the context and applies the zone at index modulo the table length;
     * the log line shows both the raw and the reduced index.
     */
    public void setTimeZoneByIndex(final int index) {
        final AlarmManager alarmManager = (AlarmManager)this.context.getSystemService("alarm");
        LogHelper.debug(this.getClass(), "zone" + index + "index:" + index % this.timeZoneIds.length);
        alarmManager.setTimeZone(this.timeZoneIds[index % this.timeZoneIds.length]);
    }

    /**
     * Returns the fresh row count, or the previous count (initially -1) when the database port is
     * missing or counting throws.
     */
    public int getMaxRecordCount(final String s) {
        try {
            final DataBasePort dataBasePort = (DataBasePort)MainService.getInstance().getPortMap().get(9);
            if (dataBasePort != null) {
                this.maxRecordCount = dataBasePort.countRows(s);
            }
        }
        catch (Exception ex) {
            LogHelper.error(this.getClass(), "getMaxRecordCnt-Exception:" + ex.getMessage());
        }
        return this.maxRecordCount;
    }

    /**
     * Returns the code column for ids n to n+n2-1, so n = 10 and n2 = 5 give ids 10–14; null when
     * there is no database port or the table is empty. A negative upper bound is raised to 0,
     * which selects no rows for a non-negative n.
     */
    public List<byte[]> queryFaultLogs(final int n, final int n2) {
        final DataBasePort dataBasePort = (DataBasePort)MainService.getInstance().getPortMap().get(9);
        if (dataBasePort == null) {
            return null;
        }
        this.maxRecordCount = dataBasePort.countRows("fault_warn_table");
        if (this.maxRecordCount > 0) {
            final int n3 = n2 + n;
            return dataBasePort.readRawCodes("fault_warn_table", "select code from fault_warn_table where id>=" + n + " and id<" + ((n3 < 0) ? 0 : n3), "code");
        }
        return null;
    }

    /**
     * Same query over user_log_table, with the same bounds and null cases.
     */
    public List<byte[]> queryUserLogs(final int n, final int n2) {
        final DataBasePort dataBasePort = (DataBasePort)MainService.getInstance().getPortMap().get(9);
        if (dataBasePort == null) {
            return null;
        }
        this.maxRecordCount = dataBasePort.countRows("user_log_table");
        if (this.maxRecordCount > 0) {
            final int n3 = n2 + n;
            return dataBasePort.readRawCodes("user_log_table", "select code from user_log_table where id>=" + n + " and id<" + ((n3 < 0) ? 0 : n3), "code");
        }
        return null;
    }

    /**
     * Queues one record: n is the timestamp, n2 the device key checked for permission, n3 the
     * role, n4 the type and array the raw code. Byte 2 of the code is the level; level 3 records
     * go to user_log_table and need permission for both tables, all others go to fault_warn_table.
     * The code is stored as hex text, and true means the insert was queued, not that it was
     * written.
     */
    public boolean saveFaultRecord(final int n, final int n2, final int n3, final int n4, final byte[] array) {
        boolean b = false;
        if (array == null) {
            return false;
        }
        // The code needs at least three bytes; a null code has already returned false before any
        // permission check.
        final byte b2 = array[2];
        if (b2 == 3 && !this.checkPermission(n2, "user_log_table")) {
            return false;
        }
        if (!this.checkPermission(n2, "fault_warn_table")) {
            return false;
        }
        final DataBasePort dataBasePort = (DataBasePort)MainService.getInstance().getPortMap().get(9);
        if (dataBasePort != null) {
            final String bytesToHex = ByteUtils.bytesToHex(array);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("timestamp", Integer.valueOf(n));
            contentValues.put("role", Integer.valueOf(n3));
            contentValues.put("type", Integer.valueOf(n4));
            contentValues.put("level", Integer.valueOf(b2));
            contentValues.put("code", bytesToHex);
            dataBasePort.enqueueTask(new DbOperation(this, n2, (short)(-1), 0, 2, (b2 == 3) ? "user_log_table" : "fault_warn_table", null, "", null, contentValues));
            b = true;
        }
        return b;
    }

    /**
     * Get handler: n is the client id, n2 the id and array the sequence. Panel reads register a
     * pending reply with command 80 and a result index (137 for 284, 133 for 513, 135 for 519 and
     * 520) before the panel is asked; every other id replies at once through sendCommandReply.
     */
    public void handleGetCommand(final int n, final short n2, final byte[] array) {
        switch (n2) {
            case 284: {
                final int panelSlot = this.getPanelSlot();
                if (panelSlot == 0) {
                    this.sendResponse(n, array, (short)81, CommandCodes.RESULT_NO_PANEL);
                    return;
                }
                this.sendPanelRequest(n, (short)80, array, 137);
                this.queryPanelLearningState(panelSlot);
                break;
            }
            case 513: {
                final int panelSlot2 = this.getPanelSlot();
                if (panelSlot2 == 0) {
                    this.sendResponse(n, array, (short)81, CommandCodes.RESULT_NO_PANEL);
                    return;
                }
                this.sendPanelRequest(n, (short)80, array, 133);
                this.exportPanelConfigWireless(panelSlot2);
                break;
            }
            case 519:
            case 520: {
                final int panelSlot3 = this.getPanelSlot();
                if (panelSlot3 == 0) {
                    this.sendResponse(n, array, (short)81, CommandCodes.RESULT_NO_PANEL);
                    return;
                }
                this.sendPanelRequest(n, (short)80, array, 135);
                this.readPanelInfo(n2, panelSlot3);
                break;
            }
            case 516: {
                byte[] panelData;
                // Answers with panelDataExt; while it is null no reply is sent.
                if ((panelData = this.getPanelData()) == null) {
                    return;
                }
                this.sendCommandReply(n, n2, array, panelData);
                break;
            }
            case 521: {
                final List<Byte> userLogCodes = this.getUserLogCodes();
                // Layout: count byte, then one byte per code.
                final byte[] array2 = new byte[userLogCodes.size() + 1];
                array2[0] = (byte)userLogCodes.size();
                for (int i = 0; i < userLogCodes.size(); ++i) {
                    array2[i + 1] = userLogCodes.get(i);
                }
                this.sendCommandReply(n, n2, array, array2);
                break;
            }
            case 293: {
                // Inverted flag: 0 when the system is locked, 1 when it is not.
                if (MainService.getInstance().isSystemLocked()) {
                    this.sendCommandReply(n, n2, array, new byte[] { 0 });
                    break;
                }
                this.sendCommandReply(n, n2, array, new byte[] { 1 });
                break;
            }
            case 294: {
                if (MainService.getInstance().isDebugEnabled()) {
                    this.sendCommandReply(n, n2, array, new byte[] { 1 });
                    break;
                }
                this.sendCommandReply(n, n2, array, new byte[] { 0 });
                break;
            }
            case 299: {
                final byte b = (byte)MainService.getInstance().getDisplayState();
                this.sendCommandReply(n, n2, array, new byte[] { b });
                break;
            }
            case 522: {
                final String[] storageNames = MainService.getInstance().getStorageNames();
                if (storageNames != null) {
                    int n3 = 0;
                    for (int j = 0; j < storageNames.length; ++j) {
                        n3 += storageNames[j].getBytes().length;
                    }
                    // Layout: count, then per name a length byte and its bytes, so names "a" and
                    // "bc" give 2,1,'a',2,'b','c'; a null array sends nothing.
                    final byte[] array3 = new byte[n3 + 1 + storageNames.length];
                    array3[0] = (byte)storageNames.length;
                    int n4 = 0;
                    for (int k = 0; k < storageNames.length; ++k) {
                        array3[n4 + 1] = (byte)storageNames[k].getBytes().length;
                        final byte[] bytes = storageNames[k].getBytes();
                        System.arraycopy(bytes, 0, array3, n4 + 2, bytes.length);
                        n4 += bytes.length + 1;
                    }
                    this.sendCommandReply(n, n2, array, array3);
                    break;
                }
                break;
            }
            case 523: {
                final List<String> packageNames = MainService.getInstance().getPackageNames();
                // Same layout for package names; an empty list sends nothing.
                if (packageNames.size() > 0) {
                    int n5 = 0;
                    for (int l = 0; l < packageNames.size(); ++l) {
                        n5 += packageNames.get(l).length();
                    }
                    final byte[] array4 = new byte[n5 + 1 + packageNames.size()];
                    array4[0] = (byte)packageNames.size();
                    int n6 = 0;
                    for (int n7 = 0; n7 < packageNames.size(); ++n7) {
                        array4[n6 + 1] = (byte)packageNames.get(n7).length();
                        final byte[] bytes2 = packageNames.get(n7).getBytes();
                        System.arraycopy(bytes2, 0, array4, n6 + 2, bytes2.length);
                        n6 += bytes2.length + 1;
                    }
                    this.sendCommandReply(n, n2, array, array4);
                    break;
                }
                break;
            }
            case 524: {
                final byte[] bytes3 = MainService.getInstance().getDeviceName().getBytes();
                // Single-string replies: a length byte then the bytes, so a 3-byte name gives 4
                // bytes.
                final byte[] array5 = new byte[bytes3.length + 1];
                array5[0] = (byte)bytes3.length;
                System.arraycopy(bytes3, 0, array5, 1, bytes3.length);
                this.sendCommandReply(n, n2, array, array5);
                break;
            }
            case 525: {
                final byte[] bytes4 = MainService.getInstance().getAppVersion().getBytes();
                final byte[] array6 = new byte[bytes4.length + 1];
                array6[0] = (byte)bytes4.length;
                System.arraycopy(bytes4, 0, array6, 1, bytes4.length);
                this.sendCommandReply(n, n2, array, array6);
                break;
            }
            case 526: {
                final List<String> appNames = MainService.getInstance().getAppNames();
                if (appNames.size() > 0) {
                    int n8 = 0;
                    for (int n9 = 0; n9 < appNames.size(); ++n9) {
                        n8 += appNames.get(n9).getBytes().length;
                    }
                    final byte[] array7 = new byte[n8 + 1 + appNames.size()];
                    array7[0] = (byte)appNames.size();
                    int n10 = 0;
                    for (int n11 = 0; n11 < appNames.size(); ++n11) {
                        array7[n10 + 1] = (byte)appNames.get(n11).getBytes().length;
                        final byte[] bytes5 = appNames.get(n11).getBytes();
                        System.arraycopy(bytes5, 0, array7, n10 + 2, bytes5.length);
                        n10 += bytes5.length + 1;
                    }
                    this.sendCommandReply(n, n2, array, array7);
                    break;
                }
                break;
            }
            case 527: {
                final byte[] bytes6 = MainService.getInstance().getFirmwareVersion().getBytes();
                final byte[] array8 = new byte[bytes6.length + 1];
                array8[0] = (byte)bytes6.length;
                System.arraycopy(bytes6, 0, array8, 1, bytes6.length);
                this.sendCommandReply(n, n2, array, array8);
                break;
            }
            case 539: {
                // Echoes whatever set 539 last stored, or an empty array if nothing was set.
                this.sendCommandReply(n, n2, array, this.extraData);
                break;
            }
        }
    }

    /**
     * Frame: the id from ByteUtils.shortToBytes, then 0, the data length and the data, sent to
     * device n through CommandCodes.intCodeMap.
     */
    public final void sendTimeReport(final int n, final short n2, final byte[] array) {
        final byte[] shortBytes = ByteUtils.shortToBytes(n2);
        final byte[] array2 = new byte[array.length + 4];
        array2[0] = shortBytes[0];
        array2[1] = shortBytes[1];
        array2[2] = 0;
        array2[3] = (byte)array.length;
        System.arraycopy(array, 0, array2, 4, array.length);
        this.sendDataFromMap(CommandCodes.intCodeMap, n, 2, 20, array2);
    }

    /**
     * Sends the timestamp as id 8198 to every time device, then sets the system clock from it;
     * unlike syncTimeFromPanel there is no once-only latch, so each call sets the clock.
     */
    public final void syncSystemTime(final byte[] array) {
        final List<Integer> timeDevices = MainService.getInstance().getTimeDevices();
        if (!timeDevices.isEmpty()) {
            for (int i = 0; i < timeDevices.size(); ++i) {
                this.sendTimeReport(timeDevices.get(i), (short)8198, array);
            }
        }
        final long n = ByteUtils.bytesToInt(array) * 1000L;
        LogHelper.debug(this.getClass(), "timestamp*1000L:" + n);
        LogHelper.debug(this.getClass(), "timeZone.getRawOffset():" + TimeZone.getDefault().getRawOffset());
        LogHelper.debug(this.getClass(), "currentTime:" + n);
        SystemClock.setCurrentTimeMillis(n);
    }

    /**
     * Each target is marked pending before its onRawEvent call, so markPanelReady cannot
     * acknowledge until that device reports; keys with no device object are still marked pending.
     */
    public final void dispatchSetData(final byte[] array) {
        final List<Integer> setDataDevices = MainService.getInstance().getSetDataDevices();
        if (!setDataDevices.isEmpty()) {
            for (int i = 0; i < setDataDevices.size(); ++i) {
                this.pendingTasks.put(setDataDevices.get(i), false);
                final DeviceStateBase deviceStateBase = (DeviceStateBase)MainService.getInstance().getDevices().get(setDataDevices.get(i));
                if (deviceStateBase != null) {
                    deviceStateBase.onRawEvent(setDataDevices.get(i), array);
                }
            }
        }
    }

    /**
     * When the first time device is 19968 the system clock is the source; otherwise cached
     * attribute 2 is used if it holds exactly four bytes, and 0 is returned when neither applies.
     */
    public int getTimeSeconds() {
        final MainService service = MainService.getInstance();
        if (!service.getTimeDevices().isEmpty() && service.getTimeDevices().get(0) == 19968) {
            return (int)(System.currentTimeMillis() / 1000L);
        }
        final byte[] data = this.getData(16776960, 2);
        if (data != null && data.length == 4) {
            return ByteUtils.bytesToInt(data);
        }
        return 0;
    }

    /**
     * n is the client id, array the sequence, array2 the value, n2 the id and n3 its timeTable
     * index. For id 33 the first value byte picks the action: 0 exports with index 130, 1 prepares
     * recognition with 129, 2 reads info with 131, and any other value sends no reply. Id 34 waits
     * on the mapped index and sends the value to the panel.
     */
    public final void handleModeCommand(final int n, final byte[] array, final byte[] array2, final int n2, final int n3) {
        final int panelSlot = this.getPanelSlot();
        if (panelSlot == 0) {
            this.sendResponse(n, array, (short)49, CommandCodes.RESULT_NO_PANEL);
            return;
        }
        if (n2 == 33) {
            if (array2[0] == 0) {
                this.sendPanelRequest(n, (short)48, array, 130);
                this.exportPanelConfig(panelSlot);
            }
            else if (array2[0] == 1) {
                this.sendPanelRequest(n, (short)48, array, 129);
                this.prepareRecognitionPanel(panelSlot);
            }
            else if (array2[0] == 2) {
                this.sendPanelRequest(n, (short)48, array, 131);
                this.sendPanelInfo(panelSlot);
            }
        }
        else if (n2 == 34) {
            this.sendPanelRequest(n, (short)48, array, n3);
            this.exportFrameAndReply(array2, panelSlot);
        }
    }

    /**
     * 0 means no panel is attached and makes panel commands reply RESULT_NO_PANEL.
     */
    public final int getPanelSlot() {
        return MainService.getInstance().getPanelDeviceId();
    }

    /**
     * Writes the value, decoded with the platform charset, to the file for id 38, 39 or 40; any
     * other id returns without writing. The files for 39 and 40 are read back by
     * getAnimationVersionBytes and getLogoVersionBytes.
     */
    public final void saveBootResource(final int n, final byte[] array) {
        String content;
        String path;
        if (n == 38) {
            content = new String(array);
            path = "/private/application";
        }
        else if (n == 39) {
            content = new String(array);
            path = "/private/bootanimation";
        }
        else {
            if (n != 40) {
                return;
            }
            content = new String(array);
            path = "/private/bootlogo";
        }
        this.writeFile(path, content);
    }

    /**
     * Uses at most the first 18 value bytes, cast to chars and trimmed, as the Bluetooth name on
     * port key 5, chosen by Bluetooth mode as in case 35. Returns true whenever port key 5 exists,
     * whatever the mode.
     */
    public final boolean handleSsidAndPassword(final int n, final byte[] array, final byte[] array2) {
        final StringBuilder sb = new StringBuilder();
        int n2;
        if (array2.length <= 18) {
            n2 = array2.length;
        }
        else {
            n2 = 18;
        }
        for (int i = 0; i < n2; ++i) {
            sb.append((char)array2[i]);
        }
        LogHelper.info(this.getClass(), "" + sb.toString());
        boolean b = false;
        if (MainService.getInstance().getPortMap().containsKey(5)) {
            final int bleMode = MainService.getInstance().getBleMode();
            b = true;
            if (bleMode == 0) {
                ((BleSlavePort)MainService.getInstance().getPortMap().get(5)).setBleName(sb.toString().trim(), n, array);
            }
            else if (MainService.getInstance().getBleMode() == 1) {
                ((BaseBleSerial)MainService.getInstance().getPortMap().get(5)).setBleName(sb.toString().trim(), n, array);
            }
        }
        return b;
    }

    /**
     * Control frame: bytes 0–1 zero, bytes 2–6 = -1,-1,0,0,1, bytes 7–8 the last two bytes of
     * ByteUtils.intToBytes of the id, byte 9 the data length, then the data. It is broadcast on
     * channel b and SEQ_0 is replied straight after.
     */
    public final void sendCtrlFrame(final int n, final int n2, final byte[] array, final byte[] array2, final byte b) {
        final byte[] array3 = new byte[array2.length + 10];
        final byte[] array4 = { -1, -1, 0, 0, 1 };
        System.arraycopy(array4, 0, array3, 2, array4.length);
        array3[7] = ByteUtils.intToBytes(n2)[2];
        array3[8] = ByteUtils.intToBytes(n2)[3];
        array3[9] = (byte)array2.length;
        for (int i = 0; i < array2.length; ++i) {
            array3[i + 10] = array2[i];
        }
        MainService.getInstance().broadcast(b, array3);
        this.sendResponse(n, array, (short)65, CommandCodes.SEQ_0);
    }

    /**
     * Returns the stored byte unsigned, or 30 when attribute 35 has no value.
     */
    public int getMaxBrightnessOrDefault() {
        final byte[] data = this.getData(16776960, 35);
        if (data != null) {
            return data[0] & 0xFF;
        }
        return 30;
    }

    /**
     * Broadcasts attribute 287 when set: bytes 7–8 are 1 and 31, which is 287 as a big-endian id
     * (1*256 + 31), byte 9 is the length 1 and byte 10 the value; nothing is sent while it is
     * unset.
     */
    public void sendSerialTimeConfig() {
        final byte[] data = this.getData(16776960, 287);
        if (data != null) {
            final byte[] array = new byte[11];
            final byte[] bytes = { ByteUtils.shortToBytes((short)(-1))[0], ByteUtils.shortToBytes((short)(-1))[1], 0, 0, 1 };
            System.arraycopy(bytes, 0, array, 2, bytes.length);
            array[7] = 1;
            array[8] = 31;
            array[9] = 1;
            array[10] = data[0];
            if (MainService.getInstance() != null) {
                MainService.getInstance().broadcast(255, array);
            }
        }
    }

    /**
     * Same frame for attribute 286, id bytes 1 and 30 (1*256 + 30).
     */
    public void sendPanelTimeConfig() {
        final byte[] data = this.getData(16776960, 286);
        if (data != null) {
            final byte[] array = new byte[11];
            final byte[] bytes = { ByteUtils.shortToBytes((short)(-1))[0], ByteUtils.shortToBytes((short)(-1))[1], 0, 0, 1 };
            System.arraycopy(bytes, 0, array, 2, bytes.length);
            array[7] = 1;
            array[8] = 30;
            array[9] = 1;
            array[10] = data[0];
            if (MainService.getInstance() != null) {
                MainService.getInstance().broadcast(255, array);
            }
        }
    }

    /**
     * Broadcasts the user log codes under id 521 (2*256 + 9) with a count byte; an empty list
     * still sends the ten-byte frame with count 0.
     */
    public void sendUserLogCodes() {
        final byte[] array = new byte[this.userLogCodes.size() + 10];
        final byte[] bytes = { ByteUtils.shortToBytes((short)(-1))[0], ByteUtils.shortToBytes((short)(-1))[1], 0, 0, 1 };
        System.arraycopy(bytes, 0, array, 2, bytes.length);
        array[7] = 2;
        array[8] = 9;
        array[9] = (byte)this.userLogCodes.size();
        for (int i = 0; i < this.userLogCodes.size(); ++i) {
            array[i + 10] = this.userLogCodes.get(i);
        }
        if (MainService.getInstance() != null) {
            MainService.getInstance().broadcast(255, array);
        }
    }

    /**
     * These setters store one byte into attributes 287, 31 and 286, the values that the broadcasts
     * above and isLogoEnabled read.
     */
    public void setSerialTimeConfig(final byte b) {
        this.setValueAndSend(16776960, 287, new byte[] { b });
    }

    public void setLogoEnabled(final byte b) {
        this.setValueAndSend(16776960, 31, new byte[] { b });
    }

    public void setPanelTimeConfig(final byte b) {
        this.setValueAndSend(16776960, 286, new byte[] { b });
    }

    public Calendar currentCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Reads /private/bootlogo into a 30-byte field; missing or empty content leaves 30 zeros, and
     * content longer than 30 bytes also yields 30 zeros rather than a shortened copy.
     */
    public final byte[] getLogoVersionBytes() {
        final String file = this.readFile("/private/bootlogo");
        LogHelper.info(this.getClass(), "getLogoVersion-version:" + file);
        final byte[] array = new byte[30];
        if (TextUtils.isEmpty((CharSequence)file)) {
            return array;
        }
        if (file.getBytes().length <= 30) {
            System.arraycopy(file.getBytes(), 0, array, 0, file.getBytes().length);
        }
        return array;
    }

    /**
     * Same rule for /private/bootanimation.
     */
    public final byte[] getAnimationVersionBytes() {
        final String file = this.readFile("/private/bootanimation");
        LogHelper.info(this.getClass(), "getAnimationVersion-version:" + file);
        final byte[] array = new byte[30];
        if (TextUtils.isEmpty((CharSequence)file)) {
            return array;
        }
        if (file.getBytes().length <= 30) {
            System.arraycopy(file.getBytes(), 0, array, 0, file.getBytes().length);
        }
        return array;
    }

    public byte[] getPanelData() {
        return this.panelDataExt;
    }

    /**
     * Returns a fixed label from the code, zero-padded to 30 bytes, not the kernel version that
     * fillTypeZero reads from MainService.
     */
    public final byte[] getKernelVersionBytes() {
        final byte[] array = new byte[30];
        final byte[] bytes = "mid_e7_v1.038_20230426".getBytes();
        System.arraycopy(bytes, 0, array, 0, Math.min(bytes.length, 30));
        return array;
    }

    /**
     * True only when the first byte of attribute 31 is 1; a missing value or any other byte gives
     * false.
     */
    public boolean isLogoEnabled() {
        final byte[] data = this.getData(16776960, 31);
        return data != null && data[0] == 1;
    }

    /**
     * Same check on attribute 41.
     */
    public boolean isAnimationEnabled() {
        final byte[] data = this.getData(16776960, 41);
        return data != null && data[0] == 1;
    }

    /**
     * Applies each entry to the 16776960 cache through swapValue, collecting what changed, then
     * publishes all of it with one syncChanged; nothing happens while that cache does not exist.
     */
    public void pushCacheUpdates(final HashMap<Integer, byte[]> hashMap) {
        final HashMap<Integer, byte[]> changedData = new HashMap<Integer, byte[]>();
        final HashMap hashMap2 = this.dataByDevice.get(16776960);
        if (hashMap2 == null) {
            return;
        }
        final Iterator<Integer> iterator = hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            final int intValue = iterator.next();
            this.swapValue(hashMap2, changedData, intValue, hashMap.get(intValue));
        }
        this.syncChanged(changedData, 16776960);
    }

    /**
     * Lists the sixteen ids that handleGetCommand answers, in no particular order.
     */
    public List<Short> buildCommandList() {
        final List<Short> list = new ArrayList<Short>();
        list.add((short)513);
        list.add((short)284);
        list.add((short)519);
        list.add((short)520);
        list.add((short)516);
        list.add((short)521);
        list.add((short)293);
        list.add((short)294);
        list.add((short)299);
        list.add((short)522);
        list.add((short)523);
        list.add((short)524);
        list.add((short)525);
        list.add((short)526);
        list.add((short)527);
        list.add((short)539);
        return list;
    }

    @Override
    public List<Byte> getByteListFor(final int n) {
        return null;
    }

    /**
     * Maps a stored id to an event for device 23808: 24 to 21501, 27 to 21504, 28 to 21500, and 26
     * to none. For 25 it compares the previously cached value with the new one bit by bit.
     */
    public final void reportFaultCodes(final int n, final byte[] array) {
        final ControlDevice controlDevice = (ControlDevice)MainService.getInstance().getDevices().get(23808);
        if (controlDevice != null) {
            int n2 = -1;
            switch (n) {
                case 27: {
                    n2 = 21504;
                    break;
                }
                case 24: {
                    n2 = 21501;
                    break;
                }
                case 28: {
                    n2 = 21500;
                    break;
                }
                case 25: {
                    final short bytesToShort = ByteUtils.bytesToShort(this.getData(16776960, 25));
                    final short bytesToShort2 = ByteUtils.bytesToShort(new byte[] { array[0], array[1] });
                    // Bits 0, 1 and 5–8 are compared and bits 2–4 skipped; a later changed bit
                    // overwrites the event of an earlier one, so when bits 0 and 6 both change the
                    // event is 21507.
                    for (int i = 0; i < 9; ++i) {
                        if (i < 2 || i > 4) {
                            final int newBit = bytesToShort2 >> i & 0x1;
                            if (((bytesToShort >> i & 0x1) ^ newBit) == 0x1) {
                                switch (i) {
                                    case 8:
                                    case 1: {
                                        n2 = 21503;
                                        break;
                                    }
                                    case 0: {
                                        n2 = 21506;
                                        // Clearing bit 0 also turns audio off, while setting it
                                        // only sends 21506: an old value with bit 0 set and a new
                                        // one with bit 0 clear give event 21506 plus
                                        // setAudioEnabled(false).
                                        if (newBit == 0x0) {
                                            MainService.getInstance().setAudioEnabled(false);
                                            break;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        n2 = 21508;
                                        break;
                                    }
                                    case 6: {
                                        n2 = 21507;
                                        break;
                                    }
                                    case 7: {
                                        n2 = 21514;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // n2 stays -1 when no mapped id or changed bit was found, and then no event is sent.
            if (n2 > 0) {
                controlDevice.notifyEvent((short)n2);
            }
        }
    }
}
