/*
 * Takes the phone app's frames from the BLE module's transparent stream and rebuilds them byte by
 * byte between 0xFE markers. Each complete frame goes to a small thread pool, which checks it and
 * dispatches it by command code in parseFrame. Commands depend on order: key exchange (0x0010)
 * sets the key that decodes later bodies, and login (0x0040) sets loggedIn, which gates the other
 * commands. Firmware comes as a start (0x0070, byte 2), numbered packets (0x0072), then an end
 * (0x0070, byte 1). Each accepted frame resets the counter that a one-second task uses to drop a
 * silent phone.
 */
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
 * Base of a BLE slave link to the phone app: BleSlavePort, and Esp32BleController, whose module is driven by the
 * subclass.
 * <p>
 * The subclass opens the serial port, runs its module's AT commands and hands over link events and the bytes
 * received in transparent mode. This class runs on them the app protocol (key exchange, login, set/control
 * commands, queries, firmware reception, heartbeat) and reports the BLE state. Replies go to cmdQueue1/cmdQueue2;
 * the subclass's writer drains cmdQueue1 first.
 */
public abstract class BaseBleSerial extends BurnPort {

    /**
     * One core thread, growing to four once 50 tasks wait; when that queue is full, the oldest
     * waiting task is dropped. Tasks are not tied to a frame: each one polls whichever frame is
     * oldest in recvQueue, so a dropped task leaves its frame for a later one.
     */
    private ThreadPoolExecutor workerPool = new ThreadPoolExecutor(1, 4, 2000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(50), new NamedThreadFactory("BleSlave"), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Filled by sendKeyChallenge and used to decode the bodies of 0x0030 and 0x0040 commands.
     */
    private byte[] cipherKey = new byte[4];//数据解密密钥
    /**
     * Taken from the optional byte after the device id in a firmware start command; it keeps its
     * last value when a later start omits it.
     */
    private byte burnScheme = 0x00;//烧录方案
    /**
     * Set by a successful login and cleared on disconnect; it gates set, control, query and
     * firmware commands.
     */
    protected boolean loggedIn = false;
    /**
     * Sender id put into every reply built here with buildPacketWithKey.
     */
    protected int deviceId = 0;//设备ID
    /**
     * Complete frames waiting for frameTask; filled by onTransparentData on the reader thread and
     * drained by pool threads.
     */
    private ConcurrentLinkedQueue<byte[]> recvQueue = new ConcurrentLinkedQueue<>();//串口收到的从机数据
    /**
     * Bytes of the frame being assembled, starting with its 0xFE marker; only onTransparentData
     * and unescapeHeader touch it.
     */
    private List<Byte> frameBuffer = new ArrayList<>();//帧数据缓冲
    /**
     * packageSum, firmwareMd5, curPackageNum and firmwareBytes hold one transfer's progress. They
     * are reset when a start command brings a different MD5, so a restart with the same MD5
     * resumes.
     */
    private int packageSum = 0;//固件包总数
    private byte[] firmwareMd5 = new byte[32];//固件MD5
    private int curPackageNum = 0;//当前接收到的固件包编号
    private List<Byte> firmwareBytes = new ArrayList<>();//已接收的固件数据
    private int firmwareDeviceId = 0;//固件烧录设备ID
    private PacketCodec cryptoHelper = PacketCodec.getInstance();
    //记录去转义符的次数，默认是未转义
    private int escapeCount = 0;
    /**
     * Seconds of silence allowed before disconnect; 30 until reloaded from the system config
     * handler.
     */
    private int heartTimeoutLimit = 30;//心跳超时次数
    /**
     * Seconds since the last accepted frame: counted up by the heartbeat task and reset to 0 by
     * most commands.
     */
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
        // Drops messages still queued on the inherited handler and stops any heartbeat task, so
        // nothing left from the previous link fires on the new one.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
        // Discards both reply queues, the received frames, the partial frame and any received
        // firmware bytes, and turns forced burning off.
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
        // Copies at most 30 characters into a zero-padded 30-byte field, e.g. a 6-character name
        // fills bytes 0-5 and leaves 24 zeros.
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
        // The hex text is converted to bytes by ByteUtils.hexToBytes and published as register
        // 283.
        map.put(283, ByteUtils.hexToBytes(mac));
        dispatchParams(map);
    }

    /**
     * The phone has connected: BLE state 1 and the heartbeat task.
     */
    public void onBleConnected() {
        // 蓝牙连接状态 0=未连接 1=已连接 2=登录成功
        if (MainService.getInstance() != null) {
            // State 1 means connected but not logged in; register 275 is set to the same value.
            MainService.getInstance().setBleState(1);
            HashMap<Integer, byte[]> map = new HashMap<>();
            map.put(275, new byte[]{0x01});
            dispatchParams(map);
        }
        // Starts counting silence from now; a task that is already running is kept.
        startHeartTask();
    }

    /**
     * The phone has disconnected: logout, BLE state 0, heartbeat stopped.
     */
    public void onBleDisconnected() {
        // The state and register 275 go back to 0 only when a login had happened; a phone that
        // never logged in leaves them at 1.
        if (loggedIn) {
            if (MainService.getInstance() != null) {
                MainService.getInstance().setBleState(0);
                HashMap<Integer, byte[]> map = new HashMap<>();
                map.put(275, new byte[]{0x00});
                dispatchParams(map);
            }
            loggedIn = false;
        }
        // Stops the heartbeat so that no disconnect is sent for a link that is already gone.
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
    }

    /**
     * 更新蓝牙心跳重新赋值
     */
    public void resetHeartbeat() {
        heartbeatCounter.set(0);
        // The limit is reloaded on every call from getMaxBrightnessOrDefault of the system config
        // handler under key -1; without that handler the previous limit stays.
        DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if (sysParamHandler != null) {
            heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
        }
        LogHelper.info(getClass(), "updateHeartTimeCnt-heartTimeOutCnt:" + heartTimeoutLimit);
    }

    /**
     * Reloads the heartbeat timeout and restarts the count, as resetHeartbeat.
     */
    public void restartAdvertising() {
        resetHeartbeat();
    }

    /**
     * 处理串口返回的原始字节串<br>
     * 解析帧数据，将数据包组装成完整的帧再传递给异步线程池处理
     */
    public void onTransparentData(byte[] data, int len) {
        // Runs on the thread that reads the serial port and works one byte at a time, since a
        // frame may span several reads or one read may hold several frames.
        for (int i = 0; i < len; i++) {
            byte item = data[i];
            // 0xFE marks both the start and the end of a frame; inside a frame it is sent as 0xFD
            // 0x01.
            if (item == (byte) -2) {
                // A frame needs at least 23 bytes before its closing marker; a shorter buffer is
                // discarded.
                if (frameBuffer.size() >= 23) {
                    escapeCount = 0;
                    byte[] headerBytes = unescapeHeader();
                    // The two bytes after the start marker, once unescaped, give the body length.
                    // Example: a buffer of FE 00 14 plus 20 more bytes holds 23 bytes, and 0x0014
                    // = 20 equals 23 - 3 - 0, so the frame is complete. On a mismatch nothing is
                    // queued and the buffer is dropped.
                    int frameLen = ByteUtils.bytesToShort(headerBytes);
                    // 帧长度需扣除转义字节数
                    if (frameLen == frameBuffer.size() - 3 - escapeCount) {
                        // 数据包结尾
                        frameBuffer.add(item);
                        // 放到队列中
                        int size = frameBuffer.size();
                        // Copies the buffer including the closing marker; one task is then
                        // submitted for each queued frame.
                        byte[] packet = new byte[size];
                        for (int j = 0; j < size; j++) {
                            packet[j] = frameBuffer.get(j);
                        }
                        recvQueue.add(packet);
                        // 启动线程池处理
                        workerPool.submit(frameTask);
                    }
                }
                // Cleared whether or not a frame was taken; the marker just read is then added as
                // the start of the next frame.
                frameBuffer.clear();
            }
            frameBuffer.add(item);
        }
    }

    /**
     * 完整数据帧的异步处理任务
     */
    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            // Takes the oldest queued frame, which need not be the one this task was submitted
            // for.
            byte[] head = recvQueue.poll();
            // A frame must begin and end with 0xFE, hold at least 24 bytes and get 0 from
            // PacketUtil.verifyChecksum. Any failure drops it without a reply, and so does a port
            // not yet initialized.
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
                // An 18-byte header carries a time value in bytes 12-15. It is applied only when
                // bit 1 of byte 1 of system register 0x19 is set, e.g. byte 1 = 0x02 enables it
                // and 0x01 does not.
                DeviceConfigHandler paramHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                byte[] param = paramHandler.getData(0x00FFFF00, 0x19);
                int sysRankInt = (param[1] >> 1) & 1;
                if (sysRankInt == 1) {
                    paramHandler.syncTimeFromPanel(0x00FFFF00, new byte[]{header[12], header[13], header[14], header[15]});
                }
            }
            // Dispatches on the command code. Error replies carry code + 1 and go to cmdQueue1,
            // while regular answers go to cmdQueue2. The key exchange and unknown codes leave the
            // heartbeat counter untouched.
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
                        // Set commands that arrive before login are refused with SEQ_6.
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
                            // Decodes in place with the key from the key exchange. Java precedence
                            // makes this ((~(b ^ k3)) + k2 - k1) ^ k0, since + and - bind tighter
                            // than ^.
                            srcData[i] = (byte) (~(srcData[i] ^ cipherKey[3]) + cipherKey[2] - cipherKey[1] ^ cipherKey[0]);
                            ByteUtils.byteToHex(srcData[i]);
                        }
                        if (MainService.getInstance() != null) {
                            // The sub-command id is bytes 1-3 of the plaintext, with a leading
                            // zero byte.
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
                        LogHelper.error(getClass(), "ParseNormalCmd-0030:" + ex.getMessage());
                        // Any failure while decoding or handling the command is answered with
                        // SEQ_29_ALT.
                        byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT);
                        queueReply(reply);
                    }
                    break;
                case (short) 0x0040:
                    // 蓝牙心跳超时重新设置 heartTimeOutCnt
                    heartbeatCounter.set(0);
                    // Control commands, including login, are gated inside handleControlCmd.
                    handleControlCmd(seq, newData, msgId);
                    break;
                case (short) 0x0050:
                    heartbeatCounter.set(0);
                    // Forwarded only after login; before login no reply is sent at all.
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
                    // appData is the variable declared in the 0x0070 case, because all cases of a
                    // switch share one scope.
                    appData = cryptoHelper.unescapeRange(newData, 1, newData.length - 1);
                    handleFirmwareData(cryptoHelper.extractBody(appData), msgId);
                    break;
                case (short) 0x00B0:
                    heartbeatCounter.set(0);
                    // Answers without a login check and returns straight away, like 0x00D8.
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
                    // The query frame is passed on whole; the return value is not queued here.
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
                    // These codes share forwardReply and, like 0x0050, get no reply before login.
                    forwardReply(newData, msgId, (short) (seq + 1));
                    break;
                default:
                    // Unknown codes are answered with SEQ_30.
                    byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_30);
                    queueReply(reply);
                    break;
            }
        } catch (Exception e) {
            // Any exception, such as one from a short frame, is only logged, and the frame gets no
            // reply.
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
        // Starts at index 1 to skip the start marker and stops once two bytes are collected.
        List<Byte> piece = new ArrayList<>();
        // 跳过帧头，取前两个长度字节
        for (int i = 1; i < frameBuffer.size(); i++) {
            byte item = frameBuffer.get(i);
            // 发现转义符
            if (item == (byte) -3) {
                // 0xFD 0x01 stands for 0xFE and 0xFD 0x00 for 0xFD, and each pair counts as one
                // escape; a 0xFD followed by any other byte is kept as is. Example: FE FD 01 05
                // yields the length bytes FE 05 and escapeCount 1.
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

        // The buffer holds at least 23 bytes when this runs, so two length bytes are always found.
        return new byte[]{piece.get(0), piece.get(1)};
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
            // Plaintext byte 6 equal to 0x29 marks control information, and byte 27 equal to 0x26
            // within it marks a login request.
            if (srcData[6] == 0x29) {//控制信息
                DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                // 登录请求指令
                if (srcData[27] == 0x26) {
                    StringBuilder username = new StringBuilder();
                    // The user name is plaintext bytes 7-26 and the password bytes 28-47. Each is
                    // read as one character per byte, with zero bytes skipped, and trimmed before
                    // comparing.
                    for (int i = 7; i < 7 + 20; ++i) {
                        username.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    StringBuilder password = new StringBuilder();
                    for (int i = 28; i < 28 + 20; ++i) {
                        password.append(srcData[i] == 0 ? "" : (char) srcData[i]);
                    }
                    // A login passes on a fixed credential pair built into the code or, failing
                    // that, on the pair stored in system register 0x1E.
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
                        if (MainService.getInstance() != null && configHandler != null) {
                            // The stored user name is bytes 0-19 and the password bytes 21-40 of
                            // register 0x1E; unlike the received pair, these are not trimmed.
                            byte[] params = configHandler.getData(0x00FFFF00, 0x1E);
                            StringBuilder usernameTemp = new StringBuilder();
                            StringBuilder passwordTemp = new StringBuilder();
                            for (int i = 0; i < 20; i++) {
                                usernameTemp.append(params[i] == 0 ? "" : (char) params[i]);
                            }
                            for (int i = 0; i < 20; i++) {
                                passwordTemp.append(params[21 + i] == 0 ? "" : (char) params[21 + i]);
                            }
                            if (username.toString().trim().equals(usernameTemp.toString()) && password.toString().trim().equals(passwordTemp.toString())) {
                                // Success sends result 0, sets BLE state 2 and register 275 to 2,
                                // then marks the link logged in.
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
                // Any other control command is passed to MainService only after login, and its
                // answer goes to cmdQueue2.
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
                // Control commands that arrive before login are refused with SEQ_29_ALT.
                queueReply(reply);
            }
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "parseControl-Exception:" + e.getMessage());
            // Any failure is answered with SEQ_29_ALT, such as a login body shorter than 48 bytes.
            byte[] reply = MainService.getInstance().buildErrorReply(msgId, (short) (seq + 1), CommandCodes.SEQ_29_ALT);
            queueReply(reply);
        }
    }

    /**
     * 回复0x00B0指令
     */
    private void sendVersionReply(byte[] msgId) {
        // Replies 0x00B1 with a two-byte zero body.
        byte[] verM = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x00B1, new byte[]{0x00, 0x00});
        CanCommand cmd = new CanCommand();
        cmd.setData(verM);
        cmdQueue2.offer(cmd);
    }

    /**
     * 返回登录结果
     */
    private void sendLoginResult(boolean res, byte[] msgId) {
        // Sent as command 0x0041: a leading zero byte, then result 0 for success or 1 for failure.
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
        // A null reply is skipped rather than queued.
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
            // The whole frame goes to MainService, and a non-null answer is queued on cmdQueue1.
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
        // nextDouble lies in [0, 1), so rand lies in 4 to 39; e.g. 0.5 gives (1 + 4.5) * 4 = 22.
        int rand = (int) ((1 + new SecureRandom().nextDouble() * (9 - 1 + 1)) * 4);
        byte[] data = new byte[6];
        data[0] = 0x00;
        data[1] = 0x00;
        // The four bytes of rand follow two zero bytes, lowest byte first; for 22 the body is 00
        // 00 16 00 00 00.
        data[2] = (byte) (rand);
        data[3] = (byte) (rand >> 8);
        data[4] = (byte) (rand >> 16);
        data[5] = (byte) (rand >> 24);
        // The same four bytes become the decode key, replacing the one in use, so the key changes
        // with every exchange.
        System.arraycopy(data, 2, cipherKey, 0, cipherKey.length);
        // The answer goes out as 0x0011, that is seq + 1.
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
            // A start command (byte 0 = 2) holds: byte 1 (0x03 forces burning), bytes 2-5 the
            // package total, bytes 6-37 the MD5 text, bytes 38-40 the target device id and,
            // optionally, byte 41 the burn scheme.
            if (data[0] == 0x02) {
                // 获取固件ID
                byte[] deviceIdBytes = new byte[4];
                deviceIdBytes[0] = 0x00;
                deviceIdBytes[1] = data[6 + firmwareMd5.length];
                deviceIdBytes[2] = data[6 + firmwareMd5.length + 1];
                deviceIdBytes[3] = data[6 + firmwareMd5.length + 2];
                // The three id bytes are read with a leading zero byte.
                int targetDeviceId = ByteUtils.bytesToInt(deviceIdBytes);
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-设备ID:" + targetDeviceId);
                if (data.length > 6 + firmwareMd5.length + 3) {
                    burnScheme = data[6 + firmwareMd5.length + 3];
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-烧录方案:" + burnScheme);
                }
                if (MainService.getInstance() != null) {
                    // 设备ID不存在则拒绝升级
                    if (MainService.getInstance().getDevices().get(targetDeviceId) == null) {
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
                    firmwareDeviceId = targetDeviceId;
                    forceBurn = (data[1] == 0x03);
                    LogHelper.info(this.getClass(), "firmWareStartOrEnd-是否强制烧录:" + forceBurn);
                    // A new MD5 restarts reception from package 0. The same MD5 keeps the packages
                    // already received, and the progress reply below tells the app where to go on,
                    // e.g. 120 after 120 packages.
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
                // An end command (byte 0 = 1) completes only when every package has arrived, that
                // is, when the last package number equals the total.
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-curPackageNum:" + curPackageNum);
                LogHelper.info(this.getClass(), "firmWareStartOrEnd-packageSum:" + packageSum);
                // 固件总数不为0 且 最后一个固件包接收到的时候
                if (packageSum > 0 && curPackageNum == packageSum) {
                    // 通知上位机固件接收完成
                    reportProgress((byte) 0, (short) 3, (byte) 0, 100);
                    // The end command repeats the MD5 in bytes 6-37; a mismatch discards the
                    // received data, so nothing is burned.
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
                        // The received bytes, the MD5 and the total go to MainService together
                        // with the burn scheme, target and forced flag taken at start.
                        byte[] fwData = new byte[firmwareBytes.size()];
                        for (int i = 0; i < firmwareBytes.size(); i++) {
                            fwData[i] = firmwareBytes.get(i);
                        }
                        if (MainService.getInstance() != null) {
                            MainService.getInstance().startFirmwareUpdate(burnScheme, firmwareDeviceId, forceBurn, fwData, firmwareMd5, packageSum);
                        }
                    }
                } else {
                    // An early end discards everything received and zeroes registers 257 and 259.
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
            // A short body or any other failure is answered 0x0071 with SEQ_29_ALT.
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
            byte[] packageNumBytes = new byte[4];
            packageNumBytes[0] = data[0];
            packageNumBytes[1] = data[1];
            packageNumBytes[2] = data[2];
            packageNumBytes[3] = data[3];
            // Bytes 0-3 are the package number; the rest is firmware data.
            int packageNum = ByteUtils.bytesToInt(packageNumBytes);
            // 当前接收到的包号，与上一次接收到的包号是否是同一个包号，如果是，直接丢弃
            if (curPackageNum == packageNum) {
                // A number equal to the last one is a repeat: it is dropped but still
                // acknowledged, so a retried package is not appended twice.
                LogHelper.info(this.getClass(), "firmWareReceive-接收到重复数据包不处理");
            } else {
                // Packages are otherwise appended in arrival order. Since curPackageNum starts at
                // 0, a first package numbered 0 would count as a repeat.
                curPackageNum = packageNum;
                LogHelper.info(this.getClass(), "firmWareReceive-固件数据接收-curPackageNum:" + curPackageNum);
                for (int i = 0; i < data.length - 4; i++) {
                    firmwareBytes.add(data[i + 4]);
                }
                // Progress is the share of the total, e.g. package 30 of 120 gives 25.
                int progress = (int) (((float) curPackageNum / packageSum) * 100);
                // 通知上位机当前固件接收的进度
                reportProgress((byte) 0, (short) 3, (byte) 0, progress);
            }
            // Acknowledged as 0x0073 with a two-byte zero body, whether or not the package was
            // new.
            byte[] reply = cryptoHelper.buildPacketWithKey((short) 1364, deviceId, msgId, (short) 0x0073, new byte[]{0x00, 0x00});
            CanCommand cmd = new CanCommand();
            cmd.setData(reply);
            cmdQueue2.offer(cmd);
        } catch (Exception ex) {
            LogHelper.error(this.getClass(), "firmWareReceive-Exception:" + ex.getMessage());
            // A body shorter than four bytes or any other failure is answered 0x0073 with
            // SEQ_29_ALT.
            byte[] replyData = MainService.getInstance().buildErrorReply(msgId, (short) 0x0073, CommandCodes.SEQ_29_ALT);
            queueReply(replyData);
        }
    }

    /**
     * 开启定时器，1S执行一次，达到heartTimeOutCnt就发送断开连接指令
     */
    private void startHeartTask() {
        // Only one heartbeat task runs; a call made while it exists keeps that task and its limit.
        if (heartExecutor == null) {
            DeviceConfigHandler sysParamHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
            if (sysParamHandler != null) {
                heartTimeoutLimit = sysParamHandler.getMaxBrightnessOrDefault();
            }
            LogHelper.info(getClass(), "startHeartTask-heartTimeOutCnt:" + heartTimeoutLimit);
            heartExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BleSlaveHeart"));
            // Ticks every second after a one-second delay.
            heartExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // The counter stops at the limit, so disconnect is sent once: with limit 30 it
                    // fires 30 ticks after the last reset, and no further disconnect is sent until
                    // a frame resets the counter.
                    if (heartbeatCounter.get() < heartTimeoutLimit) {
                        int count = heartbeatCounter.incrementAndGet();
                        if (count == heartTimeoutLimit) {
                            disconnect();
                        }
                    }
                }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        }
    }
}
