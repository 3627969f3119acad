/*
 * Runs as a started and bound Android service that holds the controller together. onCreate
 * registers five fixed handlers and the database port. Each intent carrying serList then adds the
 * ports it names, plus one handler for each new device id. Client packets enter through postValue,
 * handleServerCommand and handleQueryFrame, are routed by device address to a handler or answered
 * here, and leave through sendToClient to the plug-in callback or a port's queue. The lookup maps
 * are plain HashMaps handed out live. The remaining methods drive the board through Android
 * settings, system services and GPIO files.
 */
package com.tbb.comliba7.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.device.control.HistoryQueryHandler;
import app.bms.BmsHighRecorder;
import app.bms.CanDataRouter;
import app.bms.ControlDevice;
import app.bms.DeviceConfigHandler;
import app.bms.DeviceInfoCache;
import app.bms.DieselDataManager;
import app.bms.DisplayInfoCache;
import app.bms.EpmStatsDevice;
import app.bms.McuVersionController;
import app.bms.MeterDevice;
import app.bms.PcsDevice;
import app.bms.PhotovoltaicStore;
import app.config.DebugConfig;
import app.obrotra.BleMasterPort;
import app.obrotra.BleSlavePort;
import app.obrotra.DataBasePort;
import app.obrotra.Esp32BleController;
import app.obrotra.GpsReceiver;
import app.obrotra.Module4GPort;
import app.obrotra.ObroTra;
import app.obrotra.RS4851Port;
import app.obrotra.Rs485Port;
import app.obrotra.SocketObroTra;
import app.obrotra.WifiPort;
import app.packet.ChecksumUtil;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.CrashReporter;
import app.power.DeviceInfo;
import app.power.LogHelper;
import app.power.Md5Util;
import app.power.PrefsHelper;
import app.protocol.CanCommand;

import callback.ServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import table.TableInfo;

/**
 * The hub of the controller: owns the ports and the device handlers, keeps the maps they look each
 * other up in, and does the board's system operations for the plug-in and for remote commands.
 */
public class MainService extends Service {
    public static final String COM_ADAPTER_VERSION = "1.0.0";
    /** Board GPIO driven by the service: one data file each; a missing file makes the call answer false. */
    public static String BUZZER_PATH = "/sys/class/gpio_sw/PH7/data";
    public static String OUT_SCREEN_PATH = "/sys/class/gpio_sw/PH8/data";
    /**
     * feedDog writes this file once per call, each time with the opposite level.
     */
    public static String WATCHDOG_PATH = "/sys/class/gpio_sw/PE11/data";
    /** Where the boot animation and boot logo are installed. */
    public static String BOOT_ANIMATION_PATH = "/system/media/bootanimation.zip";
    public static String BOOT_LOGO_PATH = "/system/media/bootlogo.bmp";
    public static final int MEDIA_UNMOUNTED = 0;
    public static final int MEDIA_MOUNTED = 1;
    /**
     * Period of the watchdog loop: the task reposts itself with this delay on the main looper.
     */
    public static final long WATCHDOG_INTERVAL_MS = 1000;
    /** Port numbers: MCU/CAN gateway, SocketCAN, BLE slave link, BLE master, database, WiFi module, 4G module. */
    public static final int PORT_MCU = 0;
    public static final int PORT_CAN = 4;
    public static final int PORT_BLE_SLAVE = 5;
    public static final int PORT_BLE_MASTER = 6;
    public static final int PORT_DATABASE = 9;
    public static final int PORT_WIFI = 10;
    public static final int PORT_4G = 11;
    /** The code gives no number to either RS485 bus or to the GPS receiver; these are chosen here (README, "Ports"). */
    public static final int PORT_RS485_1 = 1;
    public static final int PORT_GPS = 2;
    public static final int PORT_RS485_2 = 3;
    /** No RS485 baud rate stands in the code; 9600, the usual rate of Modbus RTU meters and inverters. */
    public static final int RS485_BAUDRATE = 9600;
    /**
     * The bit rate startPort passes to SocketObroTra.start for the CAN port.
     */
    public static final int CAN_BITRATE = 250000;
    /** The address of the system parameters (DeviceConfigHandler). */
    public static final int CONFIG_ADDRESS = 0xFFFF00;
    /**
     * updateFirmware works only when a start intent has listed this address on some port, so that
     * burnPorts holds it.
     */
    public static final int MCU_ADDRESS = 0x4700;
    /** The EMS control device. */
    public static final int CONTROL_ADDRESS = 0x5D00;
    /** The info unit (type 78) and the display (type 102) in the device tree. */
    public static final int INFO_ADDRESS = 0x4E00;
    public static final int DISPLAY_ADDRESS = 0x6600;
    /**
     * The file name under getFilesDir() that importParamFile keeps its copy under.
     */
    public static final String PARAM_FILE = "param.properties";
    /** The port of each client channel: 0 is the plug-in, 1 the phone over BLE, 2 the server over 4G, 3 over WiFi. */
    private static final int[] CLIENT_PORTS = {-1, PORT_BLE_SLAVE, PORT_4G, PORT_WIFI};

    /**
     * isDebugEnabled reads it together with DebugConfig.debug.
     */
    public static boolean logEnabled = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside the service's
     * lifetime.
     */
    private static MainService instance;

    /**
     * Returned by onBind; its getService gives the bound client this very instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so the watchdog task runs on the main thread.
     */
    private Handler mainHandler;
    private ServiceCallback callback;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last level written to the watchdog line; feedDog flips it before each write.
     */
    private boolean watchdogLevel;
    /**
     * Non-null once startWatchDogTask has run. It prevents a second loop and lets onDestroy remove
     * the pending post.
     */
    private Runnable watchdogTask;

    private int sysType;
    /**
     * The port numbers from the latest start intent. Each intent replaces the list rather than
     * merging into it.
     */
    private ArrayList<Integer> serList = new ArrayList<>();
    /**
     * Port number mapped to the device ids on that port. A port with no devList array in the
     * intent gets an empty array here.
     */
    private final HashMap<Integer, int[]> devLists = new HashMap<>();
    private List<Integer> timeDevices;
    private int panelDeviceId;
    private List<String> resetDevices;
    private HashMap<Integer, List<Short>> subscribedKeys;
    private HashMap<Integer, List<Integer>> forwardKeys;
    private List<Integer> filterIds;
    private List<Integer> ignoreIds;
    private int sourceAddress;
    private int bleMode;
    private int runMode;
    private int connectMode;
    private int uploadMode;

    /** Device address → its handler. */
    private final HashMap<Integer, DeviceStateBase> devices = new HashMap<>();
    /** Device type, (short) (address >> 8) → its handler. */
    private final HashMap<Short, DeviceStateBase> configHandlers = new HashMap<>();
    /** Port number → port. */
    private final HashMap<Integer, BurnPort> portMap = new HashMap<>();
    /** Device address → the port that reaches it. */
    private final HashMap<Integer, BurnPort> burnPorts = new HashMap<>();
    private final HashMap<Integer, Integer> deviceIdMap = new HashMap<>();
    /**
     * Device id mapped to the address its handler polls under. createHandler maps every new id to
     * CONTROL_ADDRESS.
     */
    private final HashMap<Integer, Integer> packetTypeMap = new HashMap<>();
    /** Device address → the device that keeps its records (the control device). */
    private final HashMap<Integer, Integer> hostMap = new HashMap<>();
    private final HashMap<Integer, Integer> backupHostMap = new HashMap<>();
    private final HashMap<Integer, Integer> fallbackHostMap = new HashMap<>();
    private final List<Integer> setDataDevices = new ArrayList<>();
    /**
     * Holds one single-element array for each device id on the WiFi port, added by startPort.
     */
    private final List<int[]> deviceTree = new ArrayList<>();

    /** The history database's configuration, handed to DataBasePort. */
    private final List<String> tableNames = new ArrayList<>();
    private final HashMap<String, TableInfo> tableInfos = new HashMap<>();
    /**
     * Table name mapped to its column list. getTableColumns hands out copies of these lists.
     */
    private final HashMap<String, List<String>> tableColumns = new HashMap<>();
    private final HashMap<String, String> columnTypes = new HashMap<>();
    /**
     * Maps (type << 16) + data code to a column name. The handlers fill it in loadTableConfig, and
     * queryRecordedData reads it.
     */
    private final HashMap<Integer, String> codeColumnMap = new HashMap<>();
    /**
     * Device type mapped to the history table that queryRecordedData selects from.
     */
    private final HashMap<Short, String> historyTables = new HashMap<>();
    private final HashMap<Short, String> eventTables = new HashMap<>();

    /**
     * Lets a client that binds to the service get the instance itself, with no interprocess layer
     * in between.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Reports storage mount changes to the callback. Only ACTION_MEDIA_MOUNTED counts as mounted,
     * so both an unmount and a removal report MEDIA_UNMOUNTED.
     */
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's data is the volume's file URI, and its path is what the callback
            // receives; without data the callback gets null.
            String path = intent.getData() == null ? null : intent.getData().getPath();
            int code = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ? MEDIA_MOUNTED : MEDIA_UNMOUNTED;
            if (callback != null) callback.onMediaInfo(path, code);
        }
    };

    /**
     * Turns screen on and off broadcasts into a power button state for the callback.
     */
    private final BroadcastReceiver powerKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action would also report 0, but the filter lets only screen on and screen
            // off through.
            int state = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 1 : 0;
            if (callback != null) callback.onPowerButtonState(state);
        }
    };

    public static MainService getInstance() {
        return instance;
    }

    /**
     * Runs once per service instance. The fixed handlers must be registered before any start
     * intent arrives: startPorts skips ids that are already in devices, and loadTableConfig reads
     * configHandlers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.getInstance().init(this);
        mainHandler = new Handler(Looper.getMainLooper());
        IntentFilter media = new IntentFilter();
        media.addAction(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI. An IntentFilter that lists actions but no data
        // scheme does not match intents that carry data, so without this line the receiver would
        // get none of them.
        media.addDataScheme("file");
        registerReceiver(mediaReceiver, media);
        IntentFilter power = new IntentFilter();
        power.addAction(Intent.ACTION_SCREEN_ON);
        power.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(powerKeyReceiver, power);
        // CONFIG_ADDRESS shifted right by 8 is 0xFFFF, so this handler sits in configHandlers
        // under type (short) -1, which is the key applyParamFile looks up.
        registerDevice(DeviceConfigHandler.getInstance(this), CONFIG_ADDRESS);
        registerDevice(McuVersionController.getInstance(this), MCU_ADDRESS);
        registerDevice(ControlDevice.getInstance(this), CONTROL_ADDRESS);
        registerDevice(DeviceInfoCache.getInstance(this), INFO_ADDRESS);
        registerDevice(DisplayInfoCache.getInstance(this), DISPLAY_ADDRESS);
        DeviceInfoCache.getInstance(this).sendDeviceTree();
        // Putting the database port in portMap here also makes startPorts skip port 9 if an intent
        // lists it. That matters because createPort has no case for that number.
        portMap.put(PORT_DATABASE, DataBasePort.getInstance(this));
        ((DataBasePort) portMap.get(PORT_DATABASE)).loadConnections();
    }

    /** Puts a handler in the maps under its device address and type, and builds the device's data. */
    private void registerDevice(DeviceStateBase handler, int address) {
        devices.put(address, handler);
        // Every registered device starts with the control device as its record host.
        hostMap.put(address, CONTROL_ADDRESS);
        // A second handler of the same type replaces the first one here, while devices keeps both
        // under their own addresses. For example, 0x5E01 and 0x5E02 both map to type 0x5E.
        configHandlers.put((short) (address >> 8), handler);
        handler.refreshAll(address);
    }

    /**
     * With START_STICKY the system restarts a killed service and calls this method again with a
     * null intent. readStartIntent ignores that intent, so the ports come back only when a new
     * intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readStartIntent(intent);
        return START_STICKY;
    }

    /**
     * A bind intent may carry the same extras as a start intent, so either path can bring the
     * ports up.
     */
    @Override
    public IBinder onBind(Intent intent) {
        readStartIntent(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mediaReceiver);
        unregisterReceiver(powerKeyReceiver);
        // Without this, the watchdog runnable would keep reposting itself on the main looper after
        // the service is gone.
        if (watchdogTask != null) mainHandler.removeCallbacks(watchdogTask);
        for (DeviceStateBase handler : devices.values()) handler.release();
        for (BurnPort port : portMap.values()) port.onConnected();
        instance = null;
        super.onDestroy();
    }

    /** The start intent names the system type, the port numbers and, per port, its device ids. */
    private void readStartIntent(Intent intent) {
        // An intent without serList changes nothing, not even sysType.
        if (intent == null || !intent.hasExtra("serList")) return;
        // Without a sysType extra, the current value is kept.
        sysType = intent.getIntExtra("sysType", sysType);
        // Replaces the port list. Ports started by an earlier intent stay in portMap, so
        // startPorts skips them.
        serList = intent.getIntegerArrayListExtra("serList");
        for (int port : serList) {
            // Each port's ids come from an extra named devList followed by the port number; for
            // example, devList4 holds the ids for the CAN port.
            int[] ids = intent.getIntArrayExtra("devList" + port);
            devLists.put(port, ids == null ? new int[0] : ids);
        }
        startPorts();
    }

    /** Creates and starts each port the start intent names, with its devices, once. */
    private void startPorts() {
        for (int number : serList) {
            // Each port starts at most once across all intents, so new ids for a port that is
            // already running are stored in devLists but never applied.
            if (portMap.containsKey(number)) continue;
            // Never null here, because readStartIntent stored an array for every number in
            // serList.
            int[] ids = devLists.get(number);
            BurnPort port = createPort(number);
            // An unknown number gets no port, no handler and no burnPorts entry; it is only
            // logged.
            if (port == null) {
                LogHelper.error(MainService.class, "startPorts-no port " + number);
                continue;
            }
            portMap.put(number, port);
            for (int id : ids) {
                // If two ports list the same id, the one handled last wins, because burnPorts maps
                // each device to a single port.
                burnPorts.put(id, port);
                // A handler that already exists, whether fixed or made for an earlier port, is
                // kept. An id whose type createHandler does not know stays without a handler.
                if (!devices.containsKey(id)) {
                    DeviceStateBase handler = createHandler(id);
                    if (handler != null) registerDevice(handler, id);
                }
            }
            // Runs after the port's handlers are registered, so the port starts with its devices
            // already in the maps.
            startPort(number, port, ids);
        }
        ((DataBasePort) portMap.get(PORT_DATABASE)).loadConnections();
    }

    /** The port class for a port number. */
    private BurnPort createPort(int number) {
        switch (number) {
            case PORT_MCU:
                return ObroTra.getInstance(this);
            case PORT_CAN:
                return SocketObroTra.getInstance(this);
            case PORT_BLE_SLAVE:
                // The choice is made only when the port is first created; because of the portMap
                // check, a later change of bleMode does not replace a running port.
                if (getBleMode() == 1) return Esp32BleController.getInstance(this);
                return BleSlavePort.getInstance(this);
            case PORT_BLE_MASTER:
                return BleMasterPort.getInstance(this);
            case PORT_WIFI:
                return WifiPort.getInstance(this);
            case PORT_4G:
                return Module4GPort.getInstance(this);
            case PORT_RS485_1:
                return RS4851Port.getInstance(this);
            case PORT_GPS:
                return GpsReceiver.getInstance(this);
            case PORT_RS485_2:
                return Rs485Port.getInstance(this);
            default:
                return null;
        }
    }

    /** Starts a port with the ids of the devices it reaches. */
    private void startPort(int number, BurnPort port, int[] ids) {
        switch (number) {
            case PORT_MCU:
                ((ObroTra) port).startWithDevices(ids);
                break;
            case PORT_CAN:
                ((SocketObroTra) port).start(CAN_BITRATE, ids);
                break;
            case PORT_BLE_SLAVE:
                if (port instanceof Esp32BleController) ((Esp32BleController) port).startSession(ids);
                else ((BleSlavePort) port).startSession(ids);
                break;
            case PORT_BLE_MASTER:
                ((BleMasterPort) port).startSession(ids);
                break;
            case PORT_WIFI:
                // One entry per id: the connect request counts the entries.
                for (int id : ids) deviceTree.add(new int[]{id});
                ((WifiPort) port).resetConnectionFlags();
                break;
            case PORT_4G:
                ((Module4GPort) port).setDeviceIds(ids);
                break;
            case PORT_RS485_1:
                ((RS4851Port) port).initPort(RS485_BAUDRATE, ids);
                break;
            case PORT_GPS:
                ((GpsReceiver) port).startReading(ids);
                break;
            case PORT_RS485_2:
                ((Rs485Port) port).initPort(RS485_BAUDRATE, ids);
                break;
        }
    }

    /** The handler for a device id: its type, (short) (id >> 8), chooses the class. */
    private DeviceStateBase createHandler(int id) {
        // The handlers poll their devices under the control device's id, whose data holds their counts.
        packetTypeMap.put(id, CONTROL_ADDRESS);
        // Switches on the upper two bytes of the id: 0x5E01 gives 0x5E, and 0x800A01 gives (short)
        // 0x800A. The cases above Short.MAX_VALUE need the cast to compile. The packetTypeMap
        // entry is made even when the type falls to default and no handler is returned.
        switch ((short) (id >> 8)) {
            case 0x75:
                return CanDataRouter.getInstance(this);
            case 0x5E:
                return PcsDevice.getInstance(this);
            case 0x5F:
                return PhotovoltaicStore.getInstance(this);
            case 0x6D:
                return BmsHighRecorder.getInstance(this);
            case (short) 0x800A:
                return DieselDataManager.getInstance(this);
            case (short) 0x800B:
                return MeterDevice.getInstance(this);
            case (short) 0x800D:
                return EpmStatsDevice.getInstance(this);
            default:
                return null;
        }
    }

    /**
     * Passing null turns off every notification, because each use of callback checks for null
     * first.
     */
    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public void setSysType(int sysType) {
        this.sysType = sysType;
    }

    public int getSysType() {
        return sysType;
    }

    public void setTimeDeviceIdList(List<Integer> timeDeviceIdList) {
        this.timeDevices = timeDeviceIdList;
    }

    public List<Integer> getTimeDevices() {
        return timeDevices;
    }

    public void setPicoDeviceId(int picoDeviceId) {
        this.panelDeviceId = picoDeviceId;
    }

    public int getPanelDeviceId() {
        return panelDeviceId;
    }

    public void setResetDevices(List<String> resetDevices) {
        this.resetDevices = resetDevices;
    }

    /** Device address → the data keys pushed to the client. */
    public void setReceiveDataWhiteMap(HashMap<Integer, List<Short>> whiteMap) {
        // Kept by reference, so getSubscribedKeys returns the caller's own map.
        this.subscribedKeys = whiteMap;
    }

    public HashMap<Integer, List<Short>> getSubscribedKeys() {
        return subscribedKeys;
    }

    /**
     * A packet from Dart, in the clients' format: a set (0x30) or control (0x40) command goes to
     * the device its body names, any other to the query handler; the reply packet, or null when the
     * handler answers later through sendToClient.
     */
    public byte[] postValue(byte[] value, int channel) {
        // The command code read here picks the path: anything other than 0x30 and 0x40 goes to
        // handleQueryFrame as the whole packet, while those two continue with the body alone.
        short cmd = PacketUtil.getSequence(value);
        if (cmd != 0x30 && cmd != 0x40) return handleQueryFrame(value, channel);
        byte[] body = PacketUtil.getBody(value);
        // Body bytes 1 to 3 are the device address, padded with a leading zero byte to make the
        // four bytes bytesToInt reads. A body shorter than four bytes throws
        // ArrayIndexOutOfBoundsException here.
        return handleServerCommand(cmd, ByteUtils.bytesToInt(new byte[]{0, body[1], body[2], body[3]}), body, channel, PacketUtil.getHeaderToken(value));
    }

    /** Starts a firmware burn on the port that reaches the device. */
    public void startFirmwareUpdate(int burnType, int deviceId, boolean force, byte[] data, byte[] md5, int packageCount) {
        // Only ids listed in a start intent have a port here. Any other id is logged and dropped,
        // including the fixed handlers' addresses unless an intent lists them.
        BurnPort port = burnPorts.get(deviceId);
        if (port == null) {
            LogHelper.error(MainService.class, "startFirmwareUpdate-no port reaches " + Integer.toHexString(deviceId));
            return;
        }
        port.startFirmwareUpdate(burnType, force, deviceId, data, md5, packageCount);
    }

    /** Burns the firmware file into the board's MCU; false when the file can't be read. */
    public boolean updateFirmware(String path) {
        byte[] data = readFile(path);
        // The MCU must have been listed on a port, or the result is false before any burn starts.
        if (data == null || !burnPorts.containsKey(MCU_ADDRESS)) return false;
        try {
            // Uses burn type 1, no forcing and a package count of 0, and sends the image's MD5 as
            // the bytes of the text Md5Util returns. true means only that the burn was handed to
            // the port, not that it finished.
            startFirmwareUpdate(1, MCU_ADDRESS, false, data, Md5Util.md5(data).getBytes(), 0);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** Opens the database: 3 when open, 0 when it can't be, -1 when there is no database port. */
    public int startDataBase() {
        // Rebuilds the table configuration from the current handlers on every call, so handlers
        // added by later intents are included.
        DataBasePort port = (DataBasePort) portMap.get(PORT_DATABASE);
        loadTableConfig();
        return port == null ? -1 : port.initPort();
    }

    /**
     * The tables are those the handlers declare: their create statements (getStringMap), record
     * limits (getIntMap), the two table names (getStringValue, getTextValue) with their columns
     * (getNames, getStringList) and the columns of their codes (onMapUpdate), under the handler's
     * device type, which is also the database that holds them.
     */
    private void loadTableConfig() {
        // Clearing first means a second call replaces the earlier state rather than adding
        // duplicate names to tableNames.
        tableNames.clear();
        tableInfos.clear();
        tableColumns.clear();
        codeColumnMap.clear();
        historyTables.clear();
        eventTables.clear();
        for (Map.Entry<Short, DeviceStateBase> entry : configHandlers.entrySet()) {
            DeviceStateBase handler = entry.getValue();
            HashMap<String, String> createSql = handler.getStringMap();
            // A handler without create statements contributes nothing, not even its history or
            // event table names.
            if (createSql == null) continue;
            HashMap<String, Integer> limits = handler.getIntMap();
            for (String table : createSql.keySet()) {
                // A table with no limit, or a handler with no limit map at all, is stored with -1.
                Integer limit = limits == null ? null : limits.get(table);
                tableNames.add(table);
                tableInfos.put(table, new TableInfo(entry.getKey(), table, createSql.get(table), limit == null ? -1 : limit));
            }
            historyTables.put(entry.getKey(), handler.getStringValue());
            eventTables.put(entry.getKey(), handler.getTextValue());
            tableColumns.put(handler.getStringValue(), handler.getNames());
            tableColumns.put(handler.getTextValue(), handler.getStringList());
            // queryRecordedData later looks these entries up under (type << 16) + code.
            handler.onMapUpdate(codeColumnMap);
        }
    }

    // ---- maps the ports and handlers look each other up in ----

    public HashMap<Integer, DeviceStateBase> getDevices() {
        return devices;
    }

    public HashMap<Short, DeviceStateBase> getConfigHandlers() {
        return configHandlers;
    }

    public HashMap<Integer, BurnPort> getPortMap() {
        return portMap;
    }

    public HashMap<Integer, BurnPort> getBurnPorts() {
        return burnPorts;
    }

    public HashMap<Integer, Integer> getDeviceIdMap() {
        return deviceIdMap;
    }

    public HashMap<Integer, Integer> getPacketTypeMap() {
        return packetTypeMap;
    }

    public HashMap<Integer, Integer> getHostMap() {
        return hostMap;
    }

    public HashMap<Integer, Integer> getBackupHostMap() {
        return backupHostMap;
    }

    public HashMap<Integer, Integer> getFallbackHostMap() {
        return fallbackHostMap;
    }

    public void setIntFilters(HashMap<Integer, List<Integer>> filters) {
        this.forwardKeys = filters;
    }

    /** Non-null enables the forward push of device data. */
    public HashMap<Integer, List<Integer>> getForwardKeys() {
        return forwardKeys;
    }

    public void setFilterIds(List<Integer> ids) {
        this.filterIds = ids;
    }

    public void setIgnoreIds(List<Integer> ids) {
        this.ignoreIds = ids;
    }

    public List<Integer> getSetDataDevices() {
        return setDataDevices;
    }

    public List<int[]> getDeviceTree() {
        return deviceTree;
    }

    /** The local id written into the packet headers sent to clients. */
    public int getSourceAddress() {
        return sourceAddress;
    }

    /** 0: port 5 is BleSlavePort; 1: port 5 is the ESP32 BLE link. */
    public int getBleMode() {
        return bleMode;
    }

    public int getRunMode() {
        return runMode;
    }

    public void stopRunMode() {
        runMode = 0;
    }

    // ---- database configuration ----

    public List<String> getTableNames() {
        return tableNames;
    }

    public HashMap<String, TableInfo> getTableInfos() {
        return tableInfos;
    }

    /** The columns configured for a table, as a copy the caller may change. */
    public List<String> getTableColumns(String table) {
        List<String> columns = tableColumns.get(table);
        return columns == null ? new ArrayList<>() : new ArrayList<>(columns);
    }

    public HashMap<String, String> getColumnTypes() {
        return columnTypes;
    }

    public HashMap<Integer, String> getCodeColumnMap() {
        return codeColumnMap;
    }

    public HashMap<Short, String> getHistoryTables() {
        return historyTables;
    }

    public HashMap<Short, String> getEventTables() {
        return eventTables;
    }

    // ---- frames between clients, handlers and ports ----

    /**
     * A set (0x30) or control (0x40) command from a client on a channel (0 plug-in, 1 BLE, 2 4G,
     * 3 WiFi) for the device at deviceId; the reply packet, or null when the handler answers itself.
     */
    public byte[] handleServerCommand(short cmd, int deviceId, byte[] body, int channel, byte[] token) {
        DeviceStateBase device = devices.get(deviceId);
        // An unknown address is answered at once with the error under the reply code cmd + 1, for
        // example 0x31 for a set. For a known address, the handler decides both the reply and
        // whether it is immediate.
        if (device == null) return buildErrorReply(token, (short) (cmd + 1), CommandCodes.ERR_NO_DEVICE);
        return device.handleSetControl(channel, cmd, body, token);
    }

    /**
     * A query frame from a client on a channel, whole as the port received it (escaped, 0xFE at both
     * ends); the reply packet, or null when the handler answers through sendToClient. 0x50 reads a
     * device's parameter, 0xD8 searches a device's history records, 0xDA reads recorded data between
     * two times; nothing here answers the other queries, so they get the unknown-command reply.
     */
    public byte[] handleQueryFrame(byte[] frame, int channel) {
        // The header token is read once and carried into every reply built below, including the
        // error replies.
        short cmd = PacketUtil.getSequence(frame);
        byte[] token = PacketUtil.getHeaderToken(frame);
        byte[] body = PacketUtil.getBody(frame);
        switch (cmd) {
            case 0x50:
                return queryParam(body, channel, token);
            case 0xD8: {
                DeviceStateBase device = devices.get(ByteUtils.bytesToInt(new byte[]{0, body[1], body[2], body[3]}));
                // Only a handler that is a HistoryQueryHandler can search history. Any other
                // handler, or an unknown address, gets ERR_NO_DEVICE under 0xD9.
                if (!(device instanceof HistoryQueryHandler)) return buildErrorReply(token, (short) 0xD9, CommandCodes.ERR_NO_DEVICE);
                return device.handleExtra(channel, body, token);
            }
            case 0xDA:
                return queryRecordedData(body, token);
            default:
                // The reply code is cmd + 1 with SEQ_30 as the body; for example, an unhandled
                // 0x60 is answered as 0x61.
                return buildErrorReply(token, (short) (cmd + 1), CommandCodes.SEQ_30);
        }
    }

    /**
     * 0x50, body laid out as a set command's: [1..3] device address, [4..5] data index, [6] length,
     * then the parameter. DeviceConfigHandler answers its get commands itself; else the handler's
     * search by parameter, or the stored value, is the reply (laid out as DeviceConfigHandler's).
     */
    private byte[] queryParam(byte[] body, int channel, byte[] token) {
        int address = ByteUtils.bytesToInt(new byte[]{0, body[1], body[2], body[3]});
        short index = ByteUtils.bytesToShort(new byte[]{body[4], body[5]});
        DeviceStateBase device = devices.get(address);
        if (device == null) return buildErrorReply(token, (short) 0x51, CommandCodes.ERR_NO_DEVICE);
        // Only indexes in the config handler's command list are answered later through
        // sendToClient. Its other indexes fall through to the generic path below.
        if (device instanceof DeviceConfigHandler && ((DeviceConfigHandler) device).buildCommandList().contains(index)) {
            ((DeviceConfigHandler) device).handleGetCommand(channel, index, token);
            return null;
        }
        // The mask makes a length byte of 0xC8 count as 200 rather than -56. copyOfRange pads with
        // zeros when the body is shorter than the length claims.
        byte[] data = device.parseResponse(index, Arrays.copyOfRange(body, 7, 7 + (body[6] & 0xFF)));
        // The mask turns a negative short back into its unsigned value; for example, (short)
        // 0x8001 becomes 32769.
        if (data == null) data = device.getData(address, index & 0xFFFF);
        if (data == null) return buildErrorReply(token, (short) 0x51, CommandCodes.RESULT_UNSUPPORTED);
        // Reply layout: bytes 0, 1 and 7 stay zero, bytes 2 to 6 copy body bytes 1 to 5 (address
        // and index), byte 8 is 1, and the data starts at byte 9. That is why the length is
        // data.length + 9.
        byte[] reply = new byte[data.length + 9];
        System.arraycopy(body, 1, reply, 2, 5);
        reply[8] = 1;
        System.arraycopy(data, 0, reply, 9, data.length);
        return PacketCodec.getInstance().buildPacketWithKey((short) 1364, getSourceAddress(), token, (short) 0x51, reply);
    }

    /**
     * 0xDA: [0..3] start and [4..7] end time, [8] search type, then per item a device address (3 bytes)
     * and a data code (2). The reply holds a status, then per device and code its records between the
     * two times, from the device's history table.
     */
    private byte[] queryRecordedData(byte[] body, byte[] token) {
        // The times reach SQL as decimal text; for example, a value of 3600 becomes "3600".
        String start = String.valueOf(ByteUtils.bytesToInt(Arrays.copyOfRange(body, 0, 4)));
        String end = String.valueOf(ByteUtils.bytesToInt(Arrays.copyOfRange(body, 4, 8)));
        LinkedHashMap<Integer, List<Integer>> codes = new LinkedHashMap<>();
        // Items are read from body[10] on, in steps of 5, and a trailing run shorter than 5 bytes
        // is left out by the bound. A 20-byte body gives items at 10 to 14 and 15 to 19; a 19-byte
        // body gives only the first.
        for (int i = 10; i + 5 <= body.length; i += 5) {
            int address = ByteUtils.bytesToInt(new byte[]{0, body[i], body[i + 1], body[i + 2]});
            // LinkedHashMap keeps addresses in first-seen order, so devices appear in the reply in
            // request order, and a repeated address gathers all its codes in one list.
            if (!codes.containsKey(address)) codes.put(address, new ArrayList<>());
            codes.get(address).add(ByteUtils.bytesToInt(new byte[]{0, 0, body[i + 3], body[i + 4]}));
        }
        DataBasePort database = (DataBasePort) portMap.get(PORT_DATABASE);
        // The reply starts with two zero status bytes. When nothing matches, these two bytes are
        // the whole reply.
        List<Byte> records = new ArrayList<>(Arrays.asList((byte) 0, (byte) 0));
        for (int address : codes.keySet()) {
            short type = (short) (address >> 8);
            DeviceStateBase device = devices.get(address);
            // An address is skipped and adds nothing to the reply when there is no database port,
            // no handler or no history table for its type.
            if (database == null || device == null || !historyTables.containsKey(type)) continue;
            List<Integer> lengths = new ArrayList<>();
            List<Integer> keys = new ArrayList<>();
            for (int code : codes.get(address)) {
                // For example, type 0x5E with code 3 gives key 0x5E0003. The mask stops a type
                // such as (short) 0x800A from sign-extending before the shift. Codes with no
                // column are dropped.
                int key = ((type & 0xFFFF) << 16) + code;
                if (!codeColumnMap.containsKey(key)) continue;
                keys.add(key);
                lengths.add(device.getDataLength(address, code));
            }
            // Both bounds are inclusive, so records stamped exactly at the start or end time are
            // returned.
            records.addAll(database.searchData(body[8], address, codeColumnMap, lengths, keys,
                    "select * from " + historyTables.get(type) + " where timestamp>=? and timestamp<=?", start, end));
        }
        byte[] reply = new byte[records.size()];
        for (int i = 0; i < reply.length; i++) reply[i] = records.get(i);
        return PacketCodec.getInstance().buildPacketWithKey((short) 1364, getSourceAddress(), token, (short) 0xDB, reply);
    }

    /**
     * The code bytes become the whole body of the reply, under the same first argument, source
     * address and token as the other replies.
     */
    public byte[] buildErrorReply(byte[] token, short cmd, byte[] code) {
        return PacketCodec.getInstance().buildPacketWithKey((short) 1364, getSourceAddress(), token, cmd, code);
    }

    /** Delivers a reply packet to the client on a channel. */
    public void sendToClient(int channel, byte[] packet) {
        // Channel 0 goes straight to the plug-in callback. Every other channel maps through
        // CLIENT_PORTS to a port and enters that port's queue 2.
        if (channel == 0) {
            if (callback != null) callback.onDataReceived(packet);
            return;
        }
        // Index 0 of CLIENT_PORTS holds -1, but channel 0 has already returned above. A channel
        // beyond the table, or a port that was never started, drops the packet without notice.
        BurnPort port = channel < CLIENT_PORTS.length ? portMap.get(CLIENT_PORTS[channel]) : null;
        if (port == null) return;
        // Only data is set, so the timeout is 0 and there is no owner: the writer does not wait
        // for an answer. An identical packet that is still queued counts as equal to this one.
        CanCommand cmd = new CanCommand();
        cmd.setData(packet);
        port.enqueue(2, cmd);
    }

    /** Pushes a data frame to the plug-in, whatever the target. */
    public void broadcast(int target, byte[] frame) {
        // Frames go to the plug-in raw through onRawDataReceived, unlike client replies, which use
        // onDataReceived.
        if (callback != null) callback.onRawDataReceived(frame);
    }

    /** The device tree changed. */
    public void notifyChanged(int channel) {
    }

    // ---- states raised to the plug-in ----

    public void setBleState(int state) {
        if (callback != null) callback.onBleConnectState(state);
    }

    public void setModuleState(int state) {
        if (callback != null) callback.on4GConnectState(state);
    }

    public void setConnectMode(int mode) {
        connectMode = mode;
    }

    public void setUploadMode(int mode) {
        uploadMode = mode;
    }

    public void notifyBurnState(int type, byte devId, int state, int code, int value) {
        if (callback != null) callback.onFirmProgress(type, devId, state, code, value);
    }

    public void notifyBurnTargets(int count, byte[] ids) {
        if (callback != null) callback.onFirmBurnInfo(count, ids);
    }

    // ---- screen ----

    public int getScreenBrightness() {
        // Returns 0 when the setting is missing.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public boolean setScreenBrightness(int brightness) {
        // Writing system settings needs the WRITE_SETTINGS permission; without it, putInt throws
        // SecurityException.
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public int getScreenBrightnessMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    public boolean setScreenBrightnessMode(int mode) {
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public boolean setScreenTime(long timeMillis) {
        // The long is narrowed to int, so values above Integer.MAX_VALUE milliseconds wrap.
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int) timeMillis);
    }

    public void lockScreen() {
        // lockNow requires this app to be an active device administrator; otherwise the
        // SecurityException is logged and the screen stays as it is.
        try {
            ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        } catch (SecurityException e) {
            LogHelper.exception(MainService.class, "lockScreen-", e);
        }
    }

    /** Holds a wake lock while sleep is disabled. */
    public synchronized boolean disableSystemSleep(boolean disable) {
        // The null checks make repeated calls hold at most one lock, and a release without a lock
        // does nothing. Both cases return true.
        if (disable && wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A screen-bright lock keeps the display on at full brightness, not just the CPU
            // awake.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MainService:awake");
            wakeLock.acquire();
        } else if (!disable && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        return true;
    }

    public boolean controlOutScreen(boolean turnOn) {
        return writeGpio(OUT_SCREEN_PATH, turnOn);
    }

    public boolean isOutScreenOn() {
        return readGpio(OUT_SCREEN_PATH);
    }

    public void hideSystemDialog(boolean hidden) {
        // Only hiding does anything; passing false sends no broadcast.
        if (hidden) sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Hides the status and navigation bars of every app through the immersive policy. */
    public void hideSystemUi(boolean hidden) {
        // A null value removes the policy, so the bars show again. Writing global settings needs
        // the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putString(getContentResolver(), "policy_control", hidden ? "immersive.full=*" : null);
    }

    // ---- buzzer and watchdog ----

    public boolean controlBuzzer(boolean turnOn) {
        return writeGpio(BUZZER_PATH, turnOn);
    }

    public boolean isBuzzerOn() {
        return readGpio(BUZZER_PATH);
    }

    /** Toggles the watchdog's feed line. */
    public synchronized boolean feedDog() {
        // The level flips even when the write then fails, so the next call writes the opposite of
        // the last intended level.
        watchdogLevel = !watchdogLevel;
        return writeGpio(WATCHDOG_PATH, watchdogLevel);
    }

    /** Feeds the watchdog every WATCHDOG_INTERVAL_MS from now on. */
    public void startWatchDogTask() {
        // A second call returns at once, so only one feeding loop ever runs.
        if (watchdogTask != null) return;
        watchdogTask = new Runnable() {
            @Override
            public void run() {
                feedDog();
                // Reposting from inside run keeps the loop going until onDestroy removes the
                // callback.
                mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        };
        // The first feed happens right away, not after one interval.
        mainHandler.post(watchdogTask);
    }

    private boolean writeGpio(String path, boolean on) {
        File file = new File(path);
        // A missing file returns false without logging, unlike a write that fails.
        if (!file.exists()) return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a single ASCII digit, '1' or '0'.
            out.write(on ? '1' : '0');
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "writeGpio-" + path, e);
            return false;
        }
    }

    private boolean readGpio(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            // Only a first character of '1' reads as on. An empty file reads -1 and counts as off,
            // as does any read error.
            return in.read() == '1';
        } catch (IOException e) {
            return false;
        }
    }

    // ---- power ----

    public boolean reboot(boolean recovery) {
        ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(recovery ? "recovery" : null);
        // The reason "recovery" boots into recovery mode and null gives a normal reboot. true is
        // returned whenever the call comes back without throwing.
        return true;
    }

    public boolean shutdown() {
        // Asks the system to shut down. KEY_CONFIRM false skips the confirmation dialog, and
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    // ---- input method and launcher ----

    public boolean switchInputMethod(String inputMethodId) {
        return Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethodId);
    }

    public String getDefaultInputMethodPkgName() {
        // The setting holds a flattened component name. If it does not parse as one, the raw text
        // is returned, and null is returned when the setting is unset.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component == null ? id : component.getPackageName();
    }

    /** Makes the package's HOME activity the preferred launcher; false when it has none. */
    public boolean setDefaultLauncher(String packageName) {
        PackageManager pm = getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homes = pm.queryIntentActivities(home, 0);
        // Every HOME activity goes into the set, so the preference picks among all of them.
        ComponentName[] set = new ComponentName[homes.size()];
        ComponentName preferred = null;
        for (int i = 0; i < homes.size(); i++) {
            set[i] = new ComponentName(homes.get(i).activityInfo.packageName, homes.get(i).activityInfo.name);
            // When a package has several HOME activities, the last one listed becomes the
            // preferred one.
            if (set[i].getPackageName().equals(packageName)) preferred = set[i];
        }
        if (preferred == null) return false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // MATCH_CATEGORY_EMPTY is recorded as the match level of the preference. Adding a
        // preferred activity needs system-level permission.
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, preferred);
        return true;
    }

    // ---- boot files, app install and OTA ----

    public boolean updateBootAnimation(String path) {
        return copyFile(new File(path), new File(BOOT_ANIMATION_PATH));
    }

    public boolean updateBootLogo(String path) {
        return copyFile(new File(path), new File(BOOT_LOGO_PATH));
    }

    private boolean copyFile(File from, File to) {
        // The output is opened, and so truncated, before any byte is copied, so a failure partway
        // through leaves the target partly written.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "copyFile-" + from, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read reports the end of the stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }

    /** Installs the APK through a PackageInstaller session; false when the file can't be read. */
    public boolean installApp(String path) {
        // Writes the APK into a new full-install session and commits it. The outcome arrives later
        // as an INSTALL_DONE broadcast to this package, so true means only that the commit was
        // handed over.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int sessionId = -1;
        try {
            sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                File apk = new File(path);
                // The size is declared up front from apk.length(). A missing file throws here and
                // ends in the abandon path.
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
                    copy(in, out);
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                Intent done = new Intent("com.tbb.comliba7.INSTALL_DONE").setPackage(getPackageName());
                // Using sessionId as the request code keeps each session's PendingIntent distinct.
                session.commit(PendingIntent.getBroadcast(this, sessionId, done, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "installApp-", e);
            // sessionId is still -1 when createSession itself failed, so there is no session to
            // abandon.
            if (sessionId != -1) installer.abandonSession(sessionId);
            return false;
        }
    }

    /** Hands the update package to recovery, which reboots to install it. */
    public boolean otaSystem(File file) {
        try {
            RecoverySystem.installPackage(this, file);
            return true;
        } catch (IOException | RuntimeException e) {
            LogHelper.exception(MainService.class, "otaSystem-", e);
            return false;
        }
    }

    // ---- system operations for remote commands ----

    public String getKernelVersion() {
        return DeviceInfo.getKernelVersion();
    }

    public String getBuildVersion() {
        return Build.DISPLAY;
    }

    public String getAndroidVersion() {
        return DeviceInfo.getOsVersion();
    }

    public String getFirmwareVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getAppVersion() {
        try {
            // Appending "" turns a null versionName into the text "null".
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceName() {
        String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        // Falls back to the model name when no device name has been set.
        return name == null ? Build.MODEL : name;
    }

    public int getVolume() {
        return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Sets the media volume; false when it is outside 0 .. the stream's maximum. */
    public boolean setVolume(short volume) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Bounds come from the music stream's own maximum. For example, with a maximum of 15, the
        // values 0 to 15 are accepted and 16 is refused.
        if (volume < 0 || volume > audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) return false;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return true;
    }

    /**
     * Mutes or unmutes the music stream without changing its level. Flags of 0 show no volume UI.
     */
    public boolean setAudioEnabled(boolean enabled) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                enabled ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        return true;
    }

    /** The screen's on/off switch. */
    public boolean setSwitchState(boolean on) {
        return controlOutScreen(on);
    }

    public void setSleepTime(int seconds) {
        Settings.Secure.putInt(getContentResolver(), "sleep_timeout", seconds);
    }

    /** Drops every saved parameter, so that the defaults apply again. */
    public void resetSettings() {
        // Clears both preference files, so every later read falls back to its default. apply
        // writes the change in the background.
        getSharedPreferences("sp_data", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("set_sp_data", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public boolean setAutoStart(boolean enabled) {
        PrefsHelper.putPrefBoolean(this, "auto_start", enabled);
        return true;
    }

    public boolean setWifiEnabled(boolean enabled) {
        return ((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
    }

    public boolean setGpsEnabled(boolean enabled) {
        // HIGH_ACCURACY turns on every location source, and OFF turns location off.
        return Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    public boolean setAdbEnabled(boolean enabled) {
        return Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
    }

    public boolean clearCache() {
        return deleteContents(getCacheDir());
    }

    private static boolean deleteContents(File dir) {
        // listFiles returns null when dir cannot be listed, which gives false. The cache directory
        // itself is always kept.
        File[] files = dir.listFiles();
        if (files == null) return false;
        boolean deleted = true;
        for (File file : files) {
            // Contents go before the directory because File.delete refuses a directory that is not
            // empty. Any single failed delete makes the whole result false, but the loop still
            // continues.
            if (file.isDirectory()) deleted &= deleteContents(file);
            deleted &= file.delete();
        }
        return deleted;
    }

    public void closeDatabase() {
        DataBasePort port = (DataBasePort) portMap.get(PORT_DATABASE);
        if (port != null) port.onConnected();
    }

    public boolean isSystemLocked() {
        return ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public boolean isDebugEnabled() {
        return DebugConfig.debug || logEnabled;
    }

    /** 1 while the screen is on, else 0. */
    public int getDisplayState() {
        // isInteractive is true while the device is awake and ready for the user, which includes
        // the screen being on.
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive() ? 1 : 0;
    }

    public String[] getStorageNames() {
        return getMountPathList().toArray(new String[0]);
    }

    public List<String> getPackageNames() {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) names.add(info.packageName);
        return names;
    }

    public List<String> getAppNames() {
        List<String> names = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) names.add(String.valueOf(info.loadLabel(pm)));
        return names;
    }

    // ---- files ----

    /** The CRC of the whole file, as the frames carry it; null when it can't be read. */
    public byte[] getFileCrc(String path) {
        byte[] data = readFile(path);
        // Reads the whole file into memory before computing the CRC over every byte.
        return data == null ? null : ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(data, data.length));
    }

    public boolean isFileAlive(String path) {
        return new File(path).exists();
    }

    /** The names of the files in dir whose names end with suffix. */
    public List<String> listMediaFiles(String dir, String suffix) {
        List<String> names = new ArrayList<>();
        // Returns names only, without the directory.
        for (String path : getFilepathList(suffix, dir)) names.add(new File(path).getName());
        return names;
    }

    /** The file's size in bytes, or -1 when there is no such file. */
    public int getFileMemory(String path) {
        File file = new File(path);
        // A length above Integer.MAX_VALUE is capped there; a directory also gives -1.
        return file.isFile() ? (int) Math.min(Integer.MAX_VALUE, file.length()) : -1;
    }

    private static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) read += in.read(data, read, data.length - read);
            return data;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "readFile-", e);
            return null;
        }
    }

    /** A param file holds key=value lines; an empty map when it can't be read. */
    public HashMap<String, String> readParamFile(String path) {
        HashMap<String, String> params = new HashMap<>();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            // Properties.load reads key=value lines as ISO-8859-1, skips # and ! comment lines,
            // and keeps the last value of a repeated key.
            properties.load(in);
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "readParamFile-", e);
            return params;
        }
        for (String key : properties.stringPropertyNames()) params.put(key, properties.getProperty(key));
        return params;
    }

    /**
     * Applies a param file: each key is a system parameter's data index, each value its bytes in
     * hex. False when the file is missing or a line is not such a pair.
     */
    public boolean applyParamFile(String path) {
        if (!new File(path).isFile()) return false;
        // Looks up type (short) -1, where onCreate put the config handler. If it is missing, the
        // lines are still parsed and true is returned without anything being set.
        DeviceStateBase config = configHandlers.get((short) -1);
        HashMap<String, String> params = readParamFile(path);
        try {
            for (String key : params.keySet()) {
                int index = Integer.parseInt(key.trim());
                byte[] value = ByteUtils.hexToBytes(params.get(key).trim());
                if (config != null) config.setValueAndSend(CONFIG_ADDRESS, index, value);
            }
            return true;
        } catch (RuntimeException e) {
            LogHelper.exception(MainService.class, "applyParamFile-", e);
            return false;
        }
    }

    /** Keeps a copy of the param file as the service's own, then applies it. */
    public boolean importParamFile(String path) {
        File own = new File(getFilesDir(), PARAM_FILE);
        // && stops after a failed copy, so nothing is applied from a file that could not be saved.
        // A successful copy replaces any earlier saved file.
        return copyFile(new File(path), own) && applyParamFile(own.getPath());
    }

    // ---- storage and files ----

    /** Unmounts the volume at the path; false when no mounted volume is there. */
    public boolean unmountPath(String path) {
        // Only a path that getMountPathList reports exactly is accepted, so a subdirectory or a
        // trailing slash is refused.
        if (!getMountPathList().contains(path)) return false;
        try {
            // Runs the umount tool as a child process, and waitFor blocks the calling thread until
            // it exits. Only exit code 0 counts as success.
            Process process = new ProcessBuilder("umount", path).start();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            LogHelper.exception(MainService.class, "unmountPath-", e);
            return false;
        }
    }

    public List<String> getMountPathList() {
        List<String> paths = new ArrayList<>();
        StorageManager storage = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storage.getStorageVolumes()) {
            // getDirectory is null for a volume without an accessible path. Such volumes and
            // unmounted ones are left out.
            File dir = volume.getDirectory();
            if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) paths.add(dir.getPath());
        }
        return paths;
    }

    /** The paths of the files under filepath whose names end with fileType. */
    public List<String> getFilepathList(String fileType, String filepath) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(filepath).listFiles();
        // listFiles returns null when filepath is not a readable directory, which gives an empty
        // list. Subdirectories are not searched.
        if (files == null) return paths;
        for (File file : files) {
            // endsWith is case-sensitive, so the suffix ".mp4" does not match "A.MP4".
            if (file.isFile() && file.getName().endsWith(fileType)) paths.add(file.getPath());
        }
        return paths;
    }

    public boolean isProcessRunning(String processName) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The system may return null instead of a list, and that is treated as the process not
        // running.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(processName)) return true;
        }
        return false;
    }

    /** Seconds since the epoch. */
    public int getSysTime() {
        // Divides first and then casts, so the milliseconds are dropped before the int conversion.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public String getComAdapterVersion() {
        return COM_ADAPTER_VERSION;
    }
}
