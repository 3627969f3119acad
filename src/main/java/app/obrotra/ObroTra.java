/*
 * Runs a framed serial link to the device bus. A reader thread cuts incoming bytes into frames, a
 * pool task checks and routes each frame, and a writer thread sends queued commands one at a time.
 * ReadThread restarts a frame on every 0xF6 byte and reads the escaped length field. Each finished
 * frame goes on rawQueue or dataQueue, and one processTask is submitted for it. processTask checks
 * the checksum, then either releases ackLatch, which WriteThread waits on after every send, or
 * passes the frame to registered devices or the MCU version handler. startWithDevices needs the
 * handler built in onInit, and the detect task marks devices offline when no frame has reset their
 * timeout counters.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import app.bms.McuVersionController;
import app.protocol.CanCommand;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.packet.ChecksumUtil;
import app.packet.FrameCodec;
import app.power.ByteUtils;
import app.power.LogHelper;
import app.power.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ObroTra extends BurnPort {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile ObroTra instance;
    /**
     * Turns the raw byte stream into whole frames. Frame state lives in the outer fields
     * receiveBuffer, expectedLength and escapeCount, so only this thread should change them while
     * it runs.
     */
    public class ReadThread extends Thread {
        /**
         * Read chunk; frames may span several chunks because the partial frame lives in
         * receiveBuffer, not here.
         */
        public byte[] buf = new byte[1024];

        public ReadThread() {
        }

        @Override
        public void run() {
            super.run();
            // One codec per reader thread, used only to decode finished frames.
            FrameCodec frameCodec = new FrameCodec();
            while (true) {
                try {
                    // The loop ends when serialPort is nulled, which the openSerial and
                    // onBaudChanged error paths do; openSerial then starts a new reader once this
                    // one has TERMINATED.
                    if (serialPort == null) {
                        return;
                    }
                    // 读取串口数据
                    int size = serialPort.a(buf, buf.length);
                    // Only the first size bytes of buf are taken; a count of zero or less skips
                    // straight to the sleep.
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            byte data = buf[i];

                            // 0xF6 always starts a new frame, so a frame cut off mid-way is
                            // dropped as soon as the next start byte arrives.
                            if (data == (byte) 0xF6) {
                                receiveBuffer.clear();
                                receiveBuffer.add(data);
                                // Both counters belong to the current frame, so they are reset
                                // together with the buffer.
                                expectedLength = 0;
                                escapeCount = 0;
                            } else {
                                receiveBuffer.add(data);

                                // 解析数据包长度
                                if (receiveBuffer.size() == 5) {
                                    // Length is read once, when the start byte and four more bytes
                                    // are held, enough for two length bytes even if both are
                                    // escaped. Because this is the if branch, a frame can never
                                    // complete at size 5.
                                    byte[] lengthBytes = readEscapedBytes();
                                    expectedLength = ByteUtils.bytesToShort(lengthBytes);
                                } else if (expectedLength != 0 && expectedLength == receiveBuffer.size() - 3 - escapeCount) {
                                    // Completion test: expectedLength == size - 3 - escapeCount.
                                    // Example: length 10, no escapes in the length field, so it
                                    // fires once the buffer holds 13 bytes. The closing 0xF6 is
                                    // then added, making the array 14 bytes long.
                                    receiveBuffer.add((byte) 0xF6); // 添加帧结束标志
                                    byte[] _data = new byte[receiveBuffer.size()];
                                    for (int j = 0; j < _data.length; j++) {
                                        _data[j] = receiveBuffer.get(j);
                                    }
                                    // Unescaping starts at index 1 so the leading 0xF6 is left as
                                    // it is; the routing below reads the decoded frame, except for
                                    // the 0x01 test, which reads the raw bytes.
                                    byte[] frame = frameCodec.extractPayload(frameCodec.unescapeAt(_data, 1));
                                    // Acks (0xFF 0x80 after decoding) and 0x01 frames go to
                                    // rawQueue, which processTask drains before dataQueue.
                                    if ((frame[1] == (byte) 0xFF && frame[2] == (byte) 0x80) || (_data[0] & 0xFF) == 0xF6 && _data[1] == (byte) 0x01) {
                                        if (!rawQueue.contains(frame)) {
                                            rawQueue.add(frame);
                                        }
                                    } else {
                                        if (!dataQueue.contains(frame)) {
                                            dataQueue.add(frame);
                                        }
                                    }
                                    // One task is submitted per frame, and each task polls one
                                    // frame. The pool has no core threads and a 1000-slot queue,
                                    // so the JDK runs a single worker until the queue fills, then
                                    // up to 10. When all 10 are busy and the queue is full, the
                                    // oldest waiting task is dropped, and its frame waits for a
                                    // later task.
                                    executor.submit(processTask);
                                    // Cleared so bytes after the frame are not counted into it;
                                    // they collect until the next 0xF6.
                                    receiveBuffer.clear();
                                }
                            }
                        }
                    }
                    // Short pause so an idle port does not spin the CPU.
                    sleep(1);
                } catch (Exception e) {
                    LogHelper.error(ObroTra.class, "ReadThread-Exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Sends one command at a time. It paces itself on ackLatch and the command's timeout, so at
     * most one command is waiting for an answer.
     */
    public class WriteThread extends Thread {
        public WriteThread() {
        }

        @Override
        public void run() {
            super.run();
            // Ends when serialPort is null; openSerial replaces a TERMINATED writer.
            while (serialPort != null) {
                try {
                    // While running is false, queued commands stay in their queues and are not
                    // lost, except that onConnected clears cmdQueue1 and cmdQueue2.
                    if (running) {
                        // sendQueue (burn frames, DSB.sendCommand) first, then cmdQueue2, then cmdQueue1.
                        CanCommand canCommand = sendQueue.poll();
                        if (canCommand == null) {
                            canCommand = cmdQueue2.poll();
                        }
                        if (canCommand == null) {
                            canCommand = cmdQueue1.poll();
                        }

                        // With all three queues empty the thread only sleeps 1 ms and polls again.
                        if (canCommand != null) {
                            int waittime = canCommand.getTimeout(); // 等待时间
                            byte[] buf = canCommand.getData(); // 命令字节
                            // A new latch is made before each send and waited on for up to the
                            // command's wait time. processTask and dispatchFrame release it on an
                            // ack, so the next command goes out only after an ack or the timeout,
                            // and an ack that comes at once is not lost. A wait time of 0 does
                            // not wait.
                            ackLatch = new CountDownLatch(1);
                            // 发送命令字串
                            serialPort.b(buf, buf.length);
                            // 通知设备发送成功
                            DeviceStateBase device = canCommand.getOwner();
                            // The command's address and key are passed to its owning device just
                            // after the send, so the device can match the coming answer; commands
                            // with no owner skip this.
                            if (device != null) {
                                device.setIdentifiers(canCommand.getAddress(), canCommand.getKey());
                            }
                            // Each frame sent during a firmware update is logged in hex with the
                            // current baud rate.
                            if (isFirmUpdating) {
                                String sendCmdStr = ByteUtils.bytesToHex(buf);
                                LogHelper.info(ObroTra.class, "sendCmdStr:" + sendCmdStr + " getBaudrate:" + getBaudrate());
                            }
                            // 等待确认信息
                            ackLatch.await(waittime, TimeUnit.MILLISECONDS);
                        }
                    }
                    // Pacing for the poll loop. The catches below only log, so one bad command
                    // does not stop the writer.
                    Thread.sleep(1);
                } catch (NullPointerException e) {
                    LogHelper.error(ObroTra.class, "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                } catch (InterruptedException e) {
                    LogHelper.error(ObroTra.class, "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    LogHelper.error(ObroTra.class, "CmdPoolWriteThread-Exception:" + e.getMessage());
                }
            }
        }
    }

    public ReadThread readThread;
    public WriteThread writeThread;
    // 线程池
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 10, 3000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1000), new NamedThreadFactory("ObroTra"),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    // 数据包缓冲队列
    public ConcurrentLinkedQueue<byte[]> dataQueue = new ConcurrentLinkedQueue<>();

    // 数据包缓冲队列
    public ConcurrentLinkedQueue<ByteBuffer> byteBufferQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    // 接收数据缓冲
    public List<Byte> receiveBuffer = new ArrayList<>();

    // 超时次数记录
    public HashMap<Integer, AtomicInteger> timeoutCounters = new HashMap<>();
    /**
     * Device ID to state object. rebuildDeviceMap replaces it with the service's map;
     * checkTimeouts and rebuildListenerMap look devices up here.
     */
    public HashMap<Integer, DeviceStateBase> devices = new HashMap<>();
    // 运行状态
    public boolean running = false;
    /**
     * Counts only the escape pairs found in the length field by readEscapedBytes; the
     * frame-complete test subtracts it.
     */
    public int escapeCount = 0;
    // 确认阻塞
    public CountDownLatch ackLatch = new CountDownLatch(1);

    /**
     * Null while no detect task runs; startDetect creates it only when null, and onConnected shuts
     * it down and nulls it.
     */
    public ScheduledExecutorService detectExecutor = null;

    /**
     * Register/command ID to the devices that listen for it; filled by rebuildListenerMap and read
     * by dispatchFrame.
     */
    public HashMap<Integer, List<DeviceStateBase>> listenersByCmd = new HashMap<>();
    /**
     * Zero means the length is not yet known, so the completion test cannot fire before the length
     * field is read.
     */
    public int expectedLength = 0;

    public ObroTra(Context context) {
        super(context);
        LogHelper.info(this.getClass(), "ObroTra-构造函数");
        encryptEnabled = true;
    }

    @Override
    public void onConnected() {
        // Dropping all pending messages stops the reopen retry loop and any queued timeout
        // messages.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Nulled after shutdown so a later startDetect builds a fresh scheduler; a shut-down
        // executor cannot be reused.
        if (detectExecutor != null) {
            detectExecutor.shutdown();
            detectExecutor = null;
        }
        // Queued commands, received frames and partial input from before are all discarded.
        cmdQueue1.clear();
        cmdQueue2.clear();
        dataQueue.clear();
        rawQueue.clear();
        byteBufferQueue.clear();
        receiveBuffer.clear();
        timeoutCounters.clear();

        // Device tree and address data are cleared along with the device map; listenersByCmd is
        // not cleared here and keeps its lists until rebuildListenerMap runs again.
        cookPayload.clear();
        treeIdBytes.clear();
        treePathBytes.clear();
        devTree.clear();
        devAddrMap.clear();
        devices.clear();
        targetDevIds.clear();
        // Leaves firmware mode, so processTask again dispatches normal frames instead of only 0xFF
        // 0x80 acks.
        isFirmUpdating = false;
    }

    // 获取单例
    public static ObroTra getInstance(final Context context) {
        // Checked again inside the lock, so two threads racing here still build only one instance.
        if (instance == null) {
            synchronized (ObroTra.class) {
                if (instance == null) {
                    instance = new ObroTra(context);
                }
            }
        }
        return instance;
    }

    /**
     * Takes one frame per run, from rawQueue first, so acks and system frames overtake queued data
     * frames.
     */
    public Runnable processTask = new Runnable() {
        public void run() {
            try {
                byte[] data = rawQueue.poll();
                if (data == null) {
                    data = dataQueue.poll();
                }
                if (data != null) {
                    // 判断校验位是否正确
                    if (readCrc16(data) == ChecksumUtil.computeChecksum(data, data.length - 2)) {
                        // During a firmware update, only frames with 0xFF 0x80 at indexes 1 and 2
                        // release the latch and reach analysePacket. All others are dropped, as
                        // are frames that fail the checksum.
                        if (isFirmUpdating) {
                            // The latch is released before the packet is analysed, so the writer
                            // can send the next burn frame while this one is still being handled.
                            if (data[1] == (byte) 0xFF && data[2] == (byte) 0x80) {
                                ackLatch.countDown();
                                analysePacket(data);
                            }
                        } else {
                            // Byte 1 picks the path: 0x02 or 0x03 is a register frame for the
                            // listening devices, and 0x01 is a system frame for the MCU handler.
                            // Any other type is ignored.
                            if ((data[0] & 0xFF) == 0xF6 && (data[1] == (byte) 0x02 || data[1] == (byte) 0x03)) {
                                dispatchFrame(data);
                            } else if ((data[0] & 0xFF) == 0xF6 && data[1] == (byte) 0x01) {
                                // A system frame counts as an ack for the command the writer is
                                // waiting on.
                                ackLatch.countDown();
                                dispatchSysFrame(data);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.error(ObroTra.class, "proccessRunable-Exception:" + ex.getMessage());
            }
        }
    };

    /**
     * Routes a checked register frame to every device listening on its ID and resets that device's
     * timeout counter.
     */
    public final void dispatchFrame(byte[] value) {

        // With no running service, nothing is dispatched, so the frame is dropped and no latch or
        // counter is touched.
        if (MainService.getInstance() == null) {
            return;
        }
        // Bytes 2 to 5 hold the register ID, the key used in listenersByCmd.
        int registerId = ByteUtils.bytesToInt(new byte[]{value[2], value[3], value[4], value[5]});
        // The payload drops 6 header bytes and the last 2 bytes. Example: a 12-byte frame gives a
        // 4-byte payload taken from indexes 6 to 9.
        byte[] data = new byte[value.length - 8];
        System.arraycopy(value, 6, data, 0, data.length);

        if (listenersByCmd.containsKey(registerId)) {
            List<DeviceStateBase> deviceStates = listenersByCmd.get(registerId);
            for (int i = 0; i < deviceStates.size(); i++) {
                if (deviceStates.get(i) != null) {
                    int devId;
                    // The writer's latch is released only when a listening device reports itself
                    // online for this register.
                    if (deviceStates.get(i).isDeviceOnline(registerId)) {
                        ackLatch.countDown();
                    }
                    // A known device ID resets that device's miss counter to 0, so checkTimeouts
                    // starts counting again from zero. IDs without a counter are skipped.
                    Integer deviceId = deviceStates.get(i).getDeviceId(registerId);
                    if (deviceId != null) {
                        devId = deviceId;
                        if (timeoutCounters.get(deviceId) != null) {
                            timeoutCounters.get(deviceId).set(0);
                        }
                    } else {
                        // Devices that cannot map the register still get the result, with device
                        // ID 0.
                        devId = 0;
                    }
                    // The first argument is always 0 on this path.
                    deviceStates.get(i).handleCommandResult(0, devId, registerId, data);
                }
            }
        }
    }

    /**
     * Passes a whole system frame to the config handler stored under key 71, if one is registered.
     */
    public final void dispatchSysFrame(byte[] value) {
        McuVersionController mcuVersionController = (McuVersionController) MainService.getInstance()
                .getConfigHandlers().get((short) 71);
        if (mcuVersionController != null) {
            mcuVersionController.parseMcuData(value);
        }
    }

    /**
     * Runs once a second from the detect task, and each run counts one miss for every tracked
     * device.
     */
    public final void checkTimeouts() {
        try {
            for (HashMap.Entry<Integer, AtomicInteger> entry : timeoutCounters.entrySet()) {
                // A device goes offline on the fourth miss in a row: counts go 1, 2, 3, then 4,
                // which is over 3. The counter then resets, so a silent device is reported again
                // every four runs. Only devices that are in the map are reported.
                if (entry.getValue().incrementAndGet() > 3) {
                    entry.getValue().set(0);
                    if (devices.get(entry.getKey()) != null) {
                        devices.get(entry.getKey()).updateConnectState(0, entry.getKey(), false);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "detectTask-Exception:" + e.getMessage());
        }
    }

    /**
     * Returns the rate last set by openSerial or onBaudChanged.
     */
    public int getBaudrate() {
        return baudRate;
    }

    /**
     * Opens the port if needed, marks the link running, makes sure both worker threads are alive,
     * and sets up the MCU handler.
     */
    public final void openSerial() {
        try {
            // An existing port is kept as it is; only the running flag, the buffer and the threads
            // are refreshed.
            if (serialPort == null) {
                LogHelper.debug(this.getClass(), "Can Port初始化");
                // 打开java端口
                File device = new File("/dev/ttyS3");
                // Returns with running still false, so the handler's reopen loop tries again, up
                // to its limit.
                if (!device.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                }
                // Always opens at the high rate; onBaudChanged can switch it to 115200 later.
                baudRate = 750000;
                serialPort = new SerialPort(device, baudRate, 0, 1, true);
            }
            // 初始化运行状态
            running = true;
            // 清空缓存数据
            receiveBuffer.clear();
            // 读线程
            if (readThread == null) {
                // A thread is started only when none exists or the old one has TERMINATED, so
                // repeated calls do not start extra readers or writers.
                readThread = new ReadThread();
                readThread.setName("ObroTraRead");
                readThread.start();
            } else {
                if (readThread.getState() == Thread.State.TERMINATED) {
                    // 已结束的线程不能再次启动，需新建
                    readThread = new ReadThread();
                    readThread.setName("ObroTraRead");
                    readThread.start();
                }
            }
            // 写线程
            if (writeThread == null) {
                writeThread = new WriteThread();
                writeThread.setName("ObroTraPoolWrite");
                writeThread.start();
            } else {
                if (writeThread.getState() == Thread.State.TERMINATED) {
                    writeThread = new WriteThread();
                    writeThread.setName("ObroTraPoolWrite");
                    writeThread.start();
                }
            }

            // The MCU handler is not set up during a firmware update.
            LogHelper.info(this.getClass(), "OpenSerial-Open Success");
            // 通知MCU
            if (!isFirmUpdating) {
                McuVersionController mcuVersionController = (McuVersionController) MainService.getInstance()
                        .getConfigHandlers().get((short) 71);
                if (mcuVersionController != null) {
                    mcuVersionController.init(extraInfo);
                }
            }
        } catch (SecurityException e) {
            // On any failure both flags are reset; with serialPort null, both thread loops end.
            LogHelper.error(this.getClass(), "OpenSerial-SecurityException:" + e.getMessage());
            running = false;
            serialPort = null;
        } catch (IOException e) {
            LogHelper.error(this.getClass(), "OpenSerial-IOException:" + e.getMessage());
            running = false;
            serialPort = null;
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "OpenSerial-Exception:" + e.getMessage());
            running = false;
            serialPort = null;
        }
    }

    /**
     * Returns the first two decoded bytes after the start byte, undoing 0xF5 escapes and adding
     * one to escapeCount for each pair used. Example: F6 F5 01 F5 00 gives F6 F5 with escapeCount
     * at 2.
     */
    public final byte[] readEscapedBytes() {
        List<Byte> result = new ArrayList<>();
        // Starts at index 1 to skip the start byte.
        for (int i = 1; i < receiveBuffer.size(); i++) {
            byte b = receiveBuffer.get(i);
            if (b == (byte) 0xF5) {
                // F5 01 stands for F6 and F5 00 stands for F5; both bytes of the pair are used up
                // by the extra i++.
                if (receiveBuffer.get(i + 1) == (byte) 0x01) {
                    result.add((byte) 0xF6);
                    i++;
                    escapeCount++;
                } else if (receiveBuffer.get(i + 1) == (byte) 0x00) {
                    result.add((byte) 0xF5);
                    i++;
                    escapeCount++;
                } else {
                    // An F5 followed by any other byte is kept as a plain F5, and the next byte is
                    // read normally in the next step.
                    result.add((byte) 0xF5);
                }
            } else {
                result.add(b);
            }
            // Stops once two bytes are decoded; later bytes are not looked at, and their escapes
            // are not counted.
            if (result.size() >= 2) {
                break;
            }
        }

        // Two decoded bytes are always there, since four bytes follow the start byte and each
        // decoded byte uses at most two.
        return new byte[]{result.get(0), result.get(1)};
    }

    /**
     * Rebuilds the command-ID to listeners index from each configured device's type map; reads
     * devices, so rebuildDeviceMap must run first.
     */
    public final void rebuildListenerMap() {
        listenersByCmd.clear();
        if (extraInfo != null) {
            for (int i = 0; i < extraInfo.length; i++) {
                // IDs in extraInfo that have no device in the map are skipped.
                DeviceStateBase device = devices.get(extraInfo[i]);
                if (device != null) {
                    HashMap<Integer, Integer> registers = device.getTypeMap();
                    if (registers != null) {
                        for (Integer cmdId : registers.keySet()) {
                            // A device is added to a command's list only once, even if it appears
                            // more than once in extraInfo.
                            if (listenersByCmd.containsKey(cmdId)) {
                                if (!listenersByCmd.get(cmdId).contains(device)) {
                                    listenersByCmd.get(cmdId).add(device);
                                }
                            } else {
                                List<DeviceStateBase> deviceStates = new ArrayList<>();
                                deviceStates.add(device);
                                listenersByCmd.put(cmdId, deviceStates);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the device map and gives every configured ID a fresh miss counter at zero.
     */
    public final void rebuildDeviceMap() {
        // Counters for IDs no longer configured are removed, so checkTimeouts stops tracking them.
        timeoutCounters.clear();
        if (MainService.getInstance() != null) {
            // Without a running service, the old map is kept.
            devices = MainService.getInstance().getDevices();
        }
        if (extraInfo != null) {
            for (int i = 0; i < extraInfo.length; i++) {
                // 初始化设备超时计数
                timeoutCounters.put(extraInfo[i], new AtomicInteger(0));
            }
        }
    }

    @Override
    public void onInit() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Code 17 resets the MCU handler with the current device IDs; it does
                        // nothing if none are set.
                        case 17:
                            if (extraInfo != null) {
                                McuVersionController mcuVersionController = (McuVersionController) MainService
                                        .getInstance().getConfigHandlers().get((short) 71);
                                if (mcuVersionController != null) {
                                    mcuVersionController.reconfigure(0, extraInfo);
                                }
                            }
                            break;
                        // Each of these codes is passed unchanged to handleTimeout.
                        case 16776961:
                        case 16776962:
                        case 16776963:
                        case 16776964:
                        case 16776965:
                        case 16776966:
                        case 16776967:
                        case 16776968:
                        case 16776969:
                        case 16776970:
                        case 16776971:
                            handleTimeout(msg.what);
                            break;
                        // Reopen loop. Each message with running false makes one openSerial
                        // attempt and posts itself again a second later. After startWithDevices
                        // sets lastPos to 0, there are at most three attempts. Once an attempt
                        // sets running, the next message does nothing, and the loop ends.
                        case 16776960:
                            // 判断串口是否已启动，无则重启
                            if (!running) {
                                if (++lastPos <= 3) {
                                    openSerial();
                                    sendEmptyMessageDelayed(16776960, 1000);
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.error(ObroTra.class, "mHandler-handleMessage-Exception:" + ex.getMessage());
                }
            }
        };
    }


    /**
     * Sets the device IDs to serve, rebuilds both maps, and starts the reopen loop on the handler.
     */
    public void  startWithDevices(final int[] devIds) {
        // 配置设备ID
        extraInfo = devIds;

        if (extraInfo != null) {
            for (int i = 0; i < extraInfo.length; i++) {
                LogHelper.info(getClass(), "onStartCommand-设备ID:" + extraInfo[i]);
            }
        }
        // 构建设备列表
        rebuildDeviceMap();
        // Runs after rebuildDeviceMap because it looks up devices in the map that call just
        // filled.
        rebuildListenerMap();
        // 更新运行状态
        running = false;
        // 启动连接循环
        lastPos = 0;
        // Posted only after running is set to false, so the first handler run really tries
        // openSerial.
        handler.sendEmptyMessage(16776960);
    }

    /**
     * Starts the once-a-second timeout check; repeat calls do nothing while a scheduler exists.
     */
    public void startDetect() {
        if (detectExecutor == null) {
            detectExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("ObroTraDetect"));
            // First check after 10 ms, then 1000 ms after each run ends, so a slow run pushes the
            // next one back.
            detectExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    checkTimeouts();
                }
            }, 10, 1000, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onBaudChanged(boolean highRate) {
        try {
            LogHelper.debug(this.getClass(), "switchCanBaund-Can Port初始化");
            // 打开java端口
            File device = new File("/dev/ttyS3");
            // A missing device file leaves the current port and the baud rate as they were.
            if (!device.exists()) {
                LogHelper.error(this.getClass(), "switchCanBaund-文件不存在");
                return;
            }
            if (highRate) {
                // 修改串口波特率
                baudRate = 750000;
            } else {
                // 默认波特率
                baudRate = 115200;
            }

            // 清除缓存数据
            receiveBuffer.clear();
            // The rate flag is passed on as the last argument; the reader buffer was cleared just
            // before, so no half-read frame from the old rate is kept.
            serialPort = new SerialPort(device, baudRate, 0, 1, highRate);
            // 通知MCU
            if (!isFirmUpdating) {
                // As in openSerial, the MCU handler is set up again unless a firmware update is
                // running.
                McuVersionController mcuVersionController = (McuVersionController) MainService.getInstance()
                        .getConfigHandlers().get((short) 71);
                if (mcuVersionController != null) {
                    mcuVersionController.init(extraInfo);
                }
            }
        } catch (SecurityException e) {
            // Failure nulls the port, which ends both worker loops; running is reset too, so only
            // a later openSerial brings the link back.
            LogHelper.error(this.getClass(), "switchCanBaund-SecurityException:" + e.getMessage());
            running = false;
            serialPort = null;
        } catch (IOException e) {
            LogHelper.error(this.getClass(), "switchCanBaund-IOException:" + e.getMessage());
            running = false;
            serialPort = null;
        } catch (Exception e) {
            LogHelper.error(this.getClass(), "switchCanBaund-Exception:" + e.getMessage());
            running = false;
            serialPort = null;
        }
    }

}
