/*
 * Drives a Bluetooth LE module over the serial device /dev/ttyS3 using AT commands. startSession
 * makes up to three one-second attempts to open the port; opening starts a reader thread and a
 * queue-writer thread, then resets the module. Received bytes are passed to the handler's thread,
 * where they are cut into lines, and each OK is matched against lastCommand to send the next
 * command of a fixed setup chain that ends in advertising. Commands sent with a timeout are tried
 * up to three times before a failure callback fires. In transparent mode, received bytes skip line
 * parsing and go to onTransparentData.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.bms.DeviceConfigHandler;
import app.protocol.CanCommand;
import app.device.control.BaseBleSerial;
import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.LogHelper;

import com.tbb.comliba7.service.MainService;

import java.io.File;
import java.io.IOException;

public class Esp32BleController extends BaseBleSerial {
    /**
     * One counter shared by all AT commands. Each sender resets it to 0 before its first send, and
     * every timeout message increments it, so only one command can be in retry at a time.
     */
    private int retryCount = 0;
    /**
     * Set only by sendAtCommand and sendDeviceName. parseResponse matches each OK against it to
     * pick the next step, and notifyCommandResult uses it to pick the failure callback. Commands
     * queued through cmdQueue1, such as disconnect, leave it unchanged.
     */
    private String lastCommand = "";
    private ReadThread readThread;
    private WritePoolThread writeThread;



    /**
     * Queued data longer than this is split into pieces of this size, with a 50 ms pause before
     * each piece after the first.
     */
    private final int chunkSize = 500;//每次发送指令的字节数
    /**
     * While true, incoming text is split into lines and parsed as AT replies; while false, raw
     * bytes go to onTransparentData. It starts true. It becomes false only when an AT+BLESPP OK is
     * confirmed through the two SPP callbacks that set it. It becomes true again on the ready
     * line, on a disconnect ending in +QUITT, or 1000 ms after "+++" is sent.
     */
    private boolean lineMode = true;
    /**
     * Filled from a +BLENAME reply and cleared by queryName and by the ready line; it is reused to
     * rebuild the advertising data after a disconnect.
     */
    private String deviceName = "";

    /**
     * onConfirmed runs on an OK that answers AT+BLESPP; onResult(true) runs only after three sends
     * of AT+BLESPP have all timed out.
     */
    public interface SppCallback {
        void onConfirmed();  // 收到回复，SPP已开启
        void onResult(boolean success);
    }
    /**
     * onName receives deviceName when the OK to AT+BLENAME? arrives; onFailure(true) runs after
     * three timed-out sends.
     */
    public interface NameCallback {
        void onName(String name);
        void onFailure(boolean silent);
    }

    /**
     * onSuccess runs on an OK while lastCommand starts with AT+BLENAME=; onFailure(true) runs
     * after three timed-out sends.
     */
    public interface NameSetCallback {
        void onSuccess();
        void onFailure(boolean silent);
    }

    /**
     * onSuccess runs on an OK while lastCommand starts with AT+BLEADVDATA; onFailure(true) runs
     * after three timed-out sends.
     */
    public interface AdvCallback {
        void onSuccess();
        void onFailure(boolean silent);
    }

    /**
     * Each field holds only the latest request of its kind, so a new request replaces a callback
     * that has not yet been answered.
     */
    private NameCallback nameCallback;
    private AdvCallback advDataCallback;
    private NameSetCallback nameSetCallback;
    private SppCallback sppCallback;

    private static volatile Esp32BleController instance;
    /**
     * Lazily creates one shared controller; the context passed on the first call is the one it
     * keeps.
     */
    public static Esp32BleController getInstance(Context context) {
        if(instance == null){
            synchronized (Esp32BleController.class){
                instance = new Esp32BleController(context);
            }
        }
        return instance;
    }


    @Override
    public void onConnected() {
        super.onConnected();
        retryCount = 0;
    }

    public Esp32BleController(Context context) {
        super(context);
    }



    /**
     * Busy makes overlapping requests return at once without any reply. In transparent mode, "+++"
     * is sent first, and after 1000 ms line mode is assumed and exitSpp is set, so SPP is switched
     * back on once the name work ends.
     */
    @Override
    public void setBleName(String name, int cmdId, byte[] replyData) {
        if (busy) return;  // 已有连接流程在进行
        busy = true;

        if (lineMode) {
            //已经是行模式，直接配置
            connectAndSend(name, cmdId, replyData, false);
        } else {

            // Goes straight to the port through writeRaw, with no timeout or retry, so the
            // module's answer is never checked.
            writeRaw("+++".getBytes());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lineMode = true;
                    connectAndSend(name, cmdId, replyData, true);
                }
            }, 1000);
        }
    }

    /**
     * Set by setBleName and cleared by handleSppResult once the name, query and advertising steps
     * end, whether they succeed or fail.
     */
    private boolean busy = false;
    private String pendingText = "";

    /**
     * Holds the text after the last \r\n until the rest of that line arrives.
     */
    private String lineBuffer = ""; //行缓冲

    /*******************************************************************************************
     * 初始化消息处理
     *******************************************************************************************
     */
    @Override
    public void onInit() {
        // A no-argument Handler binds to the looper of the thread that calls onInit, so timeouts,
        // open retries and received data are all handled on that one thread; onInit must run
        // before startSession or any send, since they use the handler.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {

                        // Sent 100 ms after a successful open; the module resets, and its OK is
                        // ignored until the ready line restarts the chain.
                        case 0:
                            retryCount = 0;
                            sendAtCommand("AT+RST\r\n");
                            break;
                        // Trace: the first send leaves retryCount at 0; the first timeout makes it
                        // 1 and resends, the second makes it 2 and resends, and the third makes it
                        // 3 and gives up, so an unanswered command is sent three times and fails
                        // about 600 ms after the first send.
                        case 1:  // 指令超时重发
                            retryCount++;
                            String cmd = (String) msg.obj;
                            if (retryCount < 3) {
                                sendAtCommand(cmd);
                            } else {
                                notifyCommandResult(cmd);
                                LogHelper.debug(this.getClass(), cmd+"指令超时");
                            }
                            break;

                        // The port is tried at most three times, one second apart, counted from
                        // the last startSession call. The retries stop as soon as initialized is
                        // true.
                        case 0xFFFF00:
                            //用来定时打开串口
                            if (!initialized) //串口没有打开
                            {
                                lastPos += 1;
                                if (lastPos <= 3) {
                                    openSerialPort();//打开串口
                                    // This is scheduled even after a successful open; that next
                                    // tick sees initialized and does nothing.
                                    handler.sendEmptyMessageDelayed(0xFFFF00, 1000);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // An exception from any message is only logged, so that step is not retried.
                    LogHelper.error(Esp32BleController.class, "mHandler-handleMessage:" + e.getMessage());
                }
            }

        };
    }


    /*******************************************************************************************
     * 断开从机连接
     *******************************************************************************************
     */
    @Override
    public void disconnect() {
        // Queued for the writer thread rather than sent with sendAtCommand, so it has no timeout
        // or retry and leaves lastCommand unchanged.
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+BLEDISCONN=0\r\n".getBytes());
        cmdQueue1.offer(cmd);  // AT指令走优先队列
    }

    /*******************************************************************************************
     * 开启透传通道
     *******************************************************************************************
     */
    public void enableSpp(SppCallback callback) {
        // Replaces any earlier SPP callback. lineMode is not changed here, only by callbacks that
        // receive onConfirmed.
        this.sppCallback = callback;
        retryCount = 0;
        sendAtCommand("AT+BLESPP\r\n");
    }

    /**
     * Runs name set, then reply to the config handler, then name query, then advertising data,
     * each step started from the previous callback. Every failure branch and the final advertising
     * result end in handleSppResult, so busy is cleared on each path once a reply or the third
     * timeout arrives.
     */
    private void connectAndSend(String advName, int cmdId, byte[] replyData, boolean exitSpp) {
        sendDeviceName(advName, new NameSetCallback() {
            @Override
            public void onSuccess() {
                // The handler is looked up under key (short) 0xFFFF; if none is registered, no
                // reply is sent but the chain still continues.
                DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance()
                        .getConfigHandlers().get((short) 0xFFFF);
                if (configHandler != null) {
                    configHandler.sendOk(cmdId, replyData);
                }

                //查询名称
                queryName(new NameCallback() {
                    @Override
                    public void onName(String name) {
                        //发广播
                        setBleName(name);
                        sendAdvData(name, new AdvCallback() {
                            @Override
                            public void onSuccess() {
                                handleSppResult(exitSpp);
                            }

                            @Override
                            public void onFailure(boolean silent) {
                                handleSppResult(exitSpp);
                            }
                        });
                    }

                    @Override
                    public void onFailure(boolean silent) {
                        // 查询名称失败
                        handleSppResult(exitSpp);
                    }
                });
            }

            @Override
            public void onFailure(boolean silent) {
                handleSppResult(exitSpp);
            }
        });
    }

    /**
     * When the module was in transparent mode before the request, SPP is requested again. A
     * confirmed OK clears busy and returns to transparent mode, while a final timeout clears busy
     * but leaves line mode on.
     */
    private void handleSppResult(boolean exitSpp) {
        if (exitSpp) {
            //之前在透传模式，重新开启透传
            enableSpp(new SppCallback() {
                @Override
                public void onConfirmed() {
                    busy = false;
                    lineMode = false;
                }

                @Override
                public void onResult(boolean success) {
                    busy = false;
                }
            });
        } else {
            busy = false;
        }
    }
    /*******************************************************************************************
     * 打开串口并启动读写线程
     *******************************************************************************************
     */
    private void openSerialPort() {
        //打开串口，创建读写线程
        try {
            // An already open port is reused, so a repeated startSession only restarts threads
            // that have ended.
            if (serialPort == null) {
                File device = new File("/dev/ttyS3");
                // Returning here leaves initialized false, so the next 0xFFFF00 tick tries again,
                // within its three tries.
                if (!device.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                } else {
                    serialPort = new SerialPort(device, 115200, 0, 1);
                }
            }
            // initialized is set before the threads start, so the writer thread does not skip its
            // first pass.
            initialized = true;
            //开启读线程
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.setName("Esp32BleSlaveRead");
                readThread.start();
            } else {
                // A live thread is kept as it is, so repeated opens never leave two readers on the
                // same port.
                if (readThread.getState() == Thread.State.TERMINATED) {
                    // 已结束的线程不能再次启动，需新建
                    readThread = new ReadThread();
                    readThread.setName("Esp32BleSlaveRead");
                    readThread.start();
                }
            }
            //开启写线程
            if (writeThread == null) {
                writeThread = new WritePoolThread();
                writeThread.setName("Esp32BleSlavePoolWrite");
                writeThread.start();
            } else {
                if (writeThread.getState() == Thread.State.TERMINATED) {
                    writeThread = new WritePoolThread();
                    writeThread.setName("Esp32BleSlavePoolWrite");
                    writeThread.start();
                }
            }
            LogHelper.info(this.getClass(), "OpenSerial-Open Success");
            // Message 0 resets retryCount and sends AT+RST, which starts the setup sequence.
            handler.sendEmptyMessageDelayed(0, 100);
        } catch (SecurityException e) {
            // Clearing both fields makes the next 0xFFFF00 tick build the port again from the
            // start.
            initialized = false;
            serialPort = null;
            LogHelper.error(this.getClass(), "OpenSerial-SecurityException:" + e.getMessage());
        } catch (IOException e) {
            initialized = false;
            serialPort =null;
            LogHelper.error(this.getClass(), "OpenSerial-IOException:" + e.getMessage());
        } catch (Exception e) {
            initialized = false;
            serialPort = null;
            LogHelper.error(this.getClass(), "OpenSerial-Exception:" + e.getMessage());
        }
    }


    //优先队列写线程
    protected class WritePoolThread extends Thread{

        @Override
        public void run() {
            super.run();
            // The outer loop catches every exception and goes round again, so the writer thread
            // does not end.
            while (true) {
                try {
                    while (true) {
                        if(initialized){
                            // cmdQueue1 is always drained before cmdQueue2, so AT commands go
                            // ahead of queued data. Only one command is taken per 10 ms pass.
                            CanCommand cmd = cmdQueue1.poll();
                            if (cmd == null) {
                                cmd = cmdQueue2.poll();
                            }
                            if(cmd != null) {
                                byte[] rawByte = cmd.getData();
                                // Trace with 1200 bytes: bytes 0 to 499 go at once; writeChunked
                                // waits 50 ms and sends 500 to 999; then it waits 50 ms and sends
                                // 1000 to 1199. Data of exactly 500 bytes takes the else branch in
                                // one call.
                                if (rawByte.length > chunkSize) {
                                    byte[] sendBytes = new byte[chunkSize];
                                    System.arraycopy(rawByte, 0, sendBytes, 0, chunkSize);
                                    serialPort.b(sendBytes, chunkSize);
                                    writeChunked(rawByte, chunkSize);
                                    // The owner receives the command's address and key only after
                                    // all of its bytes have been passed to serialPort.b.
                                    DeviceStateBase deviceStateBase = cmd.getOwner();
                                    if (deviceStateBase != null) {
                                        deviceStateBase.setIdentifiers(cmd.getAddress(), cmd.getKey());
                                    }
                                }
                                else
                                {
                                    serialPort.b(rawByte, rawByte.length);
                                    DeviceStateBase deviceStateBase = cmd.getOwner();
                                    if (deviceStateBase != null) {
                                        deviceStateBase.setIdentifiers(cmd.getAddress(), cmd.getKey());
                                    }
                                }
                            }
                        }
                        //每10毫秒扫描一次发送队列
                        Thread.sleep(10);
                    }
                }  catch (NullPointerException e) {
                    LogHelper.error(Esp32BleController.class, "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                } catch (InterruptedException e) {
                    LogHelper.error(Esp32BleController.class, "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    LogHelper.error(Esp32BleController.class, "CmdPoolWriteThread-Exception:" + e.getMessage());
                }
            }
        }
    }


    /*******************************************************************************************
     * 串口读线程  读线程一直处于循环当中
     *******************************************************************************************
     */
    protected class ReadThread extends Thread {
        //串口数据接收缓冲
        private byte[] buffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            // The loop ends only when serialPort is null; openSerialPort starts a fresh reader in
            // that case.
            while (true) {
                try {
                    if (serialPort != null) {
                        // Only len bytes are copied out, so onSerialData never sees stale bytes
                        // from earlier reads. A burst over 1024 bytes arrives across several
                        // calls, and the line buffer joins them. onSerialData runs on the
                        // handler's thread, as the command timeouts do, so a reply and a timeout
                        // never change lastCommand and retryCount at the same time.
                        int len = serialPort.a(buffer, buffer.length);
                        if (len > 0) {
                            //解析数据
                            byte[] received = new byte[len];
                            for (int k = 0; k < len; k++)
                                received[k] = buffer[k];
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onSerialData(received);
                                }
                            });
                        }
                        //线程循环周期为10ms
                        Thread.sleep(10);
                    } else {
                        return;
                    }

                } catch (InterruptedException e) {
                    LogHelper.error(Esp32BleController.class, "ReadThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    LogHelper.error(Esp32BleController.class, "ReadThread-Exception:" + e.getMessage());
                }
            }
        }
    }



    /**
     * Each send posts a 200 ms timeout message carrying the command text. A reply line that
     * parseResponse recognizes removes it, and otherwise the handler's case 1 resends the command
     * or gives up.
     */
    private void sendAtCommand(String cmd) {
        LogHelper.debug(this.getClass(), "sendATCmd: " + cmd);
        lastCommand = cmd;
        writeRaw(cmd.getBytes());
        Message msg = new Message();
        msg.what = 1;
        msg.obj = cmd;
        handler.sendMessageDelayed(msg, 200);
    }
    //从偏移处开始分包发送剩余数据
    private void writeChunked(byte[] data, int offset) {
        // Recursion adds one level per 500 bytes. data.length - remaining equals offset, so the last
        // piece starts where the previous one ended.
        int remaining = data.length - offset;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(remaining > chunkSize){
            byte[] sendBytes = new byte[chunkSize];
            System.arraycopy(data, offset, sendBytes, 0, chunkSize);
            serialPort.b(sendBytes, chunkSize);
            writeChunked(data, offset + chunkSize);
        }
        else
        {
            byte[] sendBytes = new byte[remaining];
            System.arraycopy(data, data.length - remaining, sendBytes, 0, remaining);
            serialPort.b(sendBytes, remaining);
        }
    }

    /**
     * Bypasses both queues and runs on the caller's thread. Before the port is open, the data is
     * dropped, but a timeout posted by the caller still fires and retries.
     */
    private void writeRaw(byte[] data) {

        if (!initialized) return;
        synchronized (this) {
            try {
                serialPort.b(data, data.length);
            } catch (Exception e)
            {
                LogHelper.error(this.getClass(), "sendCmd-Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Clearing deviceName first means that an OK with no +BLENAME line before it passes an empty
     * name to onName.
     */
    public void queryName(NameCallback cb) {
        this.nameCallback = cb;
        retryCount = 0;
        deviceName = "";
        sendAtCommand("AT+BLENAME?\r\n");
    }

    /**
     * Follows the same steps as sendAtCommand without its debug log; the name is placed between
     * quotes exactly as given.
     */
    public void sendDeviceName(String name, NameSetCallback callback) {
        nameSetCallback = callback;
        retryCount = 0;
        String cmd = "AT+BLENAME=\"" + name + "\"\r\n";
        lastCommand = cmd;
        writeRaw(cmd.getBytes());
        Message msg = new Message();
        msg.what = 1;
        msg.obj = cmd;
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * The length byte counts the 09 byte plus the name bytes, so a three-byte name such as "abc"
     * gives 4. The name is then written as hex between the fixed leading and trailing hex parts.
     */
    private void sendAdvData(String name, AdvCallback callback) {
        retryCount = 0;
        advDataCallback = callback;
        byte[] nameAscii = name.getBytes();
        String cmd = "AT+BLEADVDATA=\""
                + "020106"
                + ByteUtils.byteToHex((byte)(nameAscii.length + 1))//长度
                + "09"//complete local name
                + ByteUtils.bytesToHex(nameAscii)
                + "030302A0\"\r\n";
        sendAtCommand(cmd);
    }



    /**
     * The callback is chosen from lastCommand, not from failedCmd. A timed-out command from the
     * setup chain, such as ATE0 or AT+BLEINIT=2, matches no branch, so the chain simply stops.
     */
    private void notifyCommandResult(String failedCmd) {
        // 根据最后发送的指令判断是哪个回调，并调用失败回调
        if (lastCommand.contains("AT+BLEADVDATA")) {
            if (advDataCallback != null) advDataCallback.onFailure(true);
        } else if (lastCommand.contains("AT+BLENAME?\r\n")) {
            if (nameCallback != null) nameCallback.onFailure(true);
        } else if (lastCommand.contains("AT+BLENAME=")) {
            if (nameSetCallback != null) nameSetCallback.onFailure(true);
        } else if (lastCommand.contains("AT+BLESPP\r\n")) {
            if (sppCallback != null) sppCallback.onResult(true);
        }
    }

    /**
     * Clearing initialized pauses the writer thread and makes writeRaw drop data until the port
     * opens again. lastPos = 0 allows three fresh attempts, the first of them right away.
     */
    public void startSession(int[] devIds) {

        lastPos = 0;
        initialized = false;
        extraInfo = devIds;
        handler.sendEmptyMessage(0xFFFF00);

    }



    /**
     * Lines starting with +BLEADDR, +BLENAME or +BLECONN, and every OK, remove all pending timeout
     * messages; a +WRITE line does not.
     */
    private void parseResponse(String line) {
        if (line.indexOf("+BLEADDR") == 0) {
            if (handler.hasMessages(1)) handler.removeMessages(1);
            if (line.length() > 27) {
                // Characters 10 to 26 give a 17-character colon-separated address; removing its
                // five colons leaves 12 characters for setMacAddress.
                String macAddr = line.substring(10, 27).replace(":", "");
                setMacAddress(macAddr);
                LogHelper.info(this.getClass(), "获取从机mac成功: " + macAddr);
            }
        } else if (line.indexOf("+BLENAME") == 0) {
            if (handler.hasMessages(1)) handler.removeMessages(1);
            if (line.length() > 1 && line.length() > 9) {
                // "+BLENAME:" is 9 characters, so "+BLENAME:abc" stores "abc"; the name is
                // delivered only when the OK that follows arrives.
                deviceName = line.substring(9);
                LogHelper.info(this.getClass(), "获取从机名字成功: " + deviceName);
            }
        } else if (line.indexOf("+BLECONN") == 0) {
            if (handler.hasMessages(1)) handler.removeMessages(1);
            if (line.length() > 29) {
                // onBleConnected runs only when the line is longer than 29 characters.
                String macAddr = line.substring(12, 29);
                LogHelper.info(this.getClass(), "蓝牙设备连接成功 MAC:" + macAddr);
                onBleConnected();
            }
        } else if (line.indexOf("+WRITE:0,1,6,1,2") == 0) {
            enableSpp(new SppCallback() { //可以透传了
                public void onConfirmed() {
                    lineMode = false;
                }

                @Override
                public void onResult(boolean b) {

                }
            });
        } else if (line.indexOf("OK") == 0) {
            // 收到OK才处理指令序列流程
            if (handler.hasMessages(1)) handler.removeMessages(1);

            // The reset's own OK is ignored; the chain continues only when the ready line arrives
            // in onSerialData.
            if ("AT+RST\r\n".equals(lastCommand)) {
                return;
            }
            if ("ATE0\r\n".equals(lastCommand)) {
                retryCount = 0;
                sendAtCommand("AT+CWMODE=0\r\n");

            } else if ("AT+CWMODE=0\r\n".equals(lastCommand)) {
                retryCount = 0;
                sendAtCommand("AT+BLEINIT=2\r\n");  // 配置BLE角色为从机
            } else if ("AT+BLEINIT=2\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "parseATData: 设置蓝牙角色成功");
                retryCount = 0;
                sendAtCommand("AT+BLEGATTSSRVCRE\r\n");
            } else if ("AT+BLEGATTSSRVCRE\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "服务端服务创建成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount = 0;
                        sendAtCommand("AT+BLEGATTSSRVSTART\r\n");
                    }
                }, 200);
            } else if ("AT+BLEGATTSSRVSTART\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "服务端开启服务成功");
                retryCount = 0;
                sendAtCommand("AT+BLEADDR?\r\n");
            } else if ("AT+SYSMSG=5\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "配置系统提示信息成功");
                retryCount = 0;
                sendAtCommand("AT+BLESPPCFG=1,1,6,1,5,0\r\n");
            } else if ("AT+BLESPPCFG=1,1,6,1,5,0\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "配置BLE SPP参数成功");
                // Failures of the name query or the advertising data have empty callbacks, so the
                // chain stops without starting advertising.
                queryName(new NameCallback() {
                    public void onName(String name) {
                        setBleName(name);
                        sendAdvData(name, new AdvCallback() {
                            public void onSuccess() {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        retryCount = 0;
                                        sendAtCommand("AT+BLEADVSTART\r\n");
                                    }
                                }, 200);
                            }

                            public void onFailure(boolean b) {
                            }

                        });
                    }

                    @Override
                    public void onFailure(boolean silent) {

                    }

                });
            } else if ("AT+BLEADVSTART\r\n".equals(lastCommand)) {
                LogHelper.info(this.getClass(), "服务端开启广播成功");
            } else if ("AT+BLESPP\r\n".equals(lastCommand)) {
                // 开启SPP成功
                if (sppCallback != null) {
                    // Reached only for an OK while lastCommand is exactly AT+BLESPP\r\n; the
                    // callback decides whether transparent mode begins.
                    sppCallback.onConfirmed();
                }
            } else if (lastCommand.indexOf("AT+BLENAME=") == 0) {
                // Checked before the AT+BLENAME? branch below. AT+BLENAME? does not start with
                // "AT+BLENAME=", so queries never reach this branch.
                if (nameSetCallback != null) nameSetCallback.onSuccess();
            } else if (lastCommand.indexOf("AT+BLEADVDATA") == 0) {
                if (advDataCallback != null) advDataCallback.onSuccess();
            }  else if (lastCommand.indexOf("AT+BLEADDR?\r\n") == 0){
                retryCount = 0;
                sendAtCommand("AT+SYSMSG=5\r\n");
            } else if (lastCommand.indexOf("AT+BLENAME?\r\n") == 0){
                if (nameCallback != null) nameCallback.onName(deviceName);
            }
        }
    }

    /**
     * Both the ready check and the disconnect check run in either mode, before the line or
     * transparent branch. A disconnect that ends in +QUITT therefore turns line mode on, and the
     * same chunk is then parsed as lines.
     */
    private void onSerialData(byte[] buf) {


        String receivedData = new String(buf);
        // The ready line may come with other boot text in one read, or split across reads, whose
        // start of line waits in lineBuffer. It restarts the init chain with ATE0 after the
        // module resets.
        if (("\r\n" + lineBuffer + receivedData).contains("\r\nready\r\n")) {
            lineMode = true;
            deviceName = "";
            retryCount = 0;
            sendAtCommand("ATE0\r\n");
        } else if (receivedData.indexOf("+BLEDISCONN") == 0) {
            //串口退出透传
            if (receivedData.endsWith("+QUITT\r\n")) {
                // +QUITT must end this same read chunk; if it arrives in a later read, line mode
                // stays off.
                lineMode = true;
            }
            LogHelper.info(this.getClass(), "蓝牙设备断开:" + receivedData);
            String[] status = receivedData.split(",");
            // Re-advertising and onBleDisconnected happen only when the text after the first comma
            // is longer than 17 characters.
            if (status.length >= 2 && status[1].length() > 17) {
                // The advertising data is rebuilt from the last known deviceName, and
                // AT+BLEADVSTART follows 200 ms after its OK.
                sendAdvData(deviceName, new AdvCallback() {
                    @Override
                    public void onSuccess() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendAtCommand("AT+BLEADVSTART\r\n");
                            }
                        }, 200);
                    }

                    @Override
                    public void onFailure(boolean b) {

                    }

                });
                onBleDisconnected();
            }
        }

        //行模式
        if (lineMode) {
            lineBuffer += receivedData;  // 无论是否完整行，都加到缓冲区
            // Trailing empty strings are dropped by split. "OK\r\n+BLE" gives ["OK", "+BLE"]: only
            // "OK" is parsed and "+BLE" is kept. "OK\r\n" gives ["OK"] and empties the buffer.
            String[] lines = lineBuffer.split("\r\n");
            // A buffer holding only "\r\n" splits into an empty array, so it is kept as it is
            // until more text arrives. Empty lines pass through parseResponse, which matches none
            // of its prefixes and does nothing.
            if (lines.length > 0) {
                int completeCount;

                if (lineBuffer.endsWith("\r\n")) {
                    completeCount = lines.length;
                    lineBuffer = "";
                } else {
                    completeCount = lines.length - 1;
                    lineBuffer = lines[lines.length - 1];
                }
                for (int i = 0; i < completeCount; i++) {
                    parseResponse(lines[i]);
                }
            }
        } else {
            // The whole chunk is forwarded unchanged; lineBuffer is left as it was.
            onTransparentData(buf, buf.length);
        }

    }

}
