package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import app.bms.DeviceConfigHandler;
import app.protocol.CanCommand;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.power.NamedThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 从机蓝牙串口
 * <p>
 * 处理从机返回的数据包，并将数据递交给主服务处理
 */
public class BleSlavePort extends BurnPort {

    private static BleSlavePort instance;
    private ReadThread readThread;//串口数据读取线程
    private WriteThread writeThread;//串口指令写入线程
    private InputStream inputStream;//串口数据输入流
    private OutputStream outputStream;//串口数据输出流
    private final String nameCmd = "AT+NAME=?\r\n";//查询蓝牙名称指令
    private final String devIdCmd = "AT+DEVID=?\r\n";//查询蓝牙MAC地址指令
    public int nameRetryCount = 0;
    public int macRetryCount = 0;
    public boolean macPending = false;
    private boolean nameChanging = false;//正在设置蓝牙名称
    private int pendingCmdId;//等待设置蓝牙名称的消息ID
    private byte[] pendingData;//等待设置蓝牙名称的消息内容
    private ThreadPoolExecutor workerPool = new ThreadPoolExecutor(1, 4, 2000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(50), new NamedThreadFactory("BleSlave"), new ThreadPoolExecutor.DiscardOldestPolicy());
    private byte[] cipherKey = new byte[4];//数据解密密钥
    private boolean forceBurn;//是否强制烧写
    private byte burnScheme = 0x00;//烧录方案
    private boolean loggedIn = false;
    private int deviceId = 0;//设备ID
    private int chunkSize = 500;//单次发送的最大字节长度
    private ConcurrentLinkedQueue<byte[]> recvQueue = new ConcurrentLinkedQueue<>();//串口收到的从机数据
    private ConcurrentLinkedQueue<ByteBuffer> rawBufferQueue = new ConcurrentLinkedQueue<>();
    private List<Byte> frameBuffer = new ArrayList<>();//帧数据缓冲
    private int packageSum = 0;//固件包总数
    private byte[] firmwareMd5 = new byte[32];//固件MD5
    private int curPackageNum = 0;//当前接收到的固件包编号
    private List<Byte> firmwareBytes = new ArrayList<>();//已接收的固件数据
    private int firmwareDeviceId = 0;//固件烧录设备ID
    private int connHandle = 0;// 蓝牙从机连接句柄
    private PacketCodec cryptoHelper = PacketCodec.getInstance();
    //记录去转义符的次数，默认是未转义
    private int escapeCount = 0;
    private int heartTimeoutLimit = 30;//心跳超时次数
    private AtomicInteger heartbeatCounter = new AtomicInteger(0);//心跳计数
    private ScheduledExecutorService heartExecutor = null;//心跳定时任务

    public BleSlavePort(Context context) {
        super(context);
        LogHelper.info(this.getClass(), "BleSlavePort-构造函数");
    }

    public static BleSlavePort getInstance(Context context) {
        if (instance == null) {
            synchronized (BleSlavePort.class) {
                if (instance == null) {
                    instance = new BleSlavePort(context);
                }
            }
        }
        return instance;
    }

    /**
     * 清除缓存数据和状态
     */
    @Override
    public void onConnected() {
        // 清除所有未完成的消息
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
        rawBufferQueue.clear();
        frameBuffer.clear();
        firmwareBytes.clear();
        heartbeatCounter.set(0);
        forceBurn = false;
        nameChanging = false;
        nameRetryCount = 0;
        macRetryCount = 0;
    }

    @Override
    public void onInit() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0x00FFFF00://从机串口上电初始化
                            // 串口尚未打开
                            if (!initialized) {
                                // 循环计数
                                lastPos++;
                                if (lastPos <= 3) {
                                    // 开启串口
                                    openSerialPort();
                                    // 1秒后如果没有成功，再发送
                                    handler.sendEmptyMessageDelayed(0x00FFFF00, 1000);
                                }
                            }
                            break;
                        case 14:
                            nameRetryCount++;
                            if (nameRetryCount < 6) {
                                requestBleName();
                            } else {
                                LogHelper.info(getClass(), "获取从机MAC名称失败");
                            }
                            break;
                        case 15:
                            nameChanging = false;
                            break;
                        case 16:
                            macRetryCount++;
                            if (macRetryCount < 6) {
                                requestBleMac();
                            } else {
                                macPending = false;
                                LogHelper.info(getClass(), "获取从机MAC地址失败");
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.error(BleSlavePort.class, "mHandler-handleMessage:" + ex.getMessage());
                }
                return false;
            }
        });
    }

    /**
     * 蓝牙串口数据接收线程<br>
     * AT指令回复立即解析，其余数据交给帧解析
     */
    private class ReadThread extends Thread {

        private byte[] buffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    if (inputStream == null) return;
                    // 读取从机数据到缓冲区
                    int size = inputStream.read(buffer);
                    if (inputStream == null) return;
                    if (size > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < size; i++) {
                            sb.append((char) buffer[i]);
                        }
                        if (!sb.toString().contains("AT+OK") && !sb.toString().contains("AT+CON=SUCCESS") && !sb.toString().contains("AT+CON=STOP")) {
                            parseRawBytes(buffer, size);
                        } else {
                            analyseAtReply(sb.toString());
                        }
                    }
                    // 休眠让出CPU并等待下一次数据
                    Thread.sleep(10);
                } catch (Exception ex) {
                    LogHelper.error(BleSlavePort.class, "ReadThread-Exception:" + ex.getMessage());
                }
            }
        }
    }

    /**
     * 带缓冲池的异步指令下发线程<br>
     * 读取缓冲池中的数据并发送到从机，不做协议解析<br>
     * 超过单次发送长度上限的数据分包发送
     */
    private class WriteThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (outputStream != null) {
                try {
                    // 串口已打开
                    if (initialized) {
                        // 先检查队列1的消息
                        CanCommand curCmd = cmdQueue1.poll();
                        if (curCmd == null) {
                            // 队列1没有消息则检查队列2
                            curCmd = cmdQueue2.poll();
                        }
                        // 从机队列1和队列2存在指令
                        if (curCmd != null) {
                            byte[] buffer = curCmd.getData();
                            // 如果发送的字节流长度超过最大发送长度，则需要分包发送
                            if (buffer.length > chunkSize) {
                                int count = buffer.length / chunkSize;
                                int remain = buffer.length % chunkSize;
                                for (int i = 0; i < count; i++) {
                                    byte[] temp = new byte[chunkSize];
                                    System.arraycopy(buffer, i * chunkSize, temp, 0, chunkSize);
                                    outputStream.write(temp);
                                    // 分包之间等待一段时间
                                    Thread.sleep(50);
                                }
                                if (remain > 0) {
                                    byte[] temp = new byte[remain];
                                    System.arraycopy(buffer, count * chunkSize, temp, 0, remain);
                                    outputStream.write(temp);
                                }
                                DeviceStateBase owner = curCmd.getOwner();
                                if (owner != null) {
                                    owner.setIdentifiers(curCmd.getAddress(), curCmd.getKey());
                                }
                            } else {
                                outputStream.write(buffer);
                                DeviceStateBase owner = curCmd.getOwner();
                                if (owner != null) {
                                    owner.setIdentifiers(curCmd.getAddress(), curCmd.getKey());
                                }
                            }
                        }
                    }
                    // 休眠让出CPU
                    Thread.sleep(10);
                } catch (IOException ex) {
                    LogHelper.error(BleSlavePort.class, "CmdPoolWriteThread-IOException:" + ex.getMessage());
                } catch (NullPointerException ex) {
                    LogHelper.error(BleSlavePort.class, "CmdPoolWriteThread-NullPointerException:" + ex.getMessage());
                } catch (InterruptedException ex) {
                    LogHelper.error(BleSlavePort.class, "CmdPoolWriteThread-InterruptedException:" + ex.getMessage());
                } catch (Exception ex) {
                    LogHelper.error(BleSlavePort.class, "CmdPoolWriteThread-Exception:" + ex.getMessage());
                }
            }
        }
    }

    public void startSession(int[] chl) {
        if (MainService.getInstance() != null) {
            deviceId = MainService.getInstance().getSourceAddress();
        }
        initialized = false;
        lastPos = 0;
        handler.sendEmptyMessage(0x00FFFF00);
    }

    /**
     * 打开蓝牙串口和蓝牙接收线程
     */
    private void openSerialPort() {
        try {
            if (serialPort == null) {
                // 检查设备文件是否存在
                File device = new File("/dev/ttyS2");
                if (!device.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(device, 115200, 0, 1);
                // 获取输入流
                File inFile = new File("/dev/stble1");
                inputStream = new FileInputStream(inFile);
                // 获取输出流 发送数据指令
                outputStream = new FileOutputStream(inFile);
            }
            initialized = true;
            // 启动串口监听线程
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.setName("BleSlaveRead");
                readThread.start();
            } else if (readThread.getState() == Thread.State.TERMINATED) {
                LogHelper.info(this.getClass(), "OpenSerial-TERMINATED");
                readThread.start();
            }
            if (writeThread == null) {
                writeThread = new WriteThread();
                writeThread.setName("BleSlavePoolWrite");
                writeThread.start();
            } else if (writeThread.getState() == Thread.State.TERMINATED) {
                writeThread.start();
            }
            LogHelper.info(this.getClass(), "OpenSerial-Open Success");
            macPending = true;
            macRetryCount = 0;
            handler.sendEmptyMessageDelayed(16, 100);
        } catch (SecurityException ex) {
            LogHelper.error(this.getClass(), "OpenSerial-SecurityException:" + ex.getMessage());
            initialized = false;
            serialPort = null;
        } catch (IOException ex) {
            LogHelper.error(this.getClass(), "OpenSerial-IOException:" + ex.getMessage());
            initialized = false;
            serialPort = null;
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "OpenSerial-Exception:" + e.getMessage());
            initialized = false;
            serialPort = null;
        }
    }

    public boolean sendRaw(byte[] data) {
        if (data == null) return false;
        boolean result = false;
        if (loggedIn) {
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmdQueue2.offer(cmd);
            result = true;
        }
        return result;
    }

    /**
     * 处理串口返回的原始字节串<br>
     * 解析帧数据，将数据包组装成完整的帧再传递给异步线程池处理
     */
    private void parseRawBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            byte item = data[i];
            if (item == (byte) -2) {
                if (frameBuffer.size() >= 23) {
                    escapeCount = 0;
                    byte[] headerBytes = unescapeHeader();
                    int frameLen = ByteUtils.bytesToShort(headerBytes);
                    // 帧长度需扣除转义字节数
                    if (frameLen == frameBuffer.size() - 3 - escapeCount) {
                        // 数据包结尾
                        frameBuffer.add(item);
                        // 放到队列中
                        int size = frameBuffer.size();
                        byte[] packet = new byte[size];
                        for (int j = 0; j < size; j++) {
                            packet[j] = frameBuffer.get(j);
                        }
                        recvQueue.add(packet);
                        // 启动线程池处理
                        workerPool.submit(frameTask);
                    }
                }
                frameBuffer.clear();
            }
            frameBuffer.add(item);
        }
    }

    /**
     * AT指令集字符串数据解析<br>
     * 不存入 recvQueue 缓冲池，需要立即解析的字符串数据块
     */
    private void analyseAtReply(String cmd) {
        if (cmd.contains("AT+OK")) {
            LogHelper.debug(this.getClass(), "analyseATCmd:" + cmd);
            String[] bleNameList = cmd.split("\r\n");
            if (bleNameList.length >= 2) {
                if (macPending && isMacAddress(bleNameList[1])) {
                    if (handler.hasMessages(16)) {
                        macRetryCount = 6;
                        handler.removeMessages(16);
                    }
                    macPending = false;
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    map.put(283, ByteUtils.hexToBytes(bleNameList[1]));
                    dispatchParams(map);
                    nameRetryCount = 0;
                    handler.sendEmptyMessageDelayed(14, 100);
                } else {
                    if (!nameChanging) {
                        LogHelper.info(this.getClass(), "analyseATCmd-bleNameList[1]:" + bleNameList[1]);
                        byte[] data = new byte[30];
                        int length = bleNameList[1].length() > 30 ? 30 : bleNameList[1].length();
                        System.arraycopy(bleNameList[1].getBytes(), 0, data, 0, length);
                        HashMap<Integer, byte[]> map = new HashMap<>();
                        map.put(29, data);
                        dispatchParams(map);
                        if (handler.hasMessages(14)) {
                            nameRetryCount = 6;
                            handler.removeMessages(14);
                        }
                    }
                }
            }
            if (nameChanging) {
                DeviceConfigHandler slaveStateChange = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                if (slaveStateChange != null) {
                    slaveStateChange.sendOk(pendingCmdId, pendingData);
                }
                nameChanging = false;
                nameRetryCount = 0;
                requestBleName();
            }
        } else if (cmd.contains("AT+CON=SUCCESS")) {
            // 蓝牙连接状态 0=未连接 1=已连接 2=登录成功
            if (MainService.getInstance() != null) {
                MainService.getInstance().setBleState(1);
                HashMap<Integer, byte[]> map = new HashMap<>();
                map.put(275, new byte[]{0x01});
                dispatchParams(map);
            }
            // 蓝牙主机连接成功的时候开启心跳任务
            startHeartTask();
        } else if (cmd.contains("AT+CON=STOP")) {
            if (loggedIn) {
                // 已登录时将连接状态置为未连接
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
        } else if (cmd.contains("AT+DCH")) {
            String[] handle = cmd.split("=");
            if (handle.length >= 2) {
                String[] res = handle[1].split("\\r\\n");
                if (res.length >= 2) {
                    String connH = res[0].trim();
                    // 获取当前连接句柄
                    connHandle = Integer.parseInt(connH);
                }
            }
        }
    }

    /**
     * 完整数据帧的异步处理任务
     */
    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            byte[] head = recvQueue.poll();
            if (head != null && head[0] == (byte) -2 && head[head.length - 1] == (byte) -2) {
                // 此处开始校验数据合法性
                // 帧头不足则直接返回
                if (head.length < 24) {
                    return;
                }
                if (PacketUtil.verifyChecksum(head) != 0) {
                    return;
                }
                // 串口未打开时不处理
                if (!initialized) return;
                parseFrame(head);
            }
        }
    };

    /**
     * 解析蓝牙从机串口消息<br>
     * 通过MainService处理和转发
     */
    private void parseFrame(byte[] newData) {
        try {
            // 获取消息标识
            byte[] msgId = PacketUtil.getHeaderToken(newData);
            // 获取指令码
            short seq = PacketUtil.getSequence(newData);
            // 获取消息头
            byte[] header = PacketUtil.getHeader(newData);
            // 消息头长度为18时按配置同步时间
            if (header.length == 18) {
                DeviceConfigHandler paramHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                byte[] param = paramHandler.getData(0x00FFFF00, 0x19);
                int sysRankInt = (param[1] >> 1) & 1;
                if (sysRankInt == 1) {
                    paramHandler.syncTimeFromPanel(0x00FFFF00, new byte[]{header[12], header[13], header[14], header[15]});
                }
            }
            switch (seq) {
                case (short) 0x0010:
                    // 蓝牙串口通信密钥协商
                    sendKeyChallenge(seq, msgId);
                    break;
                case (short) 0x0030:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    // 验签已登录才能处理
                    if (!loggedIn) {
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_6);
                        queueReply(reply);
                        return;
                    }
                    try {
                        // 去除首字节
                        byte[] appData = cryptoHelper.unescapeRange(newData, 1, newData.length - 1);
                        byte[] srcData = cryptoHelper.extractBody(appData);
                        //解码 将数据还原成明文
                        for (int i = 0; i < srcData.length; i++) {
                            srcData[i] = (byte) (~(srcData[i] ^ cipherKey[3]) + cipherKey[2] - cipherKey[1] ^ cipherKey[0]);
                            ByteUtils.byteToHex(srcData[i]);
                        }
                        if (MainService.getInstance() != null) {
                            int subCmdId = ByteUtils.bytesToInt(new byte[]{0x00, srcData[1], srcData[2], srcData[3]});
                            // 交给主服务处理，结果放入发送队列
                            byte[] packet = MainService.getInstance().handleServerCommand(seq, subCmdId, srcData, 1, msgId);
                            if (packet != null) {
                                CanCommand cmd = new CanCommand();
                                cmd.setData(packet);
                                cmdQueue2.offer(cmd);
                            }
                        }
                    } catch (Exception ex) {
                        LogHelper.error(BleSlavePort.class, "ParseNormalCmd-0030:" + ex.getMessage());
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT);
                        queueReply(reply);
                    }
                    break;
                case (short) 0x0040:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    handleControlCmd(seq, newData, msgId);
                    break;
                case (short) 0x0050:
                    heartbeatCounter.set(0);
                    forwardReply(newData, msgId, (short) (seq + 1));
                    break;
                case (short) 0x0070:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    // 验签已登录才能处理
                    if (!loggedIn) {
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29);
                        queueReply(reply);
                        return;
                    }
                    // 去除首字节
                    byte[] appData = cryptoHelper.unescapeRange(newData, 1, newData.length - 1);
                    handleFirmwareStartOrEnd(cryptoHelper.extractBody(appData), msgId);
                    break;
                case (short) 0x0072:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    // 验签已登录才能处理
                    if (!loggedIn) {
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29);
                        queueReply(reply);
                        return;
                    }
                    appData = cryptoHelper.unescapeRange(newData, 1, newData.length - 1);
                    handleFirmwareData(cryptoHelper.extractBody(appData), msgId);
                    break;
                case (short) 0x00B0:
                    heartbeatCounter.set(0);
                    sendVersionReply(msgId);
                    return;
                case (short) 0x00D8:
                    // 验签已登录才能处理
                    heartbeatCounter.set(0);
                    if (!loggedIn) {
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29);
                        queueReply(reply);
                        return;
                    }
                    if (MainService.getInstance() != null) {
                        // 转发处理
                        MainService.getInstance().handleQueryFrame(newData, 1);
                    }
                    return;
                case (short) 0x00DA:
                case (short) 0x00DC:
                case (short) 0x00DE:
                case (short) 0x00E0:
                case (short) 0x00E2:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    forwardReply(newData, msgId, (short) (seq + 1));
                    break;
                default:
                    byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_30);
                    queueReply(reply);
                    break;
            }
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "Exception:" + e.getMessage());
        }
    }

    /**
     * 去除转义字符<br>
     * 用于获取完整蓝牙数据包的数据体长度，需要参与具体字节循环
     *
     * @return 去转义后的两个长度字节
     */
    private byte[] unescapeHeader() {
        List<Byte> piece = new ArrayList<>();
        // 跳过帧头，取前两个长度字节
        for (int i = 1; i < frameBuffer.size(); i++) {
            byte item = frameBuffer.get(i);
            // 发现转义符
            if (item == (byte) -3) {
                if (frameBuffer.get(i + 1) == 0x01) {
                    item = (byte) -2;
                    i++;
                    // 计算转义符个数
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
     * 更新蓝牙心跳重新赋值
     */
    public void resetHeartbeat() {
        heartbeatCounter.set(0);
        DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (sysParamHandler != null) {
            heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
        }
        LogHelper.info(BleSlavePort.class, "updateHeartTimeCnt-heartTimeOutCnt:" + heartTimeoutLimit);
    }

    /**
     * 处理从机的控制指令（含登录请求）
     */
    private void handleControlCmd(short seq, byte[] newData, byte[] msgId) {
        try {
            // 去除首字节
            byte[] appData = cryptoHelper.unescapeRange(newData, 1, newData.length - 1);
            byte[] srcData = cryptoHelper.extractBody(appData);
            //解码 将数据还原成明文
            for (int i = 0; i < srcData.length; i++) {
                srcData[i] = (byte) (~(srcData[i] ^ cipherKey[3]) + cipherKey[2] - cipherKey[1] ^ cipherKey[0]);
                ByteUtils.byteToHex(srcData[i]);
            }
            if (srcData[6] == 0x29) {//控制信息
                DeviceConfigHandler slaveStateChange = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                // 登录请求指令
                if (srcData[27] == 0x26) {
                    StringBuilder username = new StringBuilder();
                    for (int i = 7; i < 7 + 20; ++i) {
                        username.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    StringBuilder password = new StringBuilder();
                    for (int i = 28; i < 28 + 20; ++i) {
                        password.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    if (username.toString().trim().equals("admin") && password.toString().trim().equals("123456")) {
                        sendLoginResult(true, msgId);
                        if (MainService.getInstance() != null) {
                            MainService.getInstance().setBleState(2);
                            HashMap<Integer, byte[]> map = new HashMap<>();
                            map.put(275, new byte[]{0x02});
                            dispatchParams(map);
                        }
                        loggedIn = true;
                        return;
                    } else {
                        if (MainService.getInstance() != null && slaveStateChange != null) {
                            byte[] params = slaveStateChange.getData(0x00FFFF00, 0x1E);
                            StringBuilder usernameTemp = new StringBuilder();
                            StringBuilder passwordTemp = new StringBuilder();
                            for (int i = 0; i < 20; i++) {
                                usernameTemp.append(params[i] == 0 ? "" : (char) params[i]);
                            }
                            for (int i = 0; i < 20; i++) {
                                passwordTemp.append(params[21 + i] == 0 ? "" : (char) params[21 + i]);
                            }
                            if (username.toString().trim().equals(usernameTemp.toString()) && password.toString().trim().equals(passwordTemp.toString())) {
                                sendLoginResult(true, msgId);
                                MainService.getInstance().setBleState(2);
                                HashMap<Integer, byte[]> map = new HashMap<>();
                                map.put(275, new byte[]{0x02});
                                dispatchParams(map);
                                loggedIn = true;
                                return;
                            }
                        }
                    }
                }
                // 登录失败
                sendLoginResult(false, msgId);
            } else if (loggedIn && MainService.getInstance() != null) {
                int subCmdId = ByteUtils.bytesToInt(new byte[]{0x00, srcData[1], srcData[2], srcData[3]});
                byte[] packet = MainService.getInstance().handleServerCommand(seq, subCmdId, srcData, 1, msgId);
                if (packet != null) {
                    CanCommand cmd = new CanCommand();
                    cmd.setData(packet);
                    cmdQueue2.offer(cmd);
                }
            } else {
                // 未校验通过的数据指令
                byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT);
                queueReply(reply);
            }
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "parseControl-Exception:" + e.getMessage());
            byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT);
            queueReply(reply);
        }
    }

    /**
     * 回复0x00B0指令
     */
    private void sendVersionReply(byte[] msgId) {
        byte[] verM = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x00B1, new byte[]{0x00, 0x00});
        CanCommand cmd = new CanCommand();
        cmd.setData(verM);
        cmdQueue2.offer(cmd);
    }

    /**
     * 返回登录结果
     */
    private void sendLoginResult(boolean res, byte[] msgId) {
        byte resData = res ? (byte) 0x00 : (byte) 0x01;
        byte[] loginResult = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x0041, new byte[]{0x00, resData});
        CanCommand cmd = new CanCommand();
        cmd.setData(loginResult);
        cmdQueue2.offer(cmd);
    }

    /**
     * 将回复消息放入发送队列1
     *
     * @param data 待发送至从机的数据帧
     */
    private void queueReply(byte[] data) {
        if (data != null) {
            CanCommand cmd = new CanCommand();
            cmd.setData(data);
            cmdQueue1.offer(cmd);
        }
    }

    /**
     * 向CAN端转发消息数据
     *
     * @param msgId 消息标识
     */
    private void forwardReply(byte[] data, byte[] msgId, short seq) {
        // 验签已登录才能处理
        if (!loggedIn) {
            return;
        }
        if (MainService.getInstance() != null) {
            byte[] packet = MainService.getInstance().handleQueryFrame(data, 1);
            if (packet != null) {
                CanCommand cmd = new CanCommand();
                cmd.setData(packet);
                cmdQueue1.offer(cmd);
            }
        }
    }

    /**
     * 密钥协商<br>
     * 蓝牙串口通信数据加密
     */
    private void sendKeyChallenge(short seq, byte[] msgId) {
        int rand = (int) ((1 + new SecureRandom().nextDouble() * (9 - 1 + 1)) * 4);
        byte[] data = new byte[6];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = (byte) (rand);
        data[3] = (byte) (rand >> 8);
        data[4] = (byte) (rand >> 16);
        data[5] = (byte) (rand >> 24);
        System.arraycopy(data, 2, cipherKey, 0, cipherKey.length);
        byte[] keyAck = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) (seq + 1), data);
        CanCommand cmd = new CanCommand();
        cmd.setData(keyAck);
        cmdQueue2.offer(cmd);
    }

    /**
     * 处理固件传输的开始和结束指令<br>
     * 状态码意义：<br>
     * 2：开始传输<br>
     * 1：传输结束<br>
     *
     * @param data  解密后的数据体
     * @param msgId 蓝牙指令标识ID
     */
    private void handleFirmwareStartOrEnd(byte[] data, byte[] msgId) {
        try {
            if (data[0] == 0x02) {
                // 获取固件ID
                byte[] fireOrgId = new byte[4];
                fireOrgId[0] = 0x00;
                fireOrgId[1] = data[6 + firmwareMd5.length];
                fireOrgId[2] = data[6 + firmwareMd5.length + 1];
                fireOrgId[3] = data[6 + firmwareMd5.length + 2];
                int crcDeviceId = 0;
                crcDeviceId = ByteUtils.bytesToInt(fireOrgId);
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-设备ID:" + crcDeviceId);
                if (data.length > 6 + firmwareMd5.length + 3) {
                    burnScheme = data[6 + firmwareMd5.length + 3];
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-烧录方案:" + burnScheme);
                }
                if (MainService.getInstance() != null) {
                    // 设备ID不存在则拒绝升级
                    if (MainService.getInstance().getDevices().get(crcDeviceId) == null) {
                        LogHelper.info(this.getClass(), "firmWareStartOrEnd-设备ID不存在");
                        byte[] replyData = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x0071, new byte[]{0x00, 0x0F, 0x00, 0x00, 0x00, 0x00});
                        CanCommand cmd = new CanCommand();
                        cmd.setData(replyData);
                        cmdQueue2.offer(cmd);
                        return;
                    }
                    // 通知上位机开始接收固件
                    reportProgress((byte) 0, (short) 3, (byte) 0, 0);
                    // 上报固件设备ID
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    map.put(258, new byte[]{0x00, data[6 + firmwareMd5.length], data[6 + firmwareMd5.length + 1], data[6 + firmwareMd5.length + 2]});
                    dispatchParams(map);
                    packageSum = ByteUtils.bytesToInt(new byte[]{data[2], data[3], data[4], data[5]});
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-开始固件文件接收-固件包总数:" + packageSum);
                    firmwareDeviceId = crcDeviceId;
                    forceBurn = (data[1] == 0x03);
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-是否强制烧录:" + forceBurn);
                    byte[] temp = new byte[32];
                    // 接收固件版本MD5
                    for (int i = 0; i < 32; i++) {
                        temp[i] = data[6 + i];
                    }
                    // MD5变化时重新开始接收
                    if (!Arrays.equals(firmwareMd5, temp)) {
                        // 蓝牙接收的MD5
                        System.arraycopy(temp, 0, firmwareMd5, 0, firmwareMd5.length);
                        firmwareBytes.clear();
                        curPackageNum = 0;
                    }
                }
            } else if (data[0] == 0x01) {
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-curPackageNum:" + curPackageNum);
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-packageSum:" + packageSum);
                // 固件总数不为0 且 最后一个固件包接收到的时候
                if (packageSum > 0 && curPackageNum == packageSum) {
                    // 通知上位机固件接收完成
                    reportProgress((byte) 0, (short) 3, (byte) 0, 100);
                    boolean isMd5Same = true;
                    for (int i = 0; i < 32; i++) {
                        // 校验结束包中的MD5
                        if (firmwareMd5[i] != data[6 + i]) {
                            isMd5Same = false;
                            break;
                        }
                    }
                    if (!isMd5Same) {
                        firmwareBytes.clear();
                        curPackageNum = 0;
                        LogHelper.info(this.getClass(), "firmWareStartOrEnd-md5不一致-终止传输");
                    }
                    // 数据有效时开始烧录
                    if (firmwareBytes.size() > 0) {
                        LogHelper.info(this.getClass(), "firmWareStartOrEnd-开始固件文件接收完毕-开始烧录");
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
                    // 重置更新状态
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    map.put(257, new byte[]{0x00, 0x00});
                    map.put(259, new byte[]{0x00, 0x00});
                    dispatchParams(map);
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-强行终止传输");
                }
            }
            // 返回接收进度
            byte[] replyData = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x0071, new byte[]{0x00, 0x00, ByteUtils.intToBytes(curPackageNum)[0], ByteUtils.intToBytes(curPackageNum)[1], ByteUtils.intToBytes(curPackageNum)[2], ByteUtils.intToBytes(curPackageNum)[3]});
            CanCommand cmd = new CanCommand();
            cmd.setData(replyData);
            cmdQueue2.offer(cmd);
        } catch (Exception ex) {
            LogHelper.error(this.getClass(), "firmWareStartOrEnd-Exception:" + ex.getMessage());
            byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) 0x0071, CommandCodes.SEQ_29_ALT);
            queueReply(reply);
        }
    }

    /**
     * 文件接收数据处理<br>
     * 处理固件文件接收中的每一段数据包<br>
     * 结构：数据包编号(4)+data
     *
     * @param data  解密后的数据体
     * @param msgId 蓝牙指令标识ID
     */
    private void handleFirmwareData(byte[] data, byte[] msgId) {
        try {
            // 获取数据包编号
            byte[] fireOrgId = new byte[4];
            fireOrgId[0] = data[0];
            fireOrgId[1] = data[1];
            fireOrgId[2] = data[2];
            fireOrgId[3] = data[3];
            int packageNum = ByteUtils.bytesToInt(fireOrgId);
            // 当前接收到的包号，与上一次接收到的包号是否是同一个包号，如果是，直接丢弃
            if (curPackageNum == packageNum) {
                LogHelper.info(this.getClass(), "firmWareReceive-接收到重复数据包不处理");
            } else {
                curPackageNum = packageNum;
                LogHelper.info(this.getClass(), "firmWareReceive-固件数据接收-curPackageNum:" + curPackageNum);
                for (int i = 0; i < data.length - 4; i++) {
                    firmwareBytes.add(data[i + 4]);
                }
                int progress = (int) (((float) curPackageNum / packageSum) * 100);
                // 通知上位机当前固件接收的进度
                reportProgress((byte) 0, (short) 3, (byte) 0, progress);
            }
            byte[] reply = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x0073, new byte[]{0x00, 0x00});
            CanCommand cmd = new CanCommand();
            cmd.setData(reply);
            cmdQueue2.offer(cmd);
        } catch (Exception ex) {
            LogHelper.error(this.getClass(), "firmWareReceive-Exception:" + ex.getMessage());
            byte[] replyData = MainService.getInstance().buildErrorReply(msgId, (short) 0x0073, CommandCodes.SEQ_29_ALT);
            queueReply(replyData);
        }
    }

    /**
     * 设置蓝牙模块名称
     *
     * @param param 期望设置的蓝牙名称
     * @param seq   指令
     * @param msgId 蓝牙指令标识ID
     */
    public void setBleName(String param, int seq, byte[] msgId) {
        if (!nameChanging) {
            String replyString = "AT+NAME=" + param + "\r\n";
            CanCommand cmd = new CanCommand();
            cmd.setData(replyString.getBytes());
            cmdQueue2.offer(cmd);
            pendingCmdId = seq;
            pendingData = msgId;
            nameChanging = true;
            handler.sendEmptyMessageDelayed(15, 150);
        }
    }

    /**
     * AT+NAME=?（查询模块名称）
     */
    private void requestBleName() {
        LogHelper.debug(this.getClass(), "getBleName");
        CanCommand cmd = new CanCommand();
        cmd.setData(nameCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(14, 1000);
    }

    /**
     * AT+DEVID=?（获取模块自身MAC）
     */
    private void requestBleMac() {
        LogHelper.debug(this.getClass(), "getBleMac");
        CanCommand cmd = new CanCommand();
        cmd.setData(devIdCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(16, 1000);
    }

    private boolean isMacAddress(String input) {
        return input != null && Pattern.matches("[A-Fa-f0-9]{12}", input);
    }

    /**
     * 开启定时器，1S执行一次，达到heartTimeOutCnt就发送断开连接指令
     */
    private void startHeartTask() {
        if (heartExecutor == null) {
            DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (sysParamHandler != null) {
                heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
            }
            LogHelper.info(BleSlavePort.class, "startHeartTask-heartTimeOutCnt:" + heartTimeoutLimit);
            heartExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BleSlaveHeart"));
            heartExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (heartbeatCounter.get() < heartTimeoutLimit) {
                        int count = heartbeatCounter.incrementAndGet();
                        if (count == heartTimeoutLimit) {
                            sendDisconnectCmd();
                        }
                    }
                }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 主动断开连接
     */
    private void sendDisconnectCmd() {
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+DISA\r\n".getBytes());
        cmdQueue2.offer(cmd);
    }
}
