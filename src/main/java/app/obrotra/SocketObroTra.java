/*
 * Drives a CAN bus through the SerialPort socketCan calls. A write thread drains the command
 * queues one frame at a time, and a read thread queues each received frame and hands it to a pool
 * task. A handler runs a message-driven firmware burn with timed retries. Outside a burn, frames
 * are routed by CAN id to the devices grouped in devicesByCode, and a once-per-second detector
 * reports devices disconnected when their frames stop. During a burn (isFirmUpdating), frames go
 * to analyseFrame, which advances the sequence: address query, activation, device-tree probing,
 * start command, firmware data and end command. onInit must run before start, because start posts
 * to the handler that onInit creates.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.packet.ChecksumUtil;
import app.protocol.CanCommand;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.protocol.CacheEntry;
import app.power.ByteUtils;
import app.power.LogHelper;
import app.power.NamedThreadFactory;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fields and helpers used here but not declared here, such as handler, serialPort, the retry
 * counters, cmdQueue1 and cmdQueue2, come from BurnPort.
 */
public class SocketObroTra extends BurnPort {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile SocketObroTra instance = null;
    public CmdWriteThread writeThread;
    public ReadThread readThread;

    /**
     * With zero core threads and a 1000-slot queue, the JDK pool normally runs a single worker.
     * Extra threads, up to 10, start only once the queue is full, and after that the oldest
     * waiting readTask is dropped.
     */
    public ThreadPoolExecutor commandExecutor = new ThreadPoolExecutor( 0,  //核心线程数
            10, //线程池维护线程的最大数量
            3000,//当池中的线程数大于corePoolSize时，空闲线程将在终止前等待新任务的最大时间
            TimeUnit.MILLISECONDS, //时间单位
            new ArrayBlockingQueue<Runnable>(1000), //执行前用于保存任务的队列
            new NamedThreadFactory("SocketObroTra"),
            new ThreadPoolExecutor.DiscardOldestPolicy());//当阻塞队列满的时候替换策略:丢弃掉无法处理的最老任务

    /**
     * Holds received frames waiting for a readTask. The read thread adds to it while pool threads
     * poll it, so it is a concurrent queue.
     */
    public ConcurrentLinkedQueue<CacheEntry> frameQueue = new ConcurrentLinkedQueue<>();
    /**
     * For each configured device id, counts detector ticks since that device's last frame.
     * dispatchFrame resets a counter to 0 and detectTimeouts counts it up.
     */
    public HashMap<Integer, AtomicInteger> pendingCounters = new HashMap<>();
    public HashMap<Integer, DeviceStateBase> devices = new HashMap<>();

    /**
     * The write thread replaces this latch before each frame, and dispatchFrame counts it down
     * when a reply shows the device online. It is volatile so pool threads release the current
     * latch and not a stale one.
     */
    public volatile CountDownLatch writeLatch = new CountDownLatch(1);
    /**
     * Created once by startDetect, then shut down and nulled by onConnected, so the next open
     * starts a fresh detector.
     */
    public ScheduledExecutorService detectExecutor = null;

    /**
     * Maps a type code, matched against a frame's CAN id, to the devices whose type map contains
     * that code.
     */
    public HashMap<Integer, List<DeviceStateBase>> devicesByCode = new HashMap<>();

    public SocketObroTra(Context context) {
        super(context);
        LogHelper.info(getClass(), "");
        encryptEnabled = true;
    }

    @Override
    public void onInit() {

        // This handler is the timer and state machine for port opening and the burn. Each retry
        // timeout below is a delayed message on it, and a matching reply cancels it with
        // removeMessages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // lastPos counts open attempts: it rises to 1, 2 and 3 with one
                        // openSerialPort each, a second apart, and the fourth message lifts it to
                        // 4 and stops. A successful open sets initialized, so later messages do
                        // nothing.
                        case 16776960: {//打开串口
                            if (!initialized) {
                                lastPos++;
                                if (lastPos <= 3) {
                                    openSerialPort();
                                    sendEmptyMessageDelayed(16776960, 1000);
                                }
                            }
                            break;
                        }
                        // Only burnType 1 runs the sequence. Clearing the id list and the trees
                        // first keeps results from an earlier burn out of this one.
                        case 16776961: {//开始升级
                            if (burnType == 1) {
                                pendingIds.clear();
                                deviceTrees.clear();
                                sendBusActivate();//激活总线
                            }
                            break;
                        }
                        case 16776962: {//SocketCan发送地址查询指令
                            addrRetryCount = 0;
                            sendAddressQuery();
                            break;
                        }
                        // The counter rises before the test, so after the first query up to five
                        // more go out. The phase ends after six 200 ms windows in a row pass with
                        // no address reply, since each reply resets the counter in
                        // sendActivateCommand.
                        case 16776965: {//地址查询超时
                            addrRetryCount++;//发起重试
                            if (addrRetryCount < 6) {//重试6次无应答则结束查询
                                sendAddressQuery();
                                return;
                            }
                            // No device answered, so the burn ends and status 8 is reported with
                            // -1.
                            if (pendingIds.size() == 0) {
                                isFirmUpdating = false;
                                addrRetryCount = 0;
                                reportStatus(currentDevId, 8, (short) -1);
                                break;
                            }
                            // At least one address was found, so tree probing starts with the
                            // front id; the list is consumed from the front as each tree arrives.
                            Byte id = pendingIds.get(0);
                            if (id != null) {
                                treeRetryCount = 0;
                                sendProbeCommand(id);//发送探测指令
                                break;
                            } else {
                                isFirmUpdating = false;
                                addrRetryCount = 0;
                                reportStatus(currentDevId, 8, (short) -1);
                                break;
                            }
                        }
                        // Probing follows the same rule: five resends to pendingIds.get(0), then
                        // status 7.
                        case 16776966: {//探测超时
                            treeRetryCount++;
                            if (treeRetryCount < 6) {
                                sendProbeCommand(pendingIds.get(0));//重发探测指令
                            } else {
                                isFirmUpdating = false;
                                treeRetryCount = 0;
                                reportStatus(currentDevId, 7, (short) -1);
                            }
                            break;
                        }
                        // Uses the same five-resend rule. sendFirmwarePacket rebuilds the packet
                        // through buildDataUpdatePacket, and giving up reports status 5.
                        case 16776970: {//固件数据应答超时
                            dataRetryCount++;
                            if (burnType == 1) {
                                if (dataRetryCount < 6) {
                                    sendFirmwarePacket();//重发固件数据
                                } else {
                                    isFirmUpdating = false;
                                    dataRetryCount = 0;
                                    reportStatus(currentDevId, 5, (short) -1);
                                }
                            }
                            break;
                        }
                        // Resends the start command to currentDevId; giving up reports status 3.
                        case 16776967: {//烧录开始应答超时
                            cookRetryCount++;
                            if (burnType == 1) {
                                if (cookRetryCount < 6) {
                                    sendStartCookCmd(currentDevId);//重发烧录指令
                                } else {
                                    isFirmUpdating = false;
                                    cookRetryCount = 0;
                                    reportStatus(currentDevId, 3, (short) -1);
                                }
                            }
                            break;
                        }
                        // Resends the end command; giving up reports status 6.
                        case 16776971: {//烧录完成应答超时
                            finishRetryCount++;
                            if (burnType == 1) {
                                if (finishRetryCount < 6) {
                                    sendEndBurn(currentDevId);//重发烧录完成指令
                                } else {
                                    isFirmUpdating = false;
                                    finishRetryCount = 0;
                                    reportStatus(currentDevId, 6, (short) -1);
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in a step, such as an empty pendingIds or an oversized secKey,
                    // is logged and swallowed. If it happens before that step's delayed message is
                    // posted, no further timeout arrives for that step.
                    String exceptionStr = e.getMessage();
                    LogHelper.error(SocketObroTra.class, "mHandler-handleMessage-Exception:" + exceptionStr);
                }
            }
        };
    }

    //按类型码对设备分组
    public void rebuildDeviceMap() {
        // Reads the devices map, so resetDeviceState must have loaded it first. Ids in extraInfo
        // with no device are skipped, and a device with several type codes is listed under each
        // code.
        devicesByCode.clear();

        if (extraInfo != null) {
            for (int i = 0; i < extraInfo.length; i++) {
                DeviceStateBase deviceStateBase = devices.get(extraInfo[i]);
                if (deviceStateBase == null) {
                    continue;
                }
                HashMap<Integer, Integer> codeMap = deviceStateBase.getTypeMap();
                if (codeMap != null)
                    for (Integer key : codeMap.keySet()) {
                        if (devicesByCode.containsKey(key)) {
                            // Keeps a device from being listed twice under one code, for example
                            // when extraInfo repeats an id.
                            if (!devicesByCode.get(key).contains(deviceStateBase)) {
                                devicesByCode.get(key).add(deviceStateBase);
                            }
                        } else {
                            List<DeviceStateBase> devices = new ArrayList<>();
                            devices.add(deviceStateBase);
                            devicesByCode.put(key, devices);
                        }
                    }
            }
        }
    }

    /**
     * The order matters: resetDeviceState fetches devices, rebuildDeviceMap groups them, and
     * clearing initialized and lastPos gives the open-port message three fresh attempts.
     */
    public void start(int baudRate, int[] ids) {
        this.extraInfo = ids;
        this.baudRate = baudRate;
        if (ids != null) {
            for (int i = 0; i < extraInfo.length; i++) {

                LogHelper.info(getClass(), "onStartCommand-设备ID:" + extraInfo[i]);
            }
        }
        resetDeviceState();
        rebuildDeviceMap();
        this.initialized = false;
        this.lastPos = 0;
        handler.sendEmptyMessage(16776960);
    }

    /**
     * Keeps the previous devices map when MainService has no instance. With null ids the counters
     * stay empty, so detectTimeouts reports nothing.
     */
    public void resetDeviceState() {
        pendingCounters.clear();
        if (MainService.getInstance() != null) {
            devices = MainService.getInstance().getDevices();
        }

        if (extraInfo == null) {
            return;
        }

        for (int i = 0; i < extraInfo.length; i++) {
            pendingCounters.put(extraInfo[i], new AtomicInteger(0));
        }
    }

    //帧ID基址
    public final int FRAME_ID_BASE = 0x18A000F7;

    //发送获取器件地址
    private void sendAddressQuery() {
        LogHelper.info(getClass(), "发送地址查询指令");
        // Adding 0xF700 to the base gives the same CAN id that the per-device formula gives for
        // address 0xF7, because 0xF7 << 8 = 0xF700.
        sendPacket(FRAME_ID_BASE + 0xF700, new byte[]{});
        // Unless an 0x87 reply removes it first, the address timeout fires 200 ms later.
        handler.sendEmptyMessageDelayed(16776965, 200);

    }

    //激活总线
    private void sendBusActivate() {
        LogHelper.info(getClass(), "发送总线激活指令");
        sendPacket(FRAME_ID_BASE + 0xF700, new byte[]{});
        // After 300 ms the address-query message starts the query with its retry counter at 0.
        handler.sendEmptyMessageDelayed(16776962, 300);

    }

    //激活指定地址的器件
    public final void sendActivateCommand(byte id) {
        // The CAN id is the base plus the device address shifted into bits 8–15; for example,
        // address 0x05 gives FRAME_ID_BASE + 0x0500. The & 0xff keeps a byte such as 0x87 from
        // sign-extending to a negative value.
        sendPacket(FRAME_ID_BASE + ((id & 0xff) << 8), new byte[]{});
        // Resetting the counter restarts the six-timeout window for each address found, so
        // querying continues for as long as addresses keep answering.
        addrRetryCount = 0;
        handler.sendEmptyMessageDelayed(16776965, 200);

    }

    //封装指令并加入发送队列
    public final boolean enqueueCommand(boolean send, int priority, CacheEntry data, int timeout) {
        // When send is true the command goes to enqueueSend and the method always returns false;
        // otherwise it returns the result of enqueue. The timeout becomes the write thread's wait
        // after this frame.
        CanCommand dataCommand = new CanCommand();
        dataCommand.setPriority(0);
        dataCommand.setFrame(data);
        dataCommand.setTimeout(timeout);
        if (send) {
            enqueueSend(dataCommand);
            return false;
        } else {
            return enqueue(priority, dataCommand);
        }
    }

    //超过8字节的数据按首帧8字节、后续每帧5字节分包发送
    public void sendPacket(int canId, byte[] packet) {
        CacheEntry data;

        data = new CacheEntry();
        data.canId = canId;

        // A packet of up to 8 bytes goes as one frame, so an empty packet becomes one zero-length
        // frame. A 20-byte packet gives a first frame of bytes 0–7, then frames numbered 0 (bytes
        // 8–12), 1 (13–17) and 2 (18–19).
        if (packet.length <= 8) {
            data.frameType = 1; //帧类型
            data.data = packet;
            data.dataLength = packet.length;

            // A timeout of 0 makes the write thread's await return at once, so split frames go out
            // back to back.
            enqueueCommand(true, 2, data, 0);
        } else {
            //发送数据
            byte[] payload = new byte[8];
            System.arraycopy(packet, 0, payload, 0, payload.length);

            data.frameType = 1; //帧类型
            data.data = payload;
            data.dataLength = payload.length;

            enqueueCommand(true, 2, data, 0);

            int pos = 8;
            while (pos < packet.length) {
                int remain = packet.length - pos;
                remain = Math.min(remain, 5);
                byte[] buffer;
                // A full continuation frame is 8 bytes (a 3-byte header plus 5 data bytes), and
                // only the last one can be shorter, at 3 + remain. Each starts with the first byte
                // plus 0x10 (0x05 becomes 0x15), followed by a two-byte sequence number.
                if (remain == 5)
                    buffer = new byte[8];
                else
                    buffer = new byte[3 + remain];  //剩余

                //控制码
                buffer[0] = (byte) (packet[0] + 0x10);

                //分包序号
                byte[] tmp;
                // (pos - 8) / 5 numbers continuation frames from 0: pos 8 gives 0, pos 13 gives 1
                // and pos 18 gives 2.
                tmp = ByteUtils.shortToBytes((short) ((pos - 8) / 5));
                buffer[1] = tmp[0];
                buffer[2] = tmp[1];

                //数据
                System.arraycopy(packet, pos, buffer, 3, remain);

                data = new CacheEntry();
                data.frameType = 1; //帧类型
                data.canId = canId;
                data.data = buffer;
                data.dataLength = buffer.length;

                enqueueCommand(true, 2, data, 0);
                pos += 5;
            }
        }

    }

    //打开SocketCan并启动读写线程
    public final void openSerialPort() {
        try {
            // An existing port is reused. initialized is set before the threads start, because the
            // write thread sends only while it is true.
            if (this.serialPort == null) {
                this.serialPort = new SerialPort(baudRate);
            }
            this.initialized = true;
            // Threads are recreated only when absent or finished, so repeated opens never start a
            // second reader or writer.
            if (this.readThread == null || this.readThread.getState() == Thread.State.TERMINATED) {
                this.readThread = new ReadThread();
                this.readThread.setName("SocketObroTraRead");
                this.readThread.start();
            }

            if (this.writeThread == null || this.writeThread.getState() == Thread.State.TERMINATED) {
                this.writeThread = new CmdWriteThread();
                this.writeThread.setName("SocketObroTraWrite");
                this.writeThread.start();
            }
            LogHelper.info(getClass(), "OpenSerial-Open Success");
            startDetect();
        } catch (SecurityException e) {
            LogHelper.error(getClass(), "OpenSerial-SecurityException:" + e.getMessage());
            // Clearing the flags lets the open-port message try again, within its attempt limit.
            this.initialized = false;
            this.serialPort = null;
        } catch (Exception e) {
            LogHelper.error(getClass(), "OpenSerial-Exception:" + e.getMessage());
            this.initialized = false;
            this.serialPort = null;
        }
    }

    /**
     * Buffers for reassembling multi-frame replies: extractPayload sets each one from the first
     * frame and fillPayloadAt completes it. Each is nulled once it has been used.
     */
    public byte[] deviceTreeData;
    public byte[] startReply;
    public byte[] dataReply;

    @Override
    public void onConnected() {
        // Tears everything down. Nulling serialPort ends both thread loops, and removing all
        // handler messages cancels any pending retry or open attempt.
        if (this.serialPort != null) {
            this.serialPort.socketCanClose();
            this.serialPort = null;
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        // Nulling the detector lets startDetect create a new one on the next open.
        if (this.detectExecutor != null) {
            this.detectExecutor.shutdown();
            this.detectExecutor = null;
        }
        this.cmdQueue1.clear();
        this.cmdQueue2.clear();
        this.frameQueue.clear();
        this.pendingCounters.clear();
        this.devices.clear();
    }

    //处理接收队列中的一帧
    public Runnable readTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Each task takes one frame, and the read thread submits one task per frame read;
                // a task that finds the queue empty just returns.
                CacheEntry data = frameQueue.poll();
                if (data == null)
                    return;
                dispatchFrame(data);
            } catch (Exception e) {
                String exceptionStr = e.getMessage();
                LogHelper.error(SocketObroTra.class, "proccessRunable-Exception:" + exceptionStr);
            }
        }
    };

    //升级中交给升级流程处理，否则分发给对应设备
    public final void dispatchFrame(CacheEntry data) {
        // With no MainService instance, frames are dropped both during and outside a burn.
        if (MainService.getInstance() == null) {
            return;
        }
        if (isFirmUpdating) {
            analyseFrame(data);
        } else {
            int id = data.canId;
            // The frame's CAN id is the key into devicesByCode, and frames with unregistered ids
            // are ignored.
            if (devicesByCode.containsKey(id)) {
                List<DeviceStateBase> lst = devicesByCode.get(id);
                for (int i = 0; i < lst.size(); i++) {
                    DeviceStateBase curr = lst.get(i);
                    if (curr == null) {
                        continue;
                    }

                    // An online reply releases the write thread early, so the next queued command
                    // goes out without waiting out its timeout.
                    if (curr.isDeviceOnline(id)) {
                        writeLatch.countDown();
                    }
                    Integer devId = curr.getDeviceId(id);
                    int index = 0;
                    if (devId != null) {
                        index = devId.intValue();
                        // Resetting the counter acts as the heartbeat that keeps detectTimeouts
                        // from reporting this device disconnected. A device that returns no id is
                        // passed index 0.
                        if (pendingCounters.get(devId) != null) {
                            pendingCounters.get(devId).set(0);
                        }
                    }
                    curr.handleCommandResult(0, index, id, data.data);
                }
            }
        }
    }

    //设备树
    public HashMap<Byte, byte[]> deviceTrees = new HashMap<Byte, byte[]>();
    public List<Byte> pendingIds = new ArrayList<>();

    //请求结束
    public final void onDeviceTreesReceived() {
        // Runs once every pending id has a tree. All trees are parsed before a first target is
        // chosen, and if selectFirstTarget returns false nothing is sent.
        for (Byte key : deviceTrees.keySet()) {
            analyseDevTree(0, deviceTrees.get(key));
        }

        //开始烧录
        if (selectFirstTarget()) {
            cookRetryCount = 0;
            sendStartCookCmd(currentDevId);
        }
    }

    //解析升级过程中的应答帧
    public void analyseFrame(CacheEntry data) {
        // The first data byte selects the reply. 0x83, 0x84 and 0x85 begin a multi-frame reply,
        // and 0x93, 0x94 and 0x95 carry its later frames, following the same +0x10 rule that
        // sendPacket uses. Other codes are ignored.
        LogHelper.info(getClass(), "analyseSocketCanFirmwareUpdate:" + data);
        short result = 0;
        switch (data.data[0]) {
            case (byte) 0x87: {//地址存在
                // Removes the address timeout; sendActivateCommand then schedules a fresh one.
                if (handler.hasMessages(16776965)) {
                    handler.removeMessages(16776965);//取消地址查询重试
                }
                // The device address is in byte 4. A repeated answer from the same address is not
                // added twice, but that address is activated again.
                byte id = data.data[4];
                if (!pendingIds.contains(id))
                    pendingIds.add(id);
                sendActivateCommand(id);
                break;
            }
            case (byte) 0x83: {//设备树应答
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-获取设备树成功");
                if (handler.hasMessages(16776966)) {
                    treeRetryCount = 0;
                    handler.removeMessages(16776966);
                }
                deviceTreeData = extractPayload(data.data);
                break;
            }
            case (byte) 0x93: {//设备树数据接收完毕
                byte[] buffer = fillPayloadAt(deviceTreeData, data.data);

                // A non-null result from fillPayloadAt is taken to mean the tree is complete. It
                // is stored under the front pending id, that id is removed, and then the next id
                // is probed or, if none remain, burning begins.
                if (buffer != null) {
                    Byte id = pendingIds.get(0);
                    deviceTrees.put(id, deviceTreeData);
                    pendingIds.remove(0);
                    deviceTreeData = null;
                    if (pendingIds.size() == 0) {
                        onDeviceTreesReceived();
                    } else {
                        sendProbeCommand(pendingIds.get(0));
                    }
                }
                break;
            }
            case (byte) 0x84: {//烧录开始应答
                LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录开始应答");
                if (handler.hasMessages(16776967)) {
                    cookRetryCount = 0;
                    handler.removeMessages(16776967);
                }

                startReply = extractPayload(data.data);
                break;
            }
            case (byte) 0x94: {//烧录开始应答接收完毕
                byte[] buffer = fillPayloadAt(startReply, data.data);

                if (buffer != null) {
                    // Bytes 6–7 of the assembled reply hold the result. A value of 0 continues,
                    // and any other value stops the burn and reports status 10 with that value.
                    result = ByteUtils.bytesToShort(new byte[]{startReply[6], startReply[7]});
                    if (result == 0) {
                        // checkSendComplete decides between ending at once and sending the first
                        // data packet.
                        if (checkSendComplete(0, startReply)) {
                            finishRetryCount = 0;
                            sendEndBurn(currentDevId);
                        } else {
                            dataRetryCount = 0;
                            sendFirmwarePacket();
                        }
                        startReply = null;
                    } else {
                        isFirmUpdating = false;
                        LogHelper.info(getClass(), "" + result);
                        reportStatus(currentDevId, 10, result);
                    }
                }
                break;
            }
            case (byte) 0x85: {//固件数据发送应答
                LogHelper.info(getClass(), "analyseFirmwareUpdate-固件数据发送应答");
                if (handler.hasMessages(16776970)) {
                    dataRetryCount = 0;
                    handler.removeMessages(16776970);
                }
                dataReply = extractPayload(data.data);
                break;
            }
            case (byte) 0x95: {//固件数据应答接收完毕
                LogHelper.info(getClass(), "");
                byte[] buffer = fillPayloadAt(dataReply, data.data);

                if (buffer != null) {
                    // Bytes 0–3 hold the offset reported by the device and bytes 4–5 the result.
                    // If advanceProgress returns true the end command follows; if false, the next
                    // data packet is sent.
                    int offset = ByteUtils.bytesToInt(new byte[]{dataReply[0], dataReply[1], dataReply[2], dataReply[3]});
                    result = ByteUtils.bytesToShort(new byte[]{dataReply[4], dataReply[5]});
                    if (result == 0) {
                        if (advanceProgress(offset)) {
                            finishRetryCount = 0;
                            sendEndBurn(currentDevId);
                        } else {
                            dataRetryCount = 0;
                            sendFirmwarePacket();
                        }
                        dataReply = null;
                    } else {
                        isFirmUpdating = false;
                        LogHelper.info(getClass(), "" + result);
                        // A non-zero data result stops the burn and is reported as status 14.
                        reportStatus(currentDevId, 14, result);
                    }
                }
                break;
            }
            case (byte) 0x86: //烧录完成应答
                LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录完成应答");
                if (handler.hasMessages(16776971)) {
                    finishRetryCount = 0;
                    handler.removeMessages(16776971);
                }
                // The completion reply is a single frame, so the result comes from bytes 3–4 of
                // the frame itself with no reassembly.
                result = ByteUtils.bytesToShort(new byte[]{data.data[3], data.data[4]});
                if (result == 0) {
                    // If advanceTarget returns true, a new start command goes to the next device;
                    // if false, nothing more is sent.
                    if (advanceTarget()) {
                        cookRetryCount = 0;
                        sendStartCookCmd(currentDevId);
                    }
                } else {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "" + result);
                    reportStatus(currentDevId, 15, result);
                }
                break;
        }
    }

    //发送固件数据
    private void sendFirmwarePacket() {
        // The packet is 0x05, the block length as two big-endian bytes, the block, and a two-byte
        // checksum over the block; the length excludes the checksum. For example, a 100-byte block
        // gives 105 bytes, split into one 8-byte frame and 20 continuation frames.
        byte[] fileHeader = buildDataUpdatePacket();
        byte[] buffer = new byte[fileHeader.length + 2];
        System.arraycopy(fileHeader, 0, buffer, 0, fileHeader.length);

        //校验
        byte[] tmp = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(buffer, buffer.length - 2));
        buffer[buffer.length - 2] = tmp[0];
        buffer[buffer.length - 1] = tmp[1];

        byte[] packet = new byte[buffer.length + 3];
        packet[0] = (byte) 0x05;
        packet[1] = (byte) ((fileHeader.length >> 8) & 0xff);
        packet[2] = (byte) ((fileHeader.length) & 0xff);
        System.arraycopy(buffer, 0, packet, 3, buffer.length);

        sendPacket(FRAME_ID_BASE + ((currentDevId & 0xff) << 8), packet);
        // 3 s later the data timeout resends, unless a 0x85 reply removes it first.
        handler.sendEmptyMessageDelayed(16776970, 3000);
    }

    /**
     * 发送开始烧录指令
     */
    private void sendStartCookCmd(byte id) {
        // The buffer is a fixed 64 bytes plus cookPayload plus 2 for the checksum. For example, 6
        // payload bytes give 72 bytes, with dataLen 70 and data[1] = 2.
        byte[] data = new byte[64 + cookPayload.size() + 2];
        short dataLen = (short) (data.length - 2);
        // data[0] records the burn type: 2 gives 0x03, 1 gives 0x02 and anything else gives 0x01.
        if (firmwareInfo.getBurnType() == 2) {
            data[0] = 0x03;
        } else if (firmwareInfo.getBurnType() == 1) {
            data[0] = 0x02;
        } else {
            data[0] = 0x01;
        }

        // This is integer division: 7 payload bytes give a count of 2, while all 7 are still
        // copied.
        data[1] = (byte) (cookPayload.size() / 3);

        for (int i = 0; i < cookPayload.size(); i++) {
            data[i + 2] = (byte) cookPayload.get(i).byteValue();
        }
        // After the payload, at offsets from 2 + size, come the firmware id (+0), MCU version (+1,
        // 3 bytes), program version (+4, 3), prefix (+7, 2), start address (+10, 4), end address
        // (+14, 4), signature (+18, 12) and secKey (+30).
        data[2 + cookPayload.size()] = firmwareInfo.getFirmwareId();
        System.arraycopy(firmwareInfo.getMcuVersion(), 0, data, 2 + cookPayload.size() + 1, 3);
        System.arraycopy(firmwareInfo.getProgramVersion(), 0, data, 2 + cookPayload.size() + 4, 3);
        System.arraycopy(firmwareInfo.getPrefix(), 0, data, 2 + cookPayload.size() + 7, 2);
        LogHelper.info(getClass(), "sendStartCookCmd-currFirmwareData.getStartAddr():" + Arrays.toString(firmwareInfo.getStartAddr()));
        System.arraycopy(firmwareInfo.getStartAddr(), 0, data, 2 + cookPayload.size() + 10, 4);
        System.arraycopy(firmwareInfo.getEndAddr(), 0, data, 2 + cookPayload.size() + 14, 4);
        LogHelper.info(getClass(), "sendStartCookCmd-currFirmwareData.getEndAddr():" + Arrays.toString(firmwareInfo.getEndAddr()));

        System.arraycopy(firmwareInfo.getSignature(), 0, data, 2 + cookPayload.size() + 18, 12);
        // secKey has 32 bytes of room before the checksum, since 64 + n − (32 + n) = 32. A longer
        // key makes arraycopy throw, and the handler's catch logs it.
        System.arraycopy(secKey, 0, data, 2 + cookPayload.size() + 30, secKey.length);
        // The checksum covers data[0..dataLen-1] and fills the last two bytes; the length field
        // after 0x04 also carries dataLen.
        byte[] tmp = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(data, dataLen));

        data[dataLen] = tmp[0];
        data[dataLen + 1] = tmp[1];

        byte[] packet = new byte[data.length + 3];
        packet[0] = (byte) 0x04;
        packet[1] = (byte) (dataLen >> 8);
        packet[2] = (byte) (dataLen);

        System.arraycopy(data, 0, packet, 3, data.length);
        sendPacket(FRAME_ID_BASE + ((id & 0xff) << 8), packet);
        // A 0x84 reply cancels this 3 s timeout.
        handler.sendEmptyMessageDelayed(16776967, 3000);
    }

    //发送探测指令，获取设备树
    private void sendProbeCommand(byte id) {
        LogHelper.info(getClass(), id + "");
        sendPacket(FRAME_ID_BASE + ((id & 0xff) << 8), new byte[]{});
        // This timeout is 5 s, longer than the other steps, and a 0x83 reply cancels it.
        handler.sendEmptyMessageDelayed(16776966, 5000);
    }

    //发送结束烧录指令
    private void sendEndBurn(byte id) {
        LogHelper.info(getClass(), "发送结束烧录指令");
        sendPacket(FRAME_ID_BASE + ((id & 0xff) << 8), new byte[]{});
        // A 0x86 reply cancels this 3 s timeout.
        handler.sendEmptyMessageDelayed(16776971, 3000);
    }

    /**
     * 发送指令线程
     */
    public class CmdWriteThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The loop runs until onConnected nulls serialPort, idling with 1 ms sleeps while
            // initialized is false.
            while (serialPort != null) {
                try {
                    if (initialized) {
                        // Queues are tried in a fixed order: sendQueue, then cmdQueue2, then
                        // cmdQueue1. A later queue is served only when every earlier one is empty.
                        CanCommand canCommand = sendQueue.poll();
                        if (canCommand == null)
                            canCommand = cmdQueue2.poll();
                        if (canCommand == null)
                            canCommand = cmdQueue1.poll();

                        if (canCommand != null) {
                            int timeout = canCommand.getTimeout();
                            CacheEntry data = canCommand.getFrame();
                            if (data != null) {
                                // A new latch is made for each frame before it is written, so a
                                // reply releases this frame's wait and not a later one. The await
                                // that follows ends on that reply or after the command's timeout.
                                writeLatch = new CountDownLatch(1);
                                serialPort.socketCanWrite(data.canId, data.dataLength, data.frameType, data.frameFlag, data.data);

                                DeviceStateBase curr = canCommand.getOwner();
                                if (curr != null) {
                                    // Records the command's address and key on its owning device,
                                    // when the command has one.
                                    curr.setIdentifiers(canCommand.getAddress(), canCommand.getKey());
                                }
                                if (isFirmUpdating) {
                                    String sendCmdStr = ByteUtils.bytesToHex(data.data);
                                    LogHelper.info(SocketObroTra.class, "sendCmdStr:" + sendCmdStr);
                                }
                                //等待应答或超时后再发送下一条
                                writeLatch.await(timeout, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                    sleep(1);
                } catch (NullPointerException e) {
                    // Exceptions are logged and the loop continues, so one failed write does not
                    // stop the thread.
                    LogHelper.error(SocketObroTra.class, "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                } catch (InterruptedException e) {
                    LogHelper.error(SocketObroTra.class, "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    LogHelper.error(SocketObroTra.class, "CmdPoolWriteThread-Exception:" + e.getMessage());
                }

            }
        }
    }

    public class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Each pass reads one frame into an 8-byte buffer plus args, and queues it unless an
            // equal entry is already waiting.
            while (serialPort != null) {
                try {
                    int[] args = new int[3];
                    byte[] buffer = new byte[8];
                    serialPort.socketCanRead(args, buffer);
                    CacheEntry data = new CacheEntry(8, args[0], args[1], args[2], buffer);
                    if (!frameQueue.contains(data))
                        frameQueue.add(data);

                    // A task is submitted even when the frame was skipped; that task then handles
                    // another frame or finds the queue empty.
                    commandExecutor.submit(readTask);
                    sleep(1);
                } catch (Exception e) {
                    String exceptionStr = e.getMessage();
                    LogHelper.error(SocketObroTra.class, "ReadThread-Exception:" + exceptionStr);
                }
            }
        }
    }

    public void startDetect() {
        // Does nothing while an executor exists. The first check runs after 10 ms, and each later
        // one runs 1 s after the previous check ends.
        if (detectExecutor == null) {
            detectExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("SocketCanDetect"));
            detectExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    detectTimeouts();
                }
            }, 10, 1000, TimeUnit.MILLISECONDS);
        }
    }

    //连续3次检测无数据则判定设备断开
    public void detectTimeouts() {
        try {
            for (Map.Entry<Integer, AtomicInteger> pair : pendingCounters.entrySet()) {
                // For example, a frame sets a counter to 0 and ticks take it to 1, 2 and 3. The
                // fourth tick reaches 4 > 3, which resets it and reports the device disconnected,
                // and this repeats every four seconds while the device stays silent.
                if (pair.getValue().incrementAndGet() > 3) {
                    pair.getValue().set(0);
                    if (devices.get(pair.getKey()) != null)
                        devices.get(pair.getKey()).updateConnectState(0, pair.getKey(), false);
                }
            }
        } catch (Exception e) {
            String exceptionStr = e.getMessage();
            LogHelper.error(getClass(), "detectTask-Exception:" + exceptionStr);
        }
    }

    public static SocketObroTra getInstance(Context context) {
        // Only the first call uses the context; later calls return the existing instance whatever
        // argument they pass.
        if (instance == null) {
            synchronized (SocketObroTra.class) {
                if (instance == null) {
                    instance = new SocketObroTra(context);
                }
            }
        }
        return instance;
    }
}
