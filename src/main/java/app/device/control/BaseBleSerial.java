package app.device.control;

import android.content.Context;

import com.tbb.comliba7.service.MainService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.bms.DeviceConfigHandler;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.power.NamedThreadFactory;
import app.protocol.CanCommand;

/**
 * Base of a BLE slave link to the phone app whose module is driven by the subclass (Esp32BleController).
 * <p>
 * The subclass opens the serial port, runs the module's AT commands and hands over link events and the bytes
 * received in transparent mode. This class runs on them the app protocol of BleSlavePort (key exchange, login,
 * set/control commands, queries, firmware reception, heartbeat) and reports the BLE state. Replies go to
 * cmdQueue1/cmdQueue2 as in BleSlavePort; the subclass's writer drains cmdQueue1 first.
 */
public abstract class BaseBleSerial extends BurnPort {

    private ThreadPoolExecutor workerPool = new ThreadPoolExecutor(1, 4, 2000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(50), new NamedThreadFactory("BleSerial"), new ThreadPoolExecutor.DiscardOldestPolicy());
    private PacketCodec cryptoHelper = PacketCodec.getInstance();
    private byte[] cipherKey = new byte[4];//数据解密密钥
    private boolean loggedIn = false;
    private byte burnScheme = 0x00;//烧录方案
    private ConcurrentLinkedQueue<byte[]> recvQueue = new ConcurrentLinkedQueue<>();//收到的完整帧
    private List<Byte> frameBuffer = new ArrayList<>();//帧数据缓冲
    private int escapeCount = 0;
    private int packageSum = 0;//固件包总数
    private byte[] firmwareMd5 = new byte[32];//固件MD5
    private int curPackageNum = 0;//当前接收到的固件包编号
    private List<Byte> firmwareBytes = new ArrayList<>();//已接收的固件数据
    private int firmwareDeviceId = 0;//固件烧录设备ID
    private int heartTimeoutLimit = 30;//心跳超时次数
    private AtomicInteger heartbeatCounter = new AtomicInteger(0);//心跳计数
    private ScheduledExecutorService heartExecutor = null;//心跳定时任务

    public BaseBleSerial(Context context) {
        super(context);
    }

    /**
     * Sets the module's BLE name; once the module has taken it, answers the set command with
     * DeviceConfigHandler.sendOk(seq, msgId) (register 29, as BleSlavePort.setBleName).
     */
    public abstract void setBleName(String name, int seq, byte[] msgId);

    /**
     * Drops the phone's link; sent when the heartbeat times out.
     */
    public abstract void disconnect();

    /**
     * Clears the pending messages, queues, buffers and the heartbeat task.
     */
    @Override
    public void onConnected() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
        cmdQueue1.clear();
        cmdQueue2.clear();
        recvQueue.clear();
        frameBuffer.clear();
        firmwareBytes.clear();
        heartbeatCounter.set(0);
        forceBurn = false;
    }

    /**
     * The module's name (register 29, 30 bytes).
     */
    public void setBleName(String name) {
        byte[] data = new byte[30];
        int length = name.length() > 30 ? 30 : name.length();
        System.arraycopy(name.getBytes(), 0, data, 0, length);
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(29, data);
        dispatchParams(map);
    }

    /**
     * The module's MAC address as 12 hex digits (register 283).
     */
    public void setMacAddress(String mac) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(283, ByteUtils.hexToBytes(mac));
        dispatchParams(map);
    }

    /**
     * The phone has connected: BLE state 1 and the heartbeat task.
     */
    public void onBleConnected() {
        // 蓝牙连接状态 0=未连接 1=已连接 2=登录成功
        if (MainService.getInstance() != null) {
            MainService.getInstance().setBleState(1);
            HashMap<Integer, byte[]> map = new HashMap<>();
            map.put(275, new byte[]{0x01});
            dispatchParams(map);
        }
        startHeartTask();
    }

    /**
     * The phone has disconnected: logout, BLE state 0, heartbeat stopped.
     */
    public void onBleDisconnected() {
        if (loggedIn) {
            if (MainService.getInstance() != null) {
                MainService.getInstance().setBleState(0);
                HashMap<Integer, byte[]> map = new HashMap<>();
                map.put(275, new byte[]{0x00});
                dispatchParams(map);
            }
            loggedIn = false;
        }
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
    }

    /**
     * Reloads the heartbeat timeout (register 35) and restarts the count.
     */
    public void restartAdvertising() {
        heartbeatCounter.set(0);
        DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (sysParamHandler != null) {
            heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
        }
        LogHelper.info(BaseBleSerial.class, "updateHeartTimeCnt-heartTimeOutCnt:" + heartTimeoutLimit);
    }

    /**
     * Bytes received in transparent mode: frames 0xFE..0xFE are assembled and handed to the worker pool.
     */
    public void onTransparentData(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            byte item = data[i];
            if (item == (byte) -2) {
                if (frameBuffer.size() >= 23) {
                    escapeCount = 0;
                    byte[] headerBytes = unescapeHeader();
                    int frameLen = ByteUtils.bytesToShort(headerBytes);
                    // 帧长度需扣除转义字节数
                    if (frameLen == frameBuffer.size() - 3 - escapeCount) {
                        frameBuffer.add(item);
                        int size = frameBuffer.size();
                        byte[] packet = new byte[size];
                        for (int j = 0; j < size; j++) {
                            packet[j] = frameBuffer.get(j);
                        }
                        recvQueue.add(packet);
                        workerPool.submit(frameTask);
                    }
                }
                frameBuffer.clear();
            }
            frameBuffer.add(item);
        }
    }

    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            byte[] head = recvQueue.poll();
            if (head != null && head[0] == (byte) -2 && head[head.length - 1] == (byte) -2) {
                if (head.length < 24) {
                    return;
                }
                if (PacketUtil.verifyChecksum(head) != 0) {
                    return;
                }
                if (!initialized) return;
                parseFrame(head);
            }
        }
    };

    private void parseFrame(byte[] newData) {
        try {
            byte[] msgId = PacketUtil.getHeaderToken(newData);
            short seq = PacketUtil.getSequence(newData);
            byte[] header = PacketUtil.getHeader(newData);
            // 消息头长度为18时按配置同步时间
            if (header.length == 18) {
                DeviceConfigHandler paramHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                byte[] param = paramHandler.getData(0x00FFFF00, 0x19);
                if (((param[1] >> 1) & 1) == 1) {
                    paramHandler.syncTimeFromPanel(0x00FFFF00, new byte[]{header[12], header[13], header[14], header[15]});
                }
            }
            switch (seq) {
                case (short) 0x0010:
                    sendKeyChallenge(seq, msgId);
                    break;
                case (short) 0x0030:
                    heartbeatCounter.set(0);
                    if (!loggedIn) {
                        queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_6));
                        return;
                    }
                    try {
                        byte[] srcData = decode(newData);
                        if (MainService.getInstance() != null) {
                            int subCmdId = ByteUtils.bytesToInt(new byte[]{0x00, srcData[1], srcData[2], srcData[3]});
                            offerData(MainService.getInstance().handleServerCommand(seq, subCmdId, srcData, 1, msgId));
                        }
                    } catch (Exception ex) {
                        LogHelper.error(BaseBleSerial.class, "ParseNormalCmd-0030:" + ex.getMessage());
                        queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT));
                    }
                    break;
                case (short) 0x0040:
                    heartbeatCounter.set(0);
                    handleControlCmd(seq, newData, msgId);
                    break;
                case (short) 0x0070:
                case (short) 0x0072:
                    heartbeatCounter.set(0);
                    if (!loggedIn) {
                        queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29));
                        return;
                    }
                    byte[] body = cryptoHelper.extractBody(cryptoHelper.unescapeRange(newData, 1, newData.length - 1));
                    if (seq == (short) 0x0070) {
                        handleFirmwareStartOrEnd(body, msgId);
                    } else {
                        handleFirmwareData(body, msgId);
                    }
                    break;
                case (short) 0x00B0:
                    heartbeatCounter.set(0);
                    offerReply(msgId, (short) 0x00B1, new byte[]{0x00, 0x00});
                    return;
                case (short) 0x00D8:
                    heartbeatCounter.set(0);
                    if (!loggedIn) {
                        queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29));
                        return;
                    }
                    if (MainService.getInstance() != null) {
                        MainService.getInstance().handleQueryFrame(newData, 1);
                    }
                    return;
                case (short) 0x0050:
                case (short) 0x00DA:
                case (short) 0x00DC:
                case (short) 0x00DE:
                case (short) 0x00E0:
                case (short) 0x00E2:
                    heartbeatCounter.set(0);
                    // 已登录才转发
                    if (loggedIn && MainService.getInstance() != null) {
                        byte[] packet = MainService.getInstance().handleQueryFrame(newData, 1);
                        if (packet != null) {
                            queueReply(packet);
                        }
                    }
                    break;
                default:
                    queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_30));
                    break;
            }
        } catch (Exception e) {
            LogHelper.error(BaseBleSerial.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Unescapes the frame, takes its body and restores the plain text with the negotiated key.
     */
    private byte[] decode(byte[] newData) {
        byte[] srcData = cryptoHelper.extractBody(cryptoHelper.unescapeRange(newData, 1, newData.length - 1));
        for (int i = 0; i < srcData.length; i++) {
            srcData[i] = (byte) (~(srcData[i] ^ cipherKey[3]) + cipherKey[2] - cipherKey[1] ^ cipherKey[0]);
        }
        return srcData;
    }

    /**
     * The two length bytes after the frame start, with 0xFD 0x01 / 0xFD 0x00 undone.
     */
    private byte[] unescapeHeader() {
        List<Byte> piece = new ArrayList<>();
        for (int i = 1; i < frameBuffer.size(); i++) {
            byte item = frameBuffer.get(i);
            if (item == (byte) -3) {
                if (frameBuffer.get(i + 1) == 0x01) {
                    item = (byte) -2;
                    i++;
                    escapeCount++;
                } else if (frameBuffer.get(i + 1) == 0x00) {
                    item = (byte) -3;
                    i++;
                    escapeCount++;
                }
            }
            piece.add(item);
            if (piece.size() >= 2) {
                break;
            }
        }
        return new byte[]{piece.get(0), piece.get(1)};
    }

    /**
     * Control command 0x40: login (data[6]==0x29, data[27]==0x26) or, once logged in, a command for MainService.
     */
    private void handleControlCmd(short seq, byte[] newData, byte[] msgId) {
        try {
            byte[] srcData = decode(newData);
            if (srcData[6] == 0x29) {
                DeviceConfigHandler slaveStateChange = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                if (srcData[27] == 0x26) {
                    StringBuilder username = new StringBuilder();
                    for (int i = 7; i < 7 + 20; ++i) {
                        username.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    StringBuilder password = new StringBuilder();
                    for (int i = 28; i < 28 + 20; ++i) {
                        password.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    boolean ok = username.toString().trim().equals("admin") && password.toString().trim().equals("123456");
                    if (!ok && MainService.getInstance() != null && slaveStateChange != null) {
                        byte[] params = slaveStateChange.getData(0x00FFFF00, 0x1E);
                        StringBuilder usernameTemp = new StringBuilder();
                        StringBuilder passwordTemp = new StringBuilder();
                        for (int i = 0; i < 20; i++) {
                            usernameTemp.append(params[i] == 0 ? "" : (char) params[i]);
                            passwordTemp.append(params[21 + i] == 0 ? "" : (char) params[21 + i]);
                        }
                        ok = username.toString().trim().equals(usernameTemp.toString()) && password.toString().trim().equals(passwordTemp.toString());
                    }
                    if (ok) {
                        offerReply(msgId, (short) 0x0041, new byte[]{0x00, 0x00});
                        if (MainService.getInstance() != null) {
                            MainService.getInstance().setBleState(2);
                            HashMap<Integer, byte[]> map = new HashMap<>();
                            map.put(275, new byte[]{0x02});
                            dispatchParams(map);
                        }
                        loggedIn = true;
                        return;
                    }
                }
                // 登录失败
                offerReply(msgId, (short) 0x0041, new byte[]{0x00, 0x01});
            } else if (loggedIn && MainService.getInstance() != null) {
                int subCmdId = ByteUtils.bytesToInt(new byte[]{0x00, srcData[1], srcData[2], srcData[3]});
                offerData(MainService.getInstance().handleServerCommand(seq, subCmdId, srcData, 1, msgId));
            } else {
                // 未校验通过的数据指令
                queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT));
            }
        } catch (Exception e) {
            LogHelper.error(BaseBleSerial.class, "parseControl-Exception:" + e.getMessage());
            queueReply(MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT));
        }
    }

    /**
     * Key exchange 0x10: a new 4-byte key, answered with 0x11 {0, 0, key}.
     */
    private void sendKeyChallenge(short seq, byte[] msgId) {
        int rand = (int) ((1 + new SecureRandom().nextDouble() * (9 - 1 + 1)) * 4);
        byte[] data = new byte[]{0x00, 0x00, (byte) rand, (byte) (rand >> 8), (byte) (rand >> 16), (byte) (rand >> 24)};
        System.arraycopy(data, 2, cipherKey, 0, cipherKey.length);
        offerReply(msgId, (short) (seq + 1), data);
    }

    /**
     * 0x70: data[0]==2 starts a firmware transfer ([1]==3 force, [2..5] package count, [6..37] MD5, [38..40] device id,
     * [41] burn scheme); data[0]==1 ends it and, when complete and the MD5 matches, starts the burn.
     */
    private void handleFirmwareStartOrEnd(byte[] data, byte[] msgId) {
        try {
            if (data[0] == 0x02) {
                int crcDeviceId = ByteUtils.bytesToInt(new byte[]{0x00, data[6 + firmwareMd5.length], data[6 + firmwareMd5.length + 1], data[6 + firmwareMd5.length + 2]});
                if (data.length > 6 + firmwareMd5.length + 3) {
                    burnScheme = data[6 + firmwareMd5.length + 3];
                }
                if (MainService.getInstance() != null) {
                    // 设备ID不存在则拒绝升级
                    if (MainService.getInstance().getDevices().get(crcDeviceId) == null) {
                        offerReply(msgId, (short) 0x0071, new byte[]{0x00, 0x0F, 0x00, 0x00, 0x00, 0x00});
                        return;
                    }
                    reportProgress((byte) 0, (short) 3, (byte) 0, 0);
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    map.put(258, new byte[]{0x00, data[6 + firmwareMd5.length], data[6 + firmwareMd5.length + 1], data[6 + firmwareMd5.length + 2]});
                    dispatchParams(map);
                    packageSum = ByteUtils.bytesToInt(new byte[]{data[2], data[3], data[4], data[5]});
                    firmwareDeviceId = crcDeviceId;
                    forceBurn = (data[1] == 0x03);
                    byte[] temp = Arrays.copyOfRange(data, 6, 6 + 32);
                    // MD5变化时重新开始接收
                    if (!Arrays.equals(firmwareMd5, temp)) {
                        System.arraycopy(temp, 0, firmwareMd5, 0, firmwareMd5.length);
                        firmwareBytes.clear();
                        curPackageNum = 0;
                    }
                }
            } else if (data[0] == 0x01) {
                if (packageSum > 0 && curPackageNum == packageSum) {
                    reportProgress((byte) 0, (short) 3, (byte) 0, 100);
                    boolean isMd5Same = true;
                    for (int i = 0; i < 32; i++) {
                        if (firmwareMd5[i] != data[6 + i]) {
                            isMd5Same = false;
                            break;
                        }
                    }
                    if (!isMd5Same) {
                        firmwareBytes.clear();
                        curPackageNum = 0;
                        LogHelper.info(BaseBleSerial.class, "firmWareStartOrEnd-md5不一致-终止传输");
                    }
                    if (firmwareBytes.size() > 0) {
                        byte[] fwData = new byte[firmwareBytes.size()];
                        for (int i = 0; i < firmwareBytes.size(); i++) {
                            fwData[i] = firmwareBytes.get(i);
                        }
                        if (MainService.getInstance() != null) {
                            MainService.getInstance().startFirmwareUpdate(burnScheme, firmwareDeviceId, forceBurn, fwData, firmwareMd5, packageSum);
                        }
                    }
                } else {
                    firmwareBytes.clear();
                    curPackageNum = 0;
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    map.put(257, new byte[]{0x00, 0x00});
                    map.put(259, new byte[]{0x00, 0x00});
                    dispatchParams(map);
                }
            }
            byte[] num = ByteUtils.intToBytes(curPackageNum);
            offerReply(msgId, (short) 0x0071, new byte[]{0x00, 0x00, num[0], num[1], num[2], num[3]});
        } catch (Exception ex) {
            LogHelper.error(BaseBleSerial.class, "firmWareStartOrEnd-Exception:" + ex.getMessage());
            queueReply(MainService.getInstance().buildErrorReply(msgId, (short) 0x0071, CommandCodes.SEQ_29_ALT));
        }
    }

    /**
     * 0x72: package number (4) + data; a repeated package number is dropped.
     */
    private void handleFirmwareData(byte[] data, byte[] msgId) {
        try {
            int packageNum = ByteUtils.bytesToInt(new byte[]{data[0], data[1], data[2], data[3]});
            if (curPackageNum != packageNum) {
                curPackageNum = packageNum;
                for (int i = 0; i < data.length - 4; i++) {
                    firmwareBytes.add(data[i + 4]);
                }
                reportProgress((byte) 0, (short) 3, (byte) 0, (int) (((float) curPackageNum / packageSum) * 100));
            }
            offerReply(msgId, (short) 0x0073, new byte[]{0x00, 0x00});
        } catch (Exception ex) {
            LogHelper.error(BaseBleSerial.class, "firmWareReceive-Exception:" + ex.getMessage());
            queueReply(MainService.getInstance().buildErrorReply(msgId, (short) 0x0073, CommandCodes.SEQ_29_ALT));
        }
    }

    /**
     * A reply (cmd, data) to the message msgId, into cmdQueue2.
     */
    private void offerReply(byte[] msgId, short cmd, byte[] data) {
        int deviceId = MainService.getInstance() != null ? MainService.getInstance().getSourceAddress() : 0;
        offerData(cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, cmd, data));
    }

    private void offerData(byte[] packet) {
        if (packet != null) {
            CanCommand cmd = new CanCommand();
            cmd.setData(packet);
            cmdQueue2.offer(cmd);
        }
    }

    /**
     * An error or query reply, into cmdQueue1.
     */
    private void queueReply(byte[] data) {
        if (data != null) {
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmdQueue1.offer(cmd);
        }
    }

    /**
     * Every second while connected; when heartTimeoutLimit seconds pass without a frame, the link is dropped.
     */
    private void startHeartTask() {
        if (heartExecutor == null) {
            DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (sysParamHandler != null) {
                heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
            }
            heartExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BleSerialHeart"));
            heartExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (heartbeatCounter.get() < heartTimeoutLimit) {
                        if (heartbeatCounter.incrementAndGet() == heartTimeoutLimit) {
                            disconnect();
                        }
                    }
                }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        }
    }
}
