/*
 * Keeps per-address device data maps and moves values between device ports, display clients and
 * the database. Inbound set-control requests are checked, persisted, broadcast and handed to the
 * subclass. Outbound payloads are split into 8-byte CAN frames or checksummed 16-byte segments and
 * queued on the port registered for the address. Subclasses fill four value sets that refreshAll
 * merges into dataByDevice and publishes through PacketSender. Commands queued with a
 * ControlCommand wait in pendingAcks under a 5-second timeout on handler until ackPending or the
 * timeout answers the client. Day and minute statistics go to the database port at once, or
 * through a delayed handler message when the day changes.
 */
package app.device.control;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tbb.comliba7.service.MainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.CacheEntry;

import app.bms.DeviceConfigHandler;

import app.packet.ChecksumUtil;
import app.packet.FrameCodec;
import app.packet.PacketCodec;

import app.protocol.CanCommand;
import app.protocol.ControlCommand;
import app.protocol.DataItem;
import app.protocol.RealtimeData;
import app.protocol.DbOperation;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;
import app.protocol.FaultRecord;

import app.obrotra.ObroTra;
import app.obrotra.DataBasePort;
import app.obrotra.SocketObroTra;

import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.power.PrefsHelper;

/**
 * Shared base for device-state classes: subclasses supply the id mapping, the four fill hooks, the
 * primary status key and the reaction to set-control and connection changes, while this class owns
 * buffering, framing, broadcasting and acknowledgement.
 */
public abstract class DeviceStateBase {
    /**
     * Outer key is the device address and inner key is the data index; both putData and
     * setValueAndSend skip addresses with no inner map, while collectValues creates one on demand.
     */
    public HashMap<Integer, HashMap<Integer, byte[]>> dataByDevice = new HashMap<>();//设备数据
    public HashMap<Integer, HashMap<Integer, Integer>> timeTable = new HashMap<>();
    public HashMap<Integer, HashMap<Integer, Integer>> indexTable = new HashMap<>();
    public HashMap<Integer, Integer> sizeMap = new HashMap<>();
    public HashMap<Integer, byte[]> tmpBuffer = new HashMap<>();//临时数据存储
    /**
     * Not created here, so addPending and removePending do nothing until a subclass assigns it;
     * keys follow the code | device << 8 layout built in addPending.
     */
    public SparseArray<FaultRecord> pendingCommands;//待请求命令集
    /**
     * Keyed by the int value of the command's seq bytes; entries are added by scheduleTimeout and
     * removed either by ackPending or by the timeout message.
     */
    public ConcurrentHashMap<Integer, ControlCommand> pendingAcks = new ConcurrentHashMap<>();//命令应答集
    /**
     * When true, every data index from 4096 upward is accepted by handleSetControl and the disk
     * set is based at 0x100 instead of 0x1000.
     */
    public boolean smallSegments = false; //是否分段存储 256字节的倍数
    public ConcurrentHashMap<Integer, Integer> ackedTimes = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Integer> updateTimes = new ConcurrentHashMap<>();
    /**
     * One stamp shared by every device and table passed to updateDayTable; zero means no daily row
     * has been written yet.
     */
    public int lastDayStamp = 0;//最后的更新时间(天)
    public int lastFlag;
    public int syncCount = 0;
    public int index;
    /**
     * Per-device stamp for updateMinuteTable, keyed by deviceId; a missing key is read as zero,
     * which triggers the first-write branch.
     */
    public ConcurrentHashMap<Integer, Integer> lastSubStamp = new ConcurrentHashMap<>();//最后的更新时间(分钟)
    public PacketCodec encoder = PacketCodec.getInstance();
    public HashMap<Integer, List<Integer>> subscriptions = new HashMap<>();
    public int dayCounter = 0;
    public int seqCounter = 0;
    /**
     * Taken from the runtime subclass, so dbName is that subclass's simple name followed by ".db".
     */
    public String className = getClass().getSimpleName();
    public String dbName = className + ".db";
    /**
     * Staging map for one set-control write; flushChanges copies it into dataByDevice, broadcasts
     * it and empties it again.
     */
    public final HashMap<Integer, byte[]> segmentBuffer = new HashMap<>();

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread and every case below runs there; any exception is logged instead of
     * escaping the loop.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {//同步命令接收器
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 16776960: /*控制命令超时 发送超时回馈*/
                        LogHelper.debug(getClass(), className + "-MSG_SYNC_CMD_TIMEOUT");
                        ControlCommand command = (ControlCommand) msg.obj;
                        // On timeout the entry is removed; a SEQ_32 reply is sent only when
                        // isAcked holds for its data index, as in ackPending.
                        int key = ByteUtils.bytesToInt(command.getSeq());
                        // The seq is rebuilt from the int key with intToBytes because only the
                        // key, not the original seq array, is sent back.
                        pendingAcks.remove(key);
                        if (isAcked(command.getDataIndex())) {
                            sendResponse(command.getClientId(), ByteUtils.intToBytes(key), (short) (command.getCommand() + 1), CommandCodes.SEQ_32);
                        }
                        break;
                    case 16776961:
                        // For the delayed daily write, lastDayStamp is updated only when this
                        // message actually runs, so repeated cross-day calls within the 5 seconds
                        // find the message pending and skip.
                        int timeStamp1 = msg.arg1;
                        DbOperation newOperation = (DbOperation) msg.obj;
                        DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getPortMap().get(MainService.PORT_DATABASE);
                        if (dataBasePort != null)
                            dataBasePort.enqueueTask(newOperation); //加入待更新序列
                        lastDayStamp = timeStamp1;
                        break;
                    case 16776962:
                        int timeStamp2 = msg.arg1;
                        DbOperation newOperation1 = (DbOperation) msg.obj;
                        DataBasePort dataBasePort1 = (DataBasePort) MainService.getInstance().getPortMap().get(MainService.PORT_DATABASE);
                        if (dataBasePort1 != null)
                            dataBasePort1.enqueueTask(newOperation1); //加入待更新序列
                        // The minute stamp is stored under the operation's getCmdId(), not under a
                        // separately passed device id.
                        lastSubStamp.put(newOperation1.getCmdId(), timeStamp2);
                        break;
                    case 16776963:/*命令执行返回*/
                        onCommandEcho(msg.arg1, msg.arg2);
                        break;
                    case 16776964:/*批量命令处理*/
                        // A null obj becomes an empty list so onBatchMessage never receives null.
                        List<byte[]> data = msg.obj == null ? new ArrayList<>() : (List<byte[]>) msg.obj;
                        onBatchMessage(msg.arg1, msg.arg2, data);
                        break;
                    default:
                        handleOtherMessage(msg);
                        break;
                }
            } catch (Exception e) {
                LogHelper.exception(getClass(), "mHandler-handleMessage:", e);
            }
        }


    };
    public Context context;

    public DeviceStateBase(Context context) {
        this.context = context;
    }

    public void ensureBuffers() {

    }

    public void onBatchMessage(int value, int times, List<byte[]> dataList) {//批量处理

    }

    /**
     * Returns null both when the address has no map and when the index has no value.
     */
    public byte[] getData(int address, int cmd) {
        HashMap<Integer, byte[]> dataMap = dataByDevice.get(address);
        return dataMap != null ? dataMap.get(cmd) : null;
    }

    public void onCommandEcho(int address, int command) {

    }

    /**
     * The buffer must be at least two bytes long: the checksum covers everything except the final
     * two bytes, and the two bytes from shortToBytes are written into those positions.
     */
    public void encodeChecksum(byte[] buff) {
        byte[] bytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(buff, buff.length - 2));
        buff[buff.length - 2] = bytes[0];
        buff[buff.length - 1] = bytes[1];
    }

    /**
     * The port and device id are looked up by address, and the control code by device id; nothing
     * is sent if any of the three is missing, and cmd becomes the queue index on the port.
     */
    public void sendDataFromMap(HashMap<Integer, Integer> map, int address, int cmd, int seq, byte[] data) {
        BurnPort port = MainService.getInstance().getBurnPorts().get(address);
        Integer deviceId = MainService.getInstance().getDeviceIdMap().get(address);
        if (MainService.getInstance() != null && port != null && deviceId != null && map.get(deviceId) != null) {
            int ctrlCode = map.get(deviceId);
            // SocketObroTra gets 8-byte CAN frames; every other port gets the checksummed 16-byte
            // segment format.
            if (port instanceof SocketObroTra) {
                sendSplitPacket(port, deviceId, ctrlCode, cmd, data, seq, null);
            } else {
                sendSegmentedFrame(port, deviceId, ctrlCode, cmd, data, seq, null);
            }
        }
    }

    public abstract Integer getDeviceId(int address);//获取ip地址映射

    //带帧头和校验的分段发送，首段最多16字节，后续每段携带6字节数据
    public final void sendSegmentedFrame(BurnPort port, int address, int ctrlCode, int index, byte[] data, int seq, ControlCommand command) {
        // Frame layout: bytes 0 and 1 hold a fixed header, bytes 2 to 5 the control code, then the
        // data, then two checksum bytes, which makes data.length + 8 bytes in all.
        int frameLength = data.length + 8;
        byte[] frame = new byte[frameLength];
        byte[] codeBytes = ByteUtils.intToBytes(ctrlCode);
        frame[0] = -10;
        int step = 1;
        frame[1] = 2;
        System.arraycopy(codeBytes, 0, frame, 2, codeBytes.length);
        System.arraycopy(data, 0, frame, 6, data.length);
        // The first segment takes frame bytes 0 to 13 and checksums them into its own last two
        // bytes, so it carries up to 8 data bytes; with 6 data bytes the frame is 14 bytes and
        // this single segment is all that is sent.
        int firstLength = Math.min(frameLength, 16);
        byte[] first = new byte[firstLength];
        System.arraycopy(frame, 0, first, 0, firstLength);
        encodeChecksum(first);
        CanCommand canCommand = new CanCommand();
        if (command != null) {
            canCommand.setOwner(this);
            canCommand.setAddress(command.getAddress());
            canCommand.setKey(command.getSeq());
        }
        FrameCodec codec = new FrameCodec();
        canCommand.setData(codec.wrap(first));
        canCommand.setTimeout(seq);
        // Only the first segment carries the owner and key, and only a successful enqueue of it
        // starts the timeout through notifyChildDevice.
        if (port.enqueue(index, canCommand)) {
            notifyChildDevice(address, command);
        }
        // Continuations read from frame offset 14 up to the checksum position; step is 1 when
        // ctrlCode is a value in intCodeAltMap and 16 otherwise.
        int end = frameLength - 2;
        if (!CommandCodes.intCodeAltMap.containsValue(ctrlCode)) {
            step = 16;
        }
        // Example with 20 data bytes: frameLength 28, end 26; offset 14 sends data 8 to 13 with
        // index (14-10)/6 = 0, offset 20 sends data 14 to 19 with index 1, and the loop stops at
        // 26.
        for (int offset = 14; offset < end; offset += 6) {
            int remaining = end - offset;
            int count = Math.min(remaining, 6);
            byte[] segment;
            // A full continuation is 16 bytes (6 header, marker, index, 6 data, 2 checksum); a
            // shorter tail is remaining + 10 bytes long.
            if (count != 6) {
                segment = new byte[remaining + 10];
            } else {
                segment = new byte[16];
            }
            System.arraycopy(frame, 0, segment, 0, 6);
            // The marker byte is the first data byte plus step, truncated to a byte.
            segment[6] = (byte) (frame[6] + step);
            segment[7] = (byte) ((offset - 10) / 6);
            System.arraycopy(frame, offset, segment, 8, count);
            encodeChecksum(segment);
            CanCommand segmentCommand = new CanCommand();
            segmentCommand.setData(codec.wrap(segment));
            segmentCommand.setTimeout(seq);
            port.enqueue(index, segmentCommand);
        }
    }

    public abstract HashMap<Integer, Integer> getTypeMap();

    public void sendCommand(int addr, int cmd, byte[] data, int seq) {
        if (MainService.getInstance() != null && data != null) {
            BurnPort burnPort = MainService.getInstance().getBurnPorts().get(addr);
            if (burnPort == null) return;
            CanCommand canCommand = new CanCommand();
            // Only ObroTra traffic is wrapped by FrameCodec; other ports get the bytes as given.
            // sendCommand queues through enqueueSend and ignores cmd, while sendRaw queues under
            // cmd.
            if (burnPort instanceof ObroTra) {
                FrameCodec usbBatchCodec = new FrameCodec();
                canCommand.setData(usbBatchCodec.wrap(data));
            } else {
                canCommand.setData(data);
            }
            canCommand.setTimeout(seq);
            burnPort.enqueueSend(canCommand);
        }
    }

    public List<Byte> getStatusList() {
        return null;
    }

    public void sendRaw(int addr, int cmd, byte[] data, int seq) {
        if (MainService.getInstance() != null && data != null) {
            BurnPort burnPort = MainService.getInstance().getBurnPorts().get(addr);
            if (burnPort == null) return;
            CanCommand canCommand = new CanCommand();
            if (burnPort instanceof ObroTra) {
                FrameCodec usbBatchCodec = new FrameCodec();
                canCommand.setData(usbBatchCodec.wrap(data));
            } else {
                canCommand.setData(data);
            }
            canCommand.setTimeout(seq);
            burnPort.enqueue(cmd, canCommand);
        }
    }

    public abstract CanCommand buildPacket(int address, int cmd);

    public void sendWithSuffix(int addr, int cmd, int seq, byte[] data, int index, byte[] extra) {
        BurnPort usbPort = MainService.getInstance()
                .getBurnPorts().get(addr);
        if (MainService.getInstance() != null && data != null && usbPort != null) {
            // The result is data followed by extra, plus two trailing bytes that encodeChecksum
            // fills from everything before them; note that setAddress receives the index
            // parameter.
            byte[] frame = new byte[data.length + extra.length + 2];
            System.arraycopy(data, 0, frame, 0, data.length);
            System.arraycopy(extra, 0, frame, data.length, extra.length);
            encodeChecksum(frame);
            CanCommand canCommand = new CanCommand();
            canCommand.setOwner(this);
            canCommand.setAddress(index);
            canCommand.setData(frame);
            canCommand.setTimeout(seq);
            usbPort.enqueue(cmd, canCommand);
        }
    }

    public abstract Integer getPrimaryKey();

    /**
     * Sends over CAN: payloads of up to 8 bytes go as one frame, and longer ones go as an 8-byte
     * first frame followed by continuation frames carrying 6 bytes each under the same canId.
     */
    public final void sendSplitPacket(BurnPort port, int address, int ctrlCode, int index, byte[] pdata, int seq, ControlCommand command) {
        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.canId = ctrlCode;
        if (pdata.length <= 8) {
            cacheEntry.data = pdata;
            cacheEntry.dataLength = pdata.length;
            //加入发送队列
            CanCommand canCommand = new CanCommand();
            // Owner, address and key are attached only to the first frame, so only that frame
            // links back to the ControlCommand and starts its timeout.
            if (command != null) {
                canCommand.setOwner(this);
                canCommand.setAddress(command.getAddress());
                canCommand.setKey(command.getSeq());
            }
            canCommand.setFrame(cacheEntry);
            canCommand.setTimeout(seq);
            boolean isSend = port.enqueue(index, canCommand);
            if (isSend) {
                notifyChildDevice(address, command);
            }
        } else {
            byte[] payload0 = new byte[8];
            System.arraycopy(pdata, 0, payload0, 0, 8);
            CanCommand canCommand = new CanCommand();
            cacheEntry.data = payload0;
            cacheEntry.dataLength = payload0.length;
            if (command != null) {
                canCommand.setOwner(this);
                canCommand.setAddress(command.getAddress());
                canCommand.setKey(command.getSeq());
            }
            canCommand.setFrame(cacheEntry);
            canCommand.setTimeout(seq);
            boolean isSend = port.enqueue(index, canCommand);
            if (isSend) {
                notifyChildDevice(address, command);
            }
            int dataLength = pdata.length;//总长度
            int offset_mark = 8;
            int step = 16;
            int count = 0;
            // Same step rule as sendSegmentedFrame: 1 for codes listed as values in intCodeAltMap,
            // 16 otherwise.
            if (CommandCodes.intCodeAltMap.containsValue(ctrlCode)) {
                step = 1;
            }
            while (offset_mark < dataLength) {
                int remaining = dataLength - offset_mark;
                count = Math.min(remaining, 6);//一次加6字节
                byte[] perdata;
                if (count != 6) {
                    perdata = new byte[remaining + 2];
                } else {
                    perdata = new byte[8];
                }
                perdata[0] = (byte) (pdata[0] + step);
                // Example with 17 bytes: offset 8 sends bytes 8 to 13 as an 8-byte frame with
                // index (8-4)/6 = 0; offset 14 sends bytes 14 to 16 as a 5-byte frame with index
                // 1; offset 17 ends the loop.
                perdata[1] = (byte) ((offset_mark - 4) / 6);
                System.arraycopy(pdata, offset_mark, perdata, 2, count);
                CacheEntry cacheEntry2 = new CacheEntry();
                cacheEntry2.canId = ctrlCode;
                cacheEntry2.data = perdata;
                cacheEntry2.dataLength = perdata.length;
                CanCommand canCommand2 = new CanCommand();
                canCommand2.setFrame(cacheEntry2);
                canCommand2.setTimeout(seq);
                port.enqueue(index, canCommand2);
                offset_mark += count;
            }
        }
    }

    /**
     * Returns 0 when nothing is stored, which handleSetControl compares against the requested
     * length for command 48.
     */
    public int getDataLength(int address, int cmd) {
        HashMap<Integer, byte[]> dataBuffers = dataByDevice.get(address);
        if (dataBuffers != null && dataBuffers.get(cmd) != null) {
            return dataBuffers.get(cmd).length;
        }
        return 0;
    }

    public byte[] parseResponse(short command, byte[] data) {
        return null;
    }

    public byte[] getDefaultBytes() {
        return null;
    }

    /**
     * Does not create a map for a new deviceId, so writes to unknown devices are dropped.
     */
    public void putData(int deviceId, int cmd, byte[] newData) {//设备IP 命令 数据
        HashMap<Integer, byte[]> dataMap = dataByDevice.get(deviceId);
        if (dataMap != null) {
            dataMap.put(cmd, newData);
        }
    }

    /**
     * All of these must hold: the config handler under key -1 exists with isAnimationEnabled false
     * and isLogoEnabled true, the database port exists, and it reports the table for the device
     * group deviceId >> 8.
     */
    public boolean checkPermission(int deviceId, String tableName) {
        if (MainService.getInstance() == null) return false;
        DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (configHandler != null && !configHandler.isAnimationEnabled() && configHandler.isLogoEnabled()) {
            DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getPortMap().get(MainService.PORT_DATABASE);
            if (dataBasePort != null) {
                if (!dataBasePort.hasTable((short) (deviceId >> 8), tableName)) {
                    return false;//权限检测
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The preference is written under MainService.CONFIG_ADDRESS rather than under address, while
     * the in-memory value goes under address.
     */
    public void saveAndSend(int address, int dataIndex, byte[] buff) {//保存IP数据索引对应的数据
        saveValue(MainService.CONFIG_ADDRESS, dataIndex, buff);
        putData(address, dataIndex, buff);
    }

    public List<String> getNames() {
        return new ArrayList<>();
    }

    public void onChanged(int type, byte[] buff) {
    }

    public String getTextValue() {
        return null;
    }

    /**
     * Stores 1 or 0 as a one-byte value and broadcasts it only if it differs from what is stored.
     */
    public void saveConnectState(int address, int cmd, boolean isConnected) {
        setValueAndSend(address, cmd, new byte[]{(byte) (isConnected ? 1 : 0)});
    }

    public int getDayCounter() {
        return dayCounter;
    }

    public void onStringEvent(String value, int address, int event, long job) {
    }

    public List<Byte> getOptionList() {
        return null;
    }

    public void onMapUpdate(HashMap<Integer, String> map) {

    }

    /**
     * Builds a FaultRecord the same way addPending does and returns its byte form.
     */
    public byte[] buildAndEncode(int time, short code, int device, byte level) {
        FaultRecord record = buildRecord(time, code, device, level);
        return record.toBytes();
    }

    public abstract void onConnectChanged(int ip, int key, boolean value);

    public FaultRecord buildRecord(int time, short code, int device, byte level) {
        FaultRecord record = new FaultRecord();
        record.setLevel(level);
        record.setCode(code);
        record.setDevice(device);
        record.setTime(time);
        return record;
    }

    /**
     * Synchronized so that callers on different threads see lastDayStamp consistently; it returns
     * true both when a write is queued or scheduled and when the update interval has not yet
     * passed.
     */
    public synchronized boolean updateDayTable(String tableName, int deviceId, ContentValues contentValues, int updateTime) { //日统计表刷新
        if (!checkPermission(deviceId, tableName))
            return false;//权限检测
        try {
            DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (configHandler == null)
                return false;
            DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getPortMap().get(MainService.PORT_DATABASE);
            int nowTimeStamp = configHandler.getTimeSeconds();
            if (nowTimeStamp <= 0) return false;
            // First write: stamp the row with the start of the current day (now minus now % 86400)
            // plus the sub byte, and match it on timestamp and sub.
            if (lastDayStamp == 0) {
                byte subDevice = (byte) deviceId;
                int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 86400);
                contentValues.put("timestamp", oldTimeStamp);
                contentValues.put("sub", subDevice);
                dataBasePort.enqueueTask(new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 3, tableName, new String[]{"id", "timestamp"}, "timestamp=? and sub=?", new String[]{"" + oldTimeStamp, "" + subDevice}, contentValues));
            } else {
                // Day boundaries are compared directly; for example now 172900 and last 86500 give
                // days 172800 and 86400, so the write is delayed by 5 seconds through message
                // 16776961.
                int lastDay = lastDayStamp - (lastDayStamp % 86400);
                int day = nowTimeStamp - (nowTimeStamp % 86400);
                if (day != lastDay) {//跨天时延时写入
                    // Only one delayed daily write can be pending at a time, whichever device or
                    // table asked first.
                    if (!handler.hasMessages(16776961)) {
                        byte subDevice = (byte) deviceId;
                        Message message = new Message();
                        message.arg1 = nowTimeStamp;
                        int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 86400);
                        contentValues.put("timestamp", oldTimeStamp);
                        contentValues.put("sub", subDevice);
                        message.obj = new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 3, tableName, new String[]{"timestamp"}, "timestamp=?", new String[]{"" + oldTimeStamp}, contentValues);
                        message.what = 16776961;
                        handler.sendMessageDelayed(message, 5000);
                    }
                    return true;
                } else {
                    // Within the same day, a row is written only when more than updateTime seconds
                    // have passed since lastDayStamp; this update matches on timestamp and sub but
                    // does not put sub into the values.
                    if (Math.abs(nowTimeStamp - lastDayStamp) > updateTime) {
                        byte subDevice = (byte) deviceId;
                        int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 86400);
                        contentValues.put("timestamp", oldTimeStamp);
                        dataBasePort.enqueueTask(new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 1, tableName, new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + oldTimeStamp, "" + subDevice}, contentValues));
                    } else
                        return true;

                }
            }
            // Reached only on the first-write and interval paths; the delayed path updates the
            // stamp in the handler instead.
            lastDayStamp = nowTimeStamp;
            return true;
        } catch (Exception e) {
            LogHelper.exception(getClass(), "updateDayTable-Exception:", e);
        }
        return false;
    }

    public List<String> getStringList() {
        return new ArrayList<>();
    }

    /**
     * The tree is touched only when the version string changes; a missing node counts as the
     * version "".
     */
    public void updateDevTree(int address, String value) {
        DeviceVersionNode node = PacketSender.getInstance().getNodes().get(address);
        String currentVersion = node != null ? node.getVersion() : "";
        if (!currentVersion.equals(value)) {
            byte[] versionBytes = value.getBytes();
            DeviceVersionNode versionNode = new DeviceVersionNode();
            // The version text is copied into a zero-padded 30-byte field.
            byte[] paddedVersion = new byte[30];
            System.arraycopy(versionBytes, 0, paddedVersion, 0, versionBytes.length);
            versionNode.setVersionBytes(paddedVersion);
            byte[] addressBytes = ByteUtils.intToBytes(address);
            // Only the low three bytes of the address are kept in the node.
            versionNode.setAddress(new byte[]{addressBytes[1], addressBytes[2], addressBytes[3]});
            versionNode.setVersion(value);
            PacketSender.getInstance().putDeviceTree(address, versionNode);
            MainService.getInstance().notifyChanged(3);
            LogHelper.info(getClass(), "updateDevTree-version:" + value);
        }
    }

    public String getStringValue() {
        return null;
    }

    //移除连续地址的设备及其待请求命令
    public void removeDevices(int address, int count) {
        // The DeviceStateBase registered at address handles the removal for every address in the
        // run; for example address 0x105 and count 3 clear 0x105, 0x104 and 0x103.
        DeviceStateBase deviceStateBase = MainService.getInstance().getDevices().get(address);
        if (deviceStateBase == null) return;
        for (int i = 0; i < count; i++) {
            int target = address - i;
            deviceStateBase.removePend(target);
            if (PacketSender.getInstance() != null) {
                PacketSender.getInstance().removeItem(target);
            }
        }
        // saveFiles and notifyChanged run once after the whole run has been removed.
        deviceStateBase.saveFiles();
        MainService.getInstance().notifyChanged(3);
    }

    public List<DataItem> getIdList() {
        return null;
    }

    public void onCodeReceived(short code) {
    }

    public void onUpdateEvent(int value, int index) {
    }

    /**
     * A negative value leaves index unchanged, and null bytes leave lastFlag unchanged; lastFlag
     * later becomes the seq key that ackByIndex looks for.
     */
    public void setIdentifiers(int value, byte[] bytes) {
        if (value >= 0) {
            this.index = value;
        }
        if (bytes != null) {
            lastFlag = ByteUtils.bytesToInt(bytes);
        }
    }

    public abstract List<Byte> getByteListFor(int address);

    /**
     * Unlike updateDayTable, this returns false when the interval has not passed, and it keeps one
     * stamp per deviceId.
     */
    public synchronized boolean updateMinuteTable(String tableName, int deviceId, ContentValues contentValues, int updateTime) { //分钟数据表刷新
        if (!checkPermission(deviceId, tableName))
            return false;//权限检测
        DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (configHandler == null)
            return false;
        DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getPortMap().get(MainService.PORT_DATABASE);
        int nowTimeStamp = configHandler.getTimeSeconds();

        if (nowTimeStamp <= 0) return false;
        int lastSubTime = lastSubStamp.containsKey(deviceId) ? lastSubStamp.get(deviceId) : 0;
        // Example: now 120, last 65, updateTime 30; the gap is 55 > 30, the days match and the
        // minutes (120 against 60) differ, so a new row stamped 120 is inserted.
        if (Math.abs(nowTimeStamp - lastSubTime) > updateTime) {
            if (lastSubTime == 0) {
                byte subDevice = (byte) deviceId;
                int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 60);
                contentValues.put("timestamp", oldTimeStamp);
                contentValues.put("sub", subDevice);
                dataBasePort.enqueueTask(new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 3, tableName, new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + oldTimeStamp, "" + subDevice}, contentValues));
                lastSubStamp.put(deviceId, nowTimeStamp);
            } else {
                int lastDay = lastSubTime - (lastSubTime % 86400);
                int day = nowTimeStamp - (nowTimeStamp % 86400);
                // A day change defers the write by 5 seconds; only one such message can be pending
                // for all devices together.
                if (day != lastDay) {//跨天时延时写入
                    if (!handler.hasMessages(16776962)) {
                        byte subDevice = (byte) deviceId;
                        Message message = new Message();
                        message.arg1 = nowTimeStamp;
                        int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 60);
                        contentValues.put("timestamp", oldTimeStamp);
                        contentValues.put("sub", subDevice);
                        message.obj = new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 3, tableName, new String[]{"timestamp"}, "timestamp=?", new String[]{"" + oldTimeStamp}, contentValues);
                        message.what = 16776962;
                        handler.sendMessageDelayed(message, 5000);
                    }
                    return true;
                } else {
                    int nowMinute = nowTimeStamp - (nowTimeStamp % 60);
                    int lastMinute = lastSubTime - (lastSubTime % 60);
                    // Within the same minute the existing row, matched on timestamp and sub, is
                    // updated instead of a new row being inserted.
                    if (nowMinute == lastMinute) {//同一分钟内更新数据
                        byte subDevice = (byte) deviceId;
                        int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 60);
                        contentValues.put("timestamp", oldTimeStamp);
                        dataBasePort.enqueueTask(new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 1, tableName, new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + oldTimeStamp, "" + subDevice}, contentValues));
                        lastSubStamp.put(deviceId, nowTimeStamp);
                    } else {//保存新数据
                        byte subDevice = (byte) deviceId;
                        int oldTimeStamp = nowTimeStamp - (nowTimeStamp % 60);
                        contentValues.put("timestamp", oldTimeStamp);
                        contentValues.put("sub", subDevice);
                        dataBasePort.enqueueTask(new DbOperation(this, deviceId, (short) (deviceId >> 8), nowTimeStamp, 3, tableName, new String[]{"timestamp"}, "timestamp=?", new String[]{"" + oldTimeStamp}, contentValues));
                        lastSubStamp.put(deviceId, nowTimeStamp);
                    }
                }
            }
            return true;
        }
        return false;
    }

    //读取保存的数据，未保存时返回默认值
    public byte[] loadValue(int address, int cmd, byte[] defaultValue) {
        // The preference key is the decimal address followed directly by the decimal cmd, so
        // address 12 with cmd 3 reads key "123"; saved values are hex text.
        String saved = PrefsHelper.getPrefString(context, "" + address + cmd);
        if (TextUtils.isEmpty(saved)) {
            return defaultValue;
        }
        return ByteUtils.hexToBytes(saved);
    }

    public void saveValue(int address, int cmd, byte[] data) {
        PrefsHelper.putPrefString(context, "" + address + cmd, ByteUtils.bytesToHex(data));
    }

    public HashMap<String, String> getStringMap() {
        return null;
    }

    /**
     * FileOutputStream replaces any existing content, so the file ends up holding only message
     * plus a trailing newline.
     */
    public void writeFile(String file_name, String message) {
        try {
            File file = new File(file_name);
            if (!file.exists()) {
                file.createNewFile();
            }
            //获得文件的输出流
            FileOutputStream out = new FileOutputStream(file);
            //向文件中写内容
            out.write((message + "\n").getBytes());
            out.close();
        } catch (Exception e) {
            LogHelper.exception(getClass(), "writeFile-Exception:", e);
        }
    }

    public HashMap<String, Integer> getIntMap() {
        return null;
    }

    public CanCommand getPacket(int address) {
        return null;
    }

    /**
     * Acts only on a real change: getStateValue returns -1 for an unknown device, so the first
     * report always goes through, although saveConnectState stores nothing when no map exists.
     */
    public void updateConnectState(int ip, int address, boolean isConnected) {//命令IP 设备ip地址  是否处于同步
        if (getPrimaryKey() != null) {
            if (getStateValue(address) != (isConnected ? 1 : 0)) {
                LogHelper.info(getClass(), "设备ID：" + Integer.toHexString(address) + (isConnected ? " updateConnectState 连接成功" : "updateConnectState 连接失败"));
                saveConnectState(address, getPrimaryKey(), isConnected);
                onConnectChanged(ip, address, isConnected);
                // On disconnect, the subclass's packet for the address, if any, is handed to the
                // port as though it had been received.
                if (!isConnected && getPacket(address) != null) {
                    dispatchToDevice(address, getPacket(address));
                }
            }
        }
    }

    public abstract void handleOtherMessage(Message msg);

    public byte[] handleExtra(int ip, byte[] seq, byte[] cmd) {
        return null;
    }

    public abstract void onDeviceChanged(int address);//ip地址

    public byte[] handleSetControl(int port, short command, byte[] data, byte[] seq) {
        try {
            // Request layout: byte 0 must be 5, bytes 1 to 3 hold the address, bytes 4 and 5 the
            // data index, byte 6 the payload length, and the payload starts at byte 7; a short
            // array throws and is answered with ERR_EXCEPTION.
            int length = data[6] & 0xff;
            byte[] payload = new byte[length];
            int i = 0;
            if (data[0] != 5) {
                sendResponse(port, seq, (short) (command + 1), CommandCodes.ERR_FORMAT);
                return null;
            }
            int address = ByteUtils.bytesToInt(new byte[]{0, data[1], data[2], data[3]});
            int dataIndex = ByteUtils.bytesToInt(new byte[]{0, 0, data[4], data[5]});
            for (; i < length; i++) {
                payload[i] = data[i + 7];
            }
            // For command 48, the length must equal the stored value's length unless the address's
            // upper 16 bits, read as a short, are -1.
            if (command == 48 && (short) (address >> 8) != -1 && length != getDataLength(address, dataIndex)) {
                sendResponse(port, seq, (short) (command + 1), CommandCodes.ERR_FORMAT);
                return null;
            }
            // Accepted indices are 0 to 4095, plus everything from 4096 when smallSegments is set
            // or from 8192 otherwise; for example index 5000 without smallSegments gets
            // ERR_OUT_OF_RANGE.
            if (dataIndex >= 0 && dataIndex < 4096 || dataIndex >= (smallSegments ? 4096 : 8192)) {
                HashMap<Integer, byte[]> deviceBuffer = dataByDevice.get(address);
                if (deviceBuffer == null) {
                    sendResponse(port, seq, (short) (command + 1), CommandCodes.ERR_NO_DEVICE);
                    return null;
                }
                // For non-acked low indices the client is answered SEQ_0 right away with command
                // 49, then the value is persisted and broadcast before the subclass handles it.
                if (!isAcked(dataIndex) && dataIndex >= 0 && dataIndex < 4096) {
                    sendResponse(port, seq, (short) 49, CommandCodes.SEQ_0);
                    saveValue(address, dataIndex, payload);
                    segmentBuffer.put(dataIndex, payload);
                    flushChanges(segmentBuffer, address);
                }
                // Every accepted index reaches the subclass, whose return value is passed back to
                // the caller.
                return handleDataSetControl(port, address, dataIndex, payload, seq, deviceBuffer);
            }
            sendResponse(port, seq, (short) (command + 1), CommandCodes.ERR_OUT_OF_RANGE);
        } catch (Exception e) {
            LogHelper.exception(getClass(), "handleSetControl-Exception:", e);
            sendResponse(port, seq, (short) (command + 1), CommandCodes.ERR_EXCEPTION);
        }
        return null;
    }

    /**
     * Publishes the status set (fill hook 1) at base 0x1100 with its count; nothing changes when
     * the hook added no values.
     */
    public final void saveStatusSet(int address) {
        short size = collectValues(1, address);
        if (size == 0)
            return;
        if (PacketSender.getInstance() != null) {
            RealtimeData dataItem = PacketSender.getInstance().getDataItem(address);
            if (dataItem == null) {
                // A new RealtimeData wraps this device's map and is registered with PacketSender;
                // an existing one only gets a new base and count.
                dataItem = new RealtimeData(dataByDevice.get(address));
                dataItem.setStatusBase(0x1100);
                dataItem.setStatusCount(size);
                PacketSender.getInstance().putItem(address, dataItem);
            } else {
                dataItem.setStatusBase(0x1100);
                dataItem.setStatusCount(size);
            }
        }
    }

    public abstract byte[] handleDataSetControl(int port, int address, int dataIndex, byte[] data, byte[] seq, HashMap<Integer, byte[]> deviceBuffer);

    public abstract void fillTypeOne(int address, HashMap<Integer, byte[]> buffer);

    public void onSwitchChanged(byte value) {
    }

    public final void saveParamSet(int address) {
        short size = collectValues(3, address);
        if (size == 0)
            return;
        if (PacketSender.getInstance() != null) {
            RealtimeData dataItem = PacketSender.getInstance().getDataItem(address);
            if (dataItem == null) {
                dataItem = new RealtimeData(dataByDevice.get(address));
                dataItem.setParamBase(0x100);
                dataItem.setParamCount(size);
                PacketSender.getInstance().putItem(address, dataItem);
            } else {
                dataItem.setParamBase(0x100);
                dataItem.setParamCount(size);
            }
        }
    }

    /**
     * Unknown opCodes fill nothing and return 0; the returned count is the number of keys the hook
     * produced, truncated to a short.
     */
    public short collectValues(int opCode, int address) {
        HashMap<Integer, byte[]> deviceBuffer = dataByDevice.get(address);//获取从盘中加载的数据
        if (deviceBuffer == null) {
            deviceBuffer = new HashMap<>();
            dataByDevice.put(address, deviceBuffer);
        }
        // tmpBuffer is shared, so its content reflects only the latest call; putAll overwrites
        // existing values on matching keys.
        tmpBuffer.clear();//清理上次缓冲区
        if (opCode == 0)
            fillTypeZero(address, tmpBuffer);//盘
        else if (opCode == 1)
            fillTypeOne(address, tmpBuffer);
        else if (opCode == 2)
            fillTypeTwo(address, tmpBuffer);
        else if (opCode == 3)
            fillTypeThree(address, tmpBuffer);
        deviceBuffer.putAll(tmpBuffer);//盘数据
        return (short) tmpBuffer.size();
    }

    public final void saveDiskSet(int address) {
        short size = collectValues(0, address);
        if (size == 0)
            return;
        if (PacketSender.getInstance() == null)
            return;
        RealtimeData dataItem = PacketSender.getInstance().getDataItem(address);
        if (dataItem == null) {
            dataItem = new RealtimeData(dataByDevice.get(address));
            // The disk base follows smallSegments: 0x1000 normally and 0x100 when it is set.
            dataItem.setDiskBase(!smallSegments ? 0x1000 : 0x100);//盘
            dataItem.setDiskCount(size);
            PacketSender.getInstance().putItem(address, dataItem);
        } else {
            dataItem.setDiskBase(!smallSegments ? 0x1000 : 0x100);//盘
            dataItem.setDiskCount(size);
        }
    }

    /**
     * Order matters: later sets overwrite earlier ones on shared keys in the device map. The
     * status, disk, extra and parameter sets use opCodes 1, 0, 2 and 3.
     */
    public void refreshAll(int address) {//软件数据更新
        saveStatusSet(address);
        saveDiskSet(address);
        saveExtraSet(address);
        saveParamSet(address);
        // onDeviceChanged runs only after all four sets have been merged, and seqCounter counts
        // completed refreshes.
        onDeviceChanged(address);
        seqCounter++;
    }

    /**
     * Publishes the extra set (fill hook 2) at base 0x00 with its count, and does nothing when the
     * hook added no values.
     */
    public final void saveExtraSet(int address) {
        short size = collectValues(2, address);
        if (size == 0)
            return;
        if (PacketSender.getInstance() != null) {
            RealtimeData dataItem = PacketSender.getInstance().getDataItem(address);
            if (dataItem == null) {
                dataItem = new RealtimeData(dataByDevice.get(address));
                dataItem.setExtraBase(0x00);
                dataItem.setExtraCount(size);
                PacketSender.getInstance().putItem(address, dataItem);
            } else {
                dataItem.setExtraBase(0x00);
                dataItem.setExtraCount(size);
            }
        }
    }

    public abstract boolean isDeviceOnline(int address);//ip地址

    //加入待请求命令集
    public void addPending(int time, short code, int device, byte level) {
        // The key packs code in the low byte and device above it; code 0 is never stored.
        // A negative code sign-extends over the device bits.
        if (code != 0 && pendingCommands != null) {
            FaultRecord record = buildRecord(time, code, device, level);
            pendingCommands.put(code | device << 8, record);
        }
    }

    /**
     * Returns the first byte of the primary-key value as a signed number, or -1 when the device
     * map or the key is missing.
     */
    public int getStateValue(int deviceId) {
        HashMap<Integer, byte[]> dataMap = dataByDevice.get(deviceId);
        if (dataMap != null) {
            Integer key = getPrimaryKey();
            if (key != null) {
                byte[] sw = dataMap.get(key);
                return sw[0];
            }
        }
        return -1;
    }

    public abstract void fillTypeThree(int address, HashMap<Integer, byte[]> buffer);

    public boolean isAcked(int address) {
        return false;
    }

    public abstract void fillTypeZero(int address, HashMap<Integer, byte[]> buffer);

    public void saveFiles() {

    }

    /**
     * Values to restore on a device after its firmware has been burnt; null when there are none.
     */
    public HashMap<Integer, byte[]> getCachedValues(int address) {
        return null;
    }

    public void applyCachedValues(int address, HashMap<Integer, byte[]> values) {
    }

    /**
     * The timeout is scheduled on the instance registered for the address, which can be a
     * different DeviceStateBase from this one.
     */
    public void notifyChildDevice(int address, ControlCommand obj) {
        DeviceStateBase deviceStateBase = MainService.getInstance().getDevices().get(address);
        if (deviceStateBase == null) return;
        if (obj == null) return;
        deviceStateBase.scheduleTimeout(obj);
    }

    public abstract void handleCommandResult(int result, int address, int cmd, byte[] seq);

    public void scheduleTimeout(ControlCommand obj) {//操作命令延时
        if (obj == null) return;
        int key = ByteUtils.bytesToInt(obj.getSeq());
        // A second command with the same seq replaces the map entry, but both timeout messages
        // stay posted.
        pendingAcks.put(key, obj);
        Message message = new Message();
        message.what = 16776960;
        message.obj = obj;
        handler.sendMessageDelayed(message, 5000);
    }

    /*本地显示客户端同步命令生成 */
    public boolean appendIfSupported(int field, List<Byte> packet, byte hi, byte lo, byte[] value) {
        // Supported means the 16-bit key (hi << 8 | lo) is in the subscribed list for this field;
        // when the subscription map is null, nothing is appended.
        boolean supported = false;
        if (MainService.getInstance().getSubscribedKeys() != null) {
            short key = ByteUtils.bytesToShort(new byte[]{hi, lo});
            List<Short> list = MainService.getInstance().getSubscribedKeys().get(field);
            if (list != null) {
                supported = list.contains(key);
            }
            if (supported) {
                packet.add(hi);
                packet.add(lo);
                // Each entry is key high byte, key low byte, one length byte, then the value, so
                // lengths above 255 wrap in the length byte.
                packet.add((byte) value.length);
                for (int i = 0; i < value.length; i++) {
                    packet.add(value[i]);
                }
            }
        }
        return supported;
    }

    public abstract void fillTypeTwo(int address, HashMap<Integer, byte[]> buffer);

    /**
     * Appends whenever getForwardKeys() is non-null, whatever the address or key.
     */
    public boolean appendBytes(int address, List<Byte> packet, byte hi, byte lo, byte[] value) {
        if (MainService.getInstance().getForwardKeys() != null) {
            ByteUtils.bytesToShort(new byte[]{hi, lo});
            packet.add(hi);
            packet.add(lo);
            packet.add((byte) value.length);
            for (int i = 0; i < value.length; i++) {
                packet.add(value[i]);
            }
            return true;
        }
        return false;
    }

    /**
     * Acks with this instance's index as the device id and a two-byte body of 2 followed by
     * bytes[2].
     */
    public void onAckByte(byte[] bytes) {
        ackByIndex(index, new byte[]{2, bytes[2]});
    }

    /*发送数据 */
    public void broadcastToAll(byte[] addr, List<Byte> packet, short length) {
        // Output layout: two zero bytes, the three address bytes, the two length bytes, then the
        // packet; for one 2-byte value the packet is 5 bytes and the message 12 bytes; sent on
        // broadcast channel 0xFF.
        if (addr.length != 3) {
            return;
        }
        byte[] send = new byte[packet.size() + 7];
        byte[] command = new byte[5];
        command[0] = addr[0];
        command[1] = addr[1];
        command[2] = addr[2];
        command[3] = ByteUtils.shortToBytes(length)[0];
        command[4] = ByteUtils.shortToBytes(length)[1];
        System.arraycopy(command, 0, send, 2, command.length);
        for (int i = 0; i < packet.size(); i++) {
            send[7 + i] = packet.get(i);
        }
        if (MainService.getInstance() != null)
            MainService.getInstance().broadcast(0xFF, send);
    }

    /**
     * Same as onAckByte but takes the status byte from bytes[6].
     */
    public void onAckByte6(byte[] bytes) {
        ackByIndex(index, new byte[]{2, bytes[6]});
    }

    /**
     * Same layout as broadcastToAll, but the caller chooses the broadcast index.
     */
    public void broadcastTo(byte[] addr, List<Byte> packet, short length, int index) {
        if (addr.length != 3) {
            return;
        }
        byte[] send = new byte[packet.size() + 7];
        byte[] command = new byte[5];
        command[0] = addr[0];
        command[1] = addr[1];
        command[2] = addr[2];
        command[3] = ByteUtils.shortToBytes(length)[0];
        command[4] = ByteUtils.shortToBytes(length)[1];
        System.arraycopy(command, 0, send, 2, command.length);
        for (int i = 0; i < packet.size(); i++) {
            send[7 + i] = packet.get(i);
        }
        if (MainService.getInstance() != null)
            MainService.getInstance().broadcast(index, send);
    }

    /**
     * Compares each given value against the stored one and broadcasts the stored value for every
     * differing subscribed key; dataByDevice is left unchanged.
     */
    public void syncChanged(HashMap<Integer, byte[]> buffers, int address) {//数据和IP地址
        List<Byte> push = new ArrayList<>();
        HashMap<Integer, byte[]> dataBuffer = dataByDevice.get(address);
        short size = 0;
        if (dataBuffer != null && buffers != null)
            for (Integer key : buffers.keySet()) {
                if (!Arrays.equals(buffers.get(key), dataBuffer.get(key))) {
                    if (appendIfSupported(address, push, ByteUtils.intToBytes(key)[2], ByteUtils.intToBytes(key)[3], dataBuffer.get(key))) {
                        size++;
                    }
                }
            }
        if (push.size() > 0) {
            byte[] addr = ByteUtils.intToBytes(address);
            broadcastToAll(new byte[]{addr[1], addr[2], addr[3]}, push, size);
        }
    }

    /**
     * Same layout as broadcastToAll, sent on broadcast channel 3 for the forward list.
     */
    public void broadcastForward(byte[] addr, List<Byte> packet, short length) {
        if (addr.length != 3) {
            return;
        }
        byte[] send = new byte[packet.size() + 7];
        byte[] command = new byte[5];
        command[0] = addr[0];
        command[1] = addr[1];
        command[2] = addr[2];
        command[3] = ByteUtils.shortToBytes(length)[0];
        command[4] = ByteUtils.shortToBytes(length)[1];
        System.arraycopy(command, 0, send, 2, command.length);
        for (int i = 0; i < packet.size(); i++) {
            send[7 + i] = packet.get(i);
        }
        if (MainService.getInstance() != null)
            MainService.getInstance().broadcast(3, send);
    }

    /*客户端广播刷新 */
    public void flushChanges(HashMap<Integer, byte[]> buffer, int address) {
        // Type 255 lets values that no client subscribes to be forwarded through broadcastForward.
        flushWithLimit(buffer, address, 255);
    }

    /**
     * A missing file gives "" and a read error gives whatever was read so far; lines are joined
     * with newlines and the result is trimmed.
     */
    public String readFile(String file_name) {
        File file = new File(file_name);
        String read = "";
        InputStream in = null;
        try {
            if (!file.exists()) {
                LogHelper.info(getClass(), "readFile-文件不存在");
                return "";
            }
            in = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(in);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                read += line + "\n";
            }
        } catch (Exception e) {
            LogHelper.exception(getClass(), "ReadFile-Exception:", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogHelper.exception(getClass(), "ReadFile-IOException:", e);
            }
        }
        return read.trim();
    }

    public void flushWithLimit(HashMap<Integer, byte[]> buffer, int address, int type) {
        List<Byte> push = new ArrayList<>();//推送客户端数据
        List<Byte> forward = new ArrayList<>();//推送转发数据
        HashMap<Integer, byte[]> dataBuffer = dataByDevice.get(address);//读取设备内数据
        short pushSize = 0;
        short forwardSize = 0;
        if (buffer != null && dataBuffer != null) {
            for (Map.Entry<Integer, byte[]> entry : buffer.entrySet()) {
                int key = entry.getKey();
                byte[] oldBytes = dataBuffer.get(key);//设备内的旧数据
                byte[] bytes = entry.getValue();//更新的细节数据
                // Only changed values are stored and sent; a subscribed key goes to the client
                // list and is never forwarded as well.
                if (!Arrays.equals(oldBytes, bytes)) {
                    byte[] intBytes = ByteUtils.intToBytes(key);
                    dataBuffer.put(key, bytes);//更新数据
                    if (appendIfSupported(address, push, intBytes[2], intBytes[3], bytes)) {//生成推送客户端数据
                        pushSize++;
                        continue;
                    }
                    // Unsubscribed changes are forwarded only for types 255 and 3.
                    if ((type == 255 || type == 3) && appendBytes(address, forward, intBytes[2], intBytes[3], bytes))
                        forwardSize++;
                }
            }
            if (push.size() > 0) {
                byte[] addr = ByteUtils.intToBytes(address);
                broadcastToAll(new byte[]{addr[1], addr[2], addr[3]}, push, pushSize);
            }
            if (forward.size() > 0) {
                byte[] addr = ByteUtils.intToBytes(address);
                broadcastForward(new byte[]{addr[1], addr[2], addr[3]}, forward, forwardSize);
            }
        }
        // The buffer is emptied even when the device has no map, so staged values for unknown
        // devices are dropped.
        buffer.clear();
    }

    /**
     * Pending timeouts and delayed database writes are discarded, and handler becomes null, so
     * this must be the last call on the instance.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        subscriptions = null;
    }

    /**
     * Stores the value and, if the key is subscribed, broadcasts it as a single-entry packet;
     * unknown devices and unchanged values are ignored.
     */
    public void setValueAndSend(int field, int cmd, byte[] data) {
        HashMap<Integer, byte[]> buffer = dataByDevice.get(field);
        if (buffer != null && !Arrays.equals(data, buffer.get(cmd))) {
            buffer.put(cmd, data);//默认更新 以便于保存IP下数据
            //生成更新数据包
            List<Byte> byteList = new ArrayList<>();
            appendIfSupported(field, byteList, ByteUtils.intToBytes(cmd)[2], ByteUtils.intToBytes(cmd)[3], buffer.get(cmd));
            if (byteList.size() > 0) {
                byte[] addr = ByteUtils.intToBytes(field);//生成广播地址
                broadcastToAll(new byte[]{addr[1], addr[2], addr[3]}, byteList, (short) 1);
            }
        }
    }

    //字典对照并出栈
    public void removePend(int address) {
        // Keys are collected first and removed afterwards, because removing during the index loop
        // would shift valueAt positions.
        List<Integer> pendings = new ArrayList<>();
        for (int i = 0; i < pendingCommands.size(); i++) {
            FaultRecord record = pendingCommands.valueAt(i);
            int addr = record.getDevice();
            short code = record.getCode();
            if (addr == address) {
                pendings.add(code | address << 8);
            }
        }
        // Records whose device is 19969 are removed as well, whatever address is given, with their
        // key rebuilt as code | 0x4e0100.
        for (int i = 0; i < pendingCommands.size(); i++) {
            FaultRecord record = pendingCommands.valueAt(i);
            int addr = record.getDevice();
            short code = record.getCode();
            if (addr == 19969) {
                pendings.add(code | 0x4e0100);
            }
        }
        for (int tag : pendings) {
            pendingCommands.remove(tag);
        }
    }

    /**
     * Same as setValueAndSend but broadcasts on the given index.
     */
    public void setValueAndSendTo(int field, int cmd, byte[] data, int index) {
        HashMap<Integer, byte[]> buffer = dataByDevice.get(field);
        if (buffer != null && !Arrays.equals(data, buffer.get(cmd))) {
            buffer.put(cmd, data);//默认更新 以便于保存IP下数据
            //生成更新数据包
            List<Byte> byteList = new ArrayList<>();
            appendIfSupported(field, byteList, ByteUtils.intToBytes(cmd)[2], ByteUtils.intToBytes(cmd)[3], buffer.get(cmd));
            if (byteList.size() > 0) {
                byte[] addr = ByteUtils.intToBytes(field);//生成广播地址
                broadcastTo(new byte[]{addr[1], addr[2], addr[3]}, byteList, (short) 1, index);
            }
        }
    }

    //移除序列操作
    public void removePending(short cmd, int seq) {
        // Builds the same code | device << 8 key as addPending, with seq in the device position.
        if (cmd != 0 && pendingCommands != null)
            pendingCommands.remove((seq << 8) | cmd);
    }

    /**
     * Hands the packet to the port as a received packet instead of queuing it for sending.
     */
    public void dispatchToDevice(int address, CanCommand packet) {
        BurnPort port = MainService.getInstance().getBurnPorts().get(address);
        if (port != null) {
            port.onPacketReceived(address, packet);
        }
    }

    public void onRawEvent(int index, byte[] newData) {
    }

    //数据检查对比
    public void checkAndRemove(int from, byte[] bytes, int start, int length, HashMap<Integer, byte[]> buffers, HashMap<Integer, Integer> maps) {
        // The stored value must exist and be exactly length bytes; if any byte differs from
        // bytes[start..start+length), onChanged gets the mapped index and the stored value, and
        // nothing is removed.
        if (maps.get(from) != null) {
            int realIndex = maps.get(from);
            byte[] buff = buffers.get(from);
            if (buff != null) {
                if (buff.length != length) return;
                boolean isRemoved = true;
                for (int i = 0; i < length; i++) {
                    if (buff[i] != bytes[i + start]) {
                        isRemoved = false;
                        break;
                    }
                }
                if (!isRemoved) {//返回不同的数据
                    onChanged(realIndex, buff);
                }
            }
        }
    }

    /**
     * The reply uses fixed packet type 1364 with this service's source address, and it is sent to
     * the client identified by address.
     */
    public void sendResponse(int address, byte[] seq, short cmd, byte[] data) {
        if (MainService.getInstance() == null) return;
        int index = MainService.getInstance().getSourceAddress();
        byte[] packet = encoder.buildPacketWithKey((short) 1364, index, seq, cmd, data);
        MainService.getInstance().sendToClient(address, packet);
    }

    //切换字节序列
    public void swapValue(HashMap<Integer, byte[]> bytes, HashMap<Integer, byte[]> backup, int from, byte[] replacement) {
        // The backup keeps the old array reference, which may be null, before the replacement goes
        // in.
        byte[] old = bytes.get(from);
        backup.put(from, old);
        bytes.put(from, replacement);
    }

    /**
     * Scans for entries whose address equals ip and prefers the one whose key equals index;
     * otherwise it falls back to the last ip match seen, which depends on ConcurrentHashMap
     * iteration order.
     */
    public boolean ackPending(int ip, int index, byte[] bytes) {
        boolean found = true;
        ControlCommand command = null;
        int key = -1;
        for (Map.Entry<Integer, ControlCommand> entry : pendingAcks.entrySet()) {
            if (entry.getValue().getAddress() == ip) {
                key = entry.getKey();

                if (index == key) {
                    command = entry.getValue();
                    break;
                }
            }
        }
        // A fallback entry is used only if some entry matched ip; key stays -1 otherwise, and the
        // method returns false.
        if (command == null && key != -1)//如果数据无效但是IP在表中 返回指令
            command = pendingAcks.get(key);
        if (command != null && key != -1) {
            // Cancels exactly this command's timeout, matched by object identity, before replying
            // so the client gets one answer.
            handler.removeMessages(16776960, command);
            pendingAcks.remove(key);
            if (isAcked(command.getDataIndex())) {//返回应答
                sendResponse(command.getClientId(), command.getSeq(), (short) (command.getCommand() + 1), bytes);
            }
        } else {
            found = false;
        }
        return found;
    }

    //切换字节序列
    public void shiftBytes(HashMap<Integer, byte[]> bytes, HashMap<Integer, byte[]> backup, int from, byte[] src, int start, int length) {
        byte[] old = bytes.get(from);
        // The old value is kept as a copy: the bytes are overwritten in place below.
        backup.put(from, old == null ? null : old.clone());
        byte[] dst = bytes.get(from);
        // A shorter source is right-aligned: for a 4-byte value and length 2 the result is 0, 0,
        // src[start], src[start+1]; otherwise length bytes are copied from the front.
        if (dst != null && length < dst.length) {
            for (int i = 0; i < dst.length - length; i++) {
                dst[i] = (byte) 0;
            }
            System.arraycopy(src, start, dst, dst.length - length, length);
            return;
        }
        if (dst != null) {
            System.arraycopy(src, start, dst, 0, length);
        }
    }

    /**
     * The index compared against pendingAcks keys is lastFlag, as set by setIdentifiers.
     */
    public boolean ackByIndex(int deviceId, byte[] bytes) {
        return ackPending(deviceId, lastFlag, bytes);
    }
}
