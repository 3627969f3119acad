/*
 * Connects the app to a Bluetooth module over a serial device and sorts the module's replies. A
 * reader thread sends any AT replies to analyseAtReply and all other bytes to onTransparentData,
 * while a writer thread drains the two inherited command queues to the module. A Handler built in
 * onInit runs the startup steps: it opens the port, queries the MAC, then queries the name,
 * retrying each on a timer. onInit must run before startSession, which posts to that handler. The
 * retry counters and the macPending and nameChanging flags are shared by the handler's callbacks
 * and the reader thread.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import app.bms.DeviceConfigHandler;
import app.protocol.CanCommand;
import app.device.control.BaseBleSerial;
import app.device.control.DeviceStateBase;
import app.power.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * 从机蓝牙串口
 * <p>
 * 处理从机返回的数据包，并将数据递交给主服务处理
 */
public class BleSlavePort extends BaseBleSerial {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile BleSlavePort instance;
    private ReadThread readThread;//串口数据读取线程
    private WriteThread writeThread;//串口指令写入线程
    private InputStream inputStream;//串口数据输入流
    private OutputStream outputStream;//串口数据输出流
    private final String nameCmd = "AT+NAME=?\r\n";//查询蓝牙名称指令
    private final String devIdCmd = "AT+DEVID=?\r\n";//查询蓝牙MAC地址指令
    /**
     * Counts name queries; set to 6 when a reply arrives so any later retry message stops at the
     * limit.
     */
    public int nameRetryCount = 0;
    public int macRetryCount = 0;
    /**
     * True from a successful port open until a MAC reply or the last retry; while set, an AT+OK
     * whose value is 12 hex digits is taken as the MAC.
     */
    public boolean macPending = false;
    private boolean nameChanging = false;//正在设置蓝牙名称
    /**
     * Saved by setBleName and passed to the config handler's sendOk once the module confirms the
     * new name.
     */
    private int pendingCmdId;//等待设置蓝牙名称的消息ID
    private byte[] pendingData;//等待设置蓝牙名称的消息内容
    /**
     * Commands longer than this are split by WriteThread; 1200 bytes go out as 500, 500 and then
     * 200.
     */
    private int chunkSize = 500;//单次发送的最大字节长度
    private ConcurrentLinkedQueue<ByteBuffer> rawBufferQueue = new ConcurrentLinkedQueue<>();
    /**
     * Parsed from an AT+DCH reply in analyseAtReply.
     */
    private int connHandle = 0;// 蓝牙从机连接句柄

    public BleSlavePort(Context context) {
        super(context);
        LogHelper.info(this.getClass(), "BleSlavePort-构造函数");
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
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
        // Resetting the counters gives the next name and MAC lookups their full set of retries.
        super.onConnected();
        rawBufferQueue.clear();
        nameChanging = false;
        nameRetryCount = 0;
        macRetryCount = 0;
    }

    @Override
    public void onInit() {
        // Every case runs inside one try block, so an exception is logged and the handler keeps
        // processing later messages.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // lastPos counts open attempts from zero, as reset by startSession;
                        // attempts 1 to 3 each open the port and recheck after 1 s, and a later
                        // message does nothing once the port is open or three attempts are used.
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
                            // The count is raised before the check, so starting from 0 the query
                            // is sent on counts 1 to 5, five queries in all; each query schedules
                            // the next message 14.
                            nameRetryCount++;
                            if (nameRetryCount < 6) {
                                requestBleName();
                            } else {
                                LogHelper.info(getClass(), "获取从机MAC名称失败");
                            }
                            break;
                        // Fires 150 ms after setBleName, so a name change with no AT+OK reply does
                        // not block later changes.
                        case 15:
                            nameChanging = false;
                            break;
                        case 16:
                            // After five failed MAC queries macPending is cleared, so later AT+OK
                            // values are read as names.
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
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    /**
     * 蓝牙串口数据接收线程<br>
     * AT指令回复立即解析，其余数据交给帧解析
     */
    private class ReadThread extends Thread {

        /**
         * Reused for every read; only the first size bytes of a read are valid.
         */
        private byte[] buffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    // The thread ends when no input stream is set; this is checked again after the
                    // blocking read returns.
                    if (inputStream == null) return;
                    // 读取从机数据到缓冲区
                    int size = inputStream.read(buffer);
                    if (inputStream == null) return;
                    if (size > 0) {
                        // Each byte is widened to one char with no charset decoding; the text is
                        // only searched for the AT markers.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < size; i++) {
                            sb.append((char) buffer[i]);
                        }
                        // A chunk holding any of the three markers goes whole to analyseAtReply,
                        // and any other chunk goes on as raw bytes.
                        if (!sb.toString().contains("AT+OK") && !sb.toString().contains("AT+CON=SUCCESS") && !sb.toString().contains("AT+CON=STOP")) {
                            onTransparentData(buffer, size);
                        } else {
                            analyseAtReply(sb.toString());
                        }
                    }
                    // 休眠让出CPU并等待下一次数据
                    Thread.sleep(10);
                } catch (Exception ex) {
                    // The error is logged and the loop keeps reading.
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
            // Runs while an output stream is set, but sends only once the port is marked
            // initialized.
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
                                // For 1200 bytes count is 2 and remain is 200: the thread writes
                                // 500 bytes, waits 50 ms, writes 500, waits 50 ms, then writes
                                // 200.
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
                                // The owner is updated only after the whole command has been
                                // written.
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
                    // Every failure is logged and the loop goes on with the next command.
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

    /**
     * Resets the open state and attempt counter, then starts the open sequence on the handler;
     * deviceId is refreshed only when MainService exists.
     */
    public void startSession(int[] devIds) {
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
            // The port and streams are created only once; later calls reuse them and only restart
            // threads and the MAC query.
            if (serialPort == null) {
                // 检查设备文件是否存在
                File device = new File("/dev/ttyS2");
                if (!device.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                }
                // 115200 baud; the input and output streams are both opened on a separate device
                // file.
                serialPort = new SerialPort(device, 115200, 0, 1);
                // 获取输入流
                File inFile = new File("/dev/stble1");
                inputStream = new FileInputStream(inFile);
                // 获取输出流 发送数据指令
                outputStream = new FileOutputStream(inFile);
            }
            // Lets WriteThread start sending and stops further retries from message 0x00FFFF00.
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
            // The MAC query runs 100 ms after opening, with macPending set so its reply is
            // recognised.
            macPending = true;
            macRetryCount = 0;
            handler.sendEmptyMessageDelayed(16, 100);
        } catch (SecurityException ex) {
            // Each failure clears initialized and serialPort so the next retry rebuilds the port.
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

    /**
     * Returns false for null data or when not logged in; otherwise the data is queued on
     * cmdQueue2, behind anything in cmdQueue1.
     */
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
     * AT指令集字符串数据解析<br>
     * 不存入 recvQueue 缓冲池，需要立即解析的字符串数据块
     */
    private void analyseAtReply(String cmd) {
        // The reply is split on CRLF and the second line is the value; "AT+OK\r\nXYZ\r\n" gives
        // ["AT+OK", "XYZ"].
        if (cmd.contains("AT+OK")) {
            LogHelper.debug(this.getClass(), "analyseATCmd:" + cmd);
            String[] bleNameList = cmd.split("\r\n");
            if (bleNameList.length >= 2) {
                // A MAC reply cancels the pending retry, stores the MAC and schedules the first
                // name query 100 ms later, so the name lookup always follows the MAC.
                if (macPending && isMacAddress(bleNameList[1])) {
                    if (handler.hasMessages(16)) {
                        macRetryCount = 6;
                        handler.removeMessages(16);
                    }
                    macPending = false;
                    setMacAddress(bleNameList[1]);
                    nameRetryCount = 0;
                    handler.sendEmptyMessageDelayed(14, 100);
                } else {
                    // During a name change the value is not stored; the reply is treated as the
                    // change's confirmation.
                    if (!nameChanging) {
                        LogHelper.info(this.getClass(), "analyseATCmd-bleNameList[1]:" + bleNameList[1]);
                        setBleName(bleNameList[1]);
                        if (handler.hasMessages(14)) {
                            nameRetryCount = 6;
                            handler.removeMessages(14);
                        }
                    }
                }
            }
            if (nameChanging) {
                // Confirms the change to the config handler registered under key -1, then queries
                // the name again so the stored name matches the module.
                DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
                if (configHandler != null) {
                    configHandler.sendOk(pendingCmdId, pendingData);
                }
                nameChanging = false;
                nameRetryCount = 0;
                requestBleName();
            }
        } else if (cmd.contains("AT+CON=SUCCESS")) {
            // 蓝牙主机连接成功的时候开启心跳任务
            onBleConnected();
        } else if (cmd.contains("AT+CON=STOP")) {
            onBleDisconnected();
        } else if (cmd.contains("AT+DCH")) {
            // Text after the first '=' is split on CRLF and its first piece is parsed; split drops
            // trailing empty strings, so at least one more non-empty line must follow the handle.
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
     * 设置蓝牙模块名称
     *
     * @param param 期望设置的蓝牙名称
     * @param seq   指令
     * @param msgId 蓝牙指令标识ID
     */
    public void setBleName(String param, int seq, byte[] msgId) {
        // Ignored while a change is pending; message 15 clears the pending state after 150 ms.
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
        // Each query schedules its own retry 1 s later; analyseAtReply removes it when a reply
        // arrives.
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
        // The whole string must be exactly 12 hex digits with no separators.
        return input != null && Pattern.matches("[A-Fa-f0-9]{12}", input);
    }

    /**
     * 主动断开连接
     */
    @Override
    public void disconnect() {
        // Only queues AT+DISA on cmdQueue2 and returns; WriteThread sends it later.
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+DISA\r\n".getBytes());
        cmdQueue2.offer(cmd);
    }
}
