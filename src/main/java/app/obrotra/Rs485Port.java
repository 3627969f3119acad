/*
 * Drives an RS-485 serial link with its own threads. The Android handler opens the port with up to
 * three retries a second apart. A schedule thread then polls each configured port, and a write
 * thread sends queued commands one at a time, waiting for an answer or the command's timeout. A
 * read thread gathers bytes into frames, dispatches those whose checksum matches and counts down
 * responseLatch to release the writer. Per-port state lives in maps keyed by the ids in comPorts:
 * the poll command, a no-answer counter and the device object; replies reset the counter and the
 * poller reports a device offline once it passes five.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import app.bms.ControlDevice;
import app.protocol.CanCommand;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.packet.ChecksumUtil;
import app.power.ByteUtils;
import app.power.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 重写BurnPort类~走自定义线程读写
 *
 */
public class Rs485Port extends BurnPort {

    /**
     * Single shared instance, volatile so the double-checked creation in getInstance publishes a
     * fully built object to other threads.
     */
    public static volatile Rs485Port instance;

    public Rs485Port(Context context) {
        super(context);
        LogHelper.info(this.getClass(), "RS4852LPort-构造函数");
    }

    /**
     * Creates the instance on the first call under a class lock; later calls return it and ignore
     * the context passed.
     */
    public static Rs485Port getInstance(Context context) {
        if (instance == null) {
            synchronized (Rs485Port.class) {
                if (instance == null) {
                    instance = new Rs485Port(context);
                }
            }
        }
        return instance;
    }

    /**
     * Read only when serialPort is still null, so a later initPort with another rate does not
     * change a port that is already open.
     */
    public int portBaudRate;

    public WriteThread writeThread;

    public ReadThread readThread;

    public ConcurrentLinkedQueue<byte[]> pendingBytes = new ConcurrentLinkedQueue<>();

    /**
     * Bytes gathered by the read thread for the frame in progress; emptied after each frame is
     * handled, on read errors and in onConnected.
     */
    public List<Byte> receiveBuffer = new ArrayList<>();

    /**
     * Port ids to poll, set by initPort; null until then and after onConnected, and each loop over
     * it here returns early on null.
     */
    public int[] comPorts = null;

    @Override
    public void onInit() {

        // The handler is created here, so onInit must have run before initPort posts to it.
        // Exceptions are logged so they do not propagate out of handleMessage.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                try {

                    switch (msg.what) {
                        case 0xffff00:
                            // Each pass calls openPort and queues the next pass a second later.
                            // lastPos counts attempts and initPort resets it to 0, so at most
                            // three opens are tried. Once openPort sets initialized, the pending
                            // pass finds it true and the loop ends.
                            if (!initialized) {
                                // 每次延迟1s，连续3次
                                lastPos++;
                                if (lastPos <= 3) {
                                    openPort();
                                    this.sendEmptyMessageDelayed(0xffff00, 1000);
                                }
                            }
                            break;
                        case 0xffff01:
                        case 0xffff03:
                        case 0xffff04:
                        case 0xffff05:
                        case 0xffff06:
                        case 0xffff07:
                        case 0xffff08:
                        case 0xffff09:
                        case 0xffff0a:
                        case 0xffff0b:
                            // Codes not listed, 0xffff02 among them, fall to the default branch
                            // and are ignored.
                            handleTimeout(msg.what);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.exception(Rs485Port.class, "mHandler-handleMessage:", e);
                }
            }
        };
    }

    @Override
    public void onConnected() {
        // 移除定时消息并清空缓存
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Every per-port map and queue is emptied and comPorts dropped, so polling, dispatch and
        // the start-up steps in openPort do nothing until initPort supplies ports again.
        commands.clear();
        faults.clear();
        devices.clear();
        cmdQueue1.clear();
        cmdQueue2.clear();
        pendingBytes.clear();
        receiveBuffer.clear();
        cookPayload.clear();
        treeIdBytes.clear();
        treePathBytes.clear();
        devTree.clear();
        targetDevIds.clear();
        devAddrMap.clear();
        comPorts = null;
        comAddrMap.clear();
    }


    /**
     * Clearing initialized and lastPos before posting 0xffff00 restarts the open-retry loop on the
     * handler's thread with a full three attempts.
     */
    public void initPort(int bandRate, int[] ids) {
        this.portBaudRate = bandRate;
        this.comPorts = ids;
        this.initialized = false;
        this.lastPos = 0;
        this.handler.sendEmptyMessage(0xffff00);
        LogHelper.info(this.getClass(), "initPort-bandrate:" + portBaudRate);
    }

    @Override
    public void onPacketReceived(int key, CanCommand newPacket) {
        if (commands != null) {
            // Replaces the command that pollDevices sends for this key.
            commands.put(key, newPacket);
        }
    }

    @Override
    public void onSendProgress(int key) {
        // Progress on a send counts as activity, so the key's no-answer counter goes back to zero.
        if (faults.get(key) != null) {
            faults.get(key).set(0);
        }
    }

    /**
     * Pause between polling rounds in ms: the sum of the first-command timeouts of the polled
     * ports, rounded up to whole seconds by onStop.
     */
    public int waitMillis;

    @Override
    public void onStop() {
        // Rebuilds the polling state from scratch. For each port with a device and an entry in
        // MainService's packet type map, the device's stored packet is reused or a new one is
        // built from the bound address. It is then stored with a fresh zero counter and its
        // timeout added to waitMillis.
        this.commands.clear();
        this.faults.clear();
        this.waitMillis = 0;
        if (comPorts == null) {
            return;
        }
        for (int i = 0; i < comPorts.length; i++) {
            int bindCanId = comPorts[i];
            DeviceStateBase device = devices.get(bindCanId);
            if (device != null) {
                Integer bindAddress = MainService.getInstance().getPacketTypeMap().get(comPorts[i]);
                if (bindAddress != null) {
                    CanCommand firstCmd;
                    if (device.getPacket(comPorts[i]) != null) {
                        firstCmd = device.getPacket(comPorts[i]);
                    } else {
                        firstCmd = device.buildPacket(comPorts[i], bindAddress);
                    }
                    if (firstCmd != null) {
                        // Example: timeouts of 300 and 500 ms sum to 800, which is rounded below
                        // to 1000; a total of 2000 stays as it is.
                        waitMillis += firstCmd.getTimeout();
                        commands.put(comPorts[i], firstCmd);
                        faults.put(comPorts[i], new AtomicInteger(0));
                    }
                }
            }
        }
        // 轮询周期向上取整到整秒
        if (waitMillis % 1000 != 0) {
            waitMillis = (waitMillis / 1000 + 1) * 1000;
        }
    }

    public final void openPort() {
        try {
            // The serial device is opened once; later calls reuse it and only redo the state
            // set-up and thread checks below.
            if (serialPort == null) {
                File device = new File("/dev/ttyS8");
                if (!device.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                }
                /* Open the serial port */
                serialPort = new SerialPort(device, portBaudRate, 0, 0);
            }
            // The order matters: onStop and buildReceiveMap both read the devices map that
            // refreshDevices fills. Setting initialized first keeps the write thread from idling
            // once it starts.
            initialized = true;
            refreshDevices();
            onStop();
            buildReceiveMap();

            // A terminated thread cannot be started again, so a new one takes its place.
            if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
                readThread = new ReadThread();
                readThread.setName("RS4852LRead");
                readThread.start();
            }

            if (writeThread == null || writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = new WriteThread();
                writeThread.setName("RS4852LWrite");
                writeThread.start();
            }
            LogHelper.info(this.getClass(), "OpenSerial-Open Success");
            // Starts the poller at most once, and only when comPorts is non-empty.
            startScheduleThread();
            resetAllDevices();
        } catch (SecurityException e) {
            // Any failure clears initialized, so the handler's next pending pass calls openPort
            // again.
            initialized = false;
            LogHelper.exception(this.getClass(), "OpenSerial-SecurityException:", e);
        } catch (IOException e) {
            initialized = false;
            LogHelper.exception(this.getClass(), "OpenSerial-IOException:", e);
        } catch (Exception e) {
            initialized = false;
            LogHelper.exception(this.getClass(), "OpenSerial-Exception:", e);
        }
    }

    /**
     * Current poll command per port id, read by pollDevices and rebuilt by onStop.
     */
    public HashMap<Integer, CanCommand> commands = new HashMap<>();

    /**
     * No-answer counter per port id, raised every polling round and reset to zero by any reply or
     * send progress for that key.
     */
    public HashMap<Integer, AtomicInteger> faults = new HashMap<>();

    /**
     * Device objects per port id; refreshDevices swaps in the map that MainService returns.
     */
    public HashMap<Integer, DeviceStateBase> devices = new HashMap<>();

    /**
     * 等待设备应答，收到有效数据后释放
     */
    public CountDownLatch responseLatch = new CountDownLatch(1);

    /**
     * Stays set once started, so startScheduleThread starts at most one poller.
     */
    public ScheduleThread circleThread = null;

    /**
     * With no MainService instance, the previous map is kept.
     */
    public final void refreshDevices() {
        if (MainService.getInstance() != null) {
            devices = MainService.getInstance().getDevices();
        }
    }


    /**
     * Serves as the timed wait between polling rounds: await returns after waitMillis unless the
     * latch is counted down.
     */
    public CountDownLatch scheduleLatch = new CountDownLatch(1);

    /**
     * 轮询各端口：发送当前命令，并统计无应答次数，超过5次则上报离线
     */
    public final void pollDevices() {
        // Polling pauses while isFirmUpdating is set, leaving the bus to update traffic.
        if (comPorts == null || isFirmUpdating) {
            return;
        }
        for (int i = 0; i < comPorts.length; i++) {
            CanCommand cmd = commands.get(comPorts[i]);
            DeviceStateBase device = devices.get(comPorts[i]);

            if (cmd != null && device != null) {
                cmd.setAddress(comPorts[i]);
                if (faults.get(comPorts[i]) != null) {
                    // The counter's cycle runs as follows. Counts 1 to 4 send the command. At 5 it
                    // is sent only if the port's device state is 1. At 6 the device is reported
                    // disconnected and the counter restarts at 0, so a silent port is flagged
                    // every sixth round; any reply resets the count.
                    int fault = faults.get(comPorts[i]).incrementAndGet();
                    if (fault < 5 || device.getStateValue(comPorts[i]) == 1) {
                        this.enqueue(1, cmd);
                    }
                    if (fault > 5) {
                        if (devices.get(comPorts[i]) != null) {
                            device.updateConnectState(3, comPorts[i], false);
                        }
                        faults.get(comPorts[i]).set(0);
                    }
                }
            }

            // Each port with a device and a bound address gets onUpdateEvent every round, whether
            // or not a command was sent.
            if (devices.get(comPorts[i]) != null) {
                Integer bindAddress = MainService.getInstance().getPacketTypeMap().get(comPorts[i]);
                if (bindAddress != null) {
                    devices.get(comPorts[i]).onUpdateEvent(comPorts[i], bindAddress);
                }
            }
        }
    }

    /**
     * 启动轮询线程，每轮结束后等待waitMillis毫秒
     */
    public final void startScheduleThread() {
        if (this.comPorts == null) {
            return;
        }
        // A failed start clears the field so a later call can try again.
        if (this.circleThread == null && this.comPorts.length > 0) {
            try {
                this.circleThread = new ScheduleThread();
                this.circleThread.start();
            } catch (Exception e) {
                this.circleThread = null;
                LogHelper.exception(this.getClass(), "startCircleTask-Exception;", e);
            }
        }
    }

    public class ScheduleThread extends Thread {
        @Override
        public void run() {
            // Runs for the life of the process. Each round polls all ports and then waits
            // waitMillis; exceptions are logged and the loop carries on.
            super.run();
            while (true) {
                try {
                    pollDevices();
                    scheduleLatch.await(waitMillis, TimeUnit.MILLISECONDS);
                } catch (NullPointerException e) {
                    LogHelper.exception(Rs485Port.class, "ScheduleTaskThread-NullPointerException:", e);
                } catch (Exception e) {
                    LogHelper.exception(Rs485Port.class, "ScheduleTaskThread-Exception:", e);
                }
            }
        }
    }

    /**
     * Maps each port id to its device's list of command bytes. dispatchReceived matches a reply's
     * command byte against these lists to find the port.
     */
    public final void buildReceiveMap() {
        extraTreeData.clear();
        if (comPorts == null) {
            return;
        }
        for (int i = 0; i < comPorts.length; i++) {
            DeviceStateBase device = devices.get(comPorts[i]);
            if (device != null) {
                extraTreeData.put(comPorts[i],
                        device.getByteListFor(comPorts[i]));
            }
        }
    }

    public class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The loop ends once serialPort becomes null; while initialized is false it idles in
            // 10 ms steps.
            while (serialPort != null) {
                try {
                    if (!initialized) {
                        Thread.sleep(10);
                        continue;
                    }
                    // Queues are drained in a fixed priority: sendQueue first, then cmdQueue0, then
                    // cmdQueue2, then cmdQueue1. Only one command is on the bus at a time.
                    CanCommand pkt = sendQueue.poll();
                    if (pkt == null) {
                        pkt = cmdQueue0.poll();
                    }

                    if (pkt == null) {
                        pkt = cmdQueue2.poll();
                    }

                    if (pkt == null) {
                        pkt = cmdQueue1.poll();
                    }

                    if (pkt != null) {
                        int delay = pkt.getTimeout();
                        byte[] data = pkt.getData();
                        // A fresh latch is created for each command before it is sent, so an
                        // answer counted down earlier does not cut this wait short and a quick
                        // answer is not lost. The wait is bounded by the command's own delay.
                        responseLatch = new CountDownLatch(1);
                        serialPort.b(data, data.length);
                        // The owner device records the address and key of the command just sent.
                        DeviceStateBase device = pkt.getOwner();
                        if (device != null) {
                            device.setIdentifiers(pkt.getAddress(), pkt.getKey());
                        }
                        // Sent bytes are logged as hex only in firmware update mode.
                        if (isFirmUpdating) {
                            String dataHexStr = ByteUtils.bytesToHex(data);
                            LogHelper.info(Rs485Port.class, "CmdPoolWriteThread-sendCmdStr:" + dataHexStr);
                        }
                        // 等待应答或超时后再发下一条命令
                        responseLatch.await(delay, TimeUnit.MILLISECONDS);
                    }
                    // A 10 ms pause after every pass, sent or not, keeps the loop from spinning
                    // when all queues are empty.
                    Thread.sleep(10);
                } catch (NullPointerException e) {
                    LogHelper.exception(Rs485Port.class, "CmdPoolWriteThread-NullPointerException:", e);
                } catch (InterruptedException e) {
                    LogHelper.exception(Rs485Port.class, "CmdPoolWriteThread-InterruptedException:", e);
                } catch (Exception e) {
                    LogHelper.exception(Rs485Port.class, "CmdPoolWriteThread-Exception:", e);
                }
            }
        }
    }


    /**
     * 定义读线程，收集串口数据，读不到数据时将已收到的一帧校验后分发
     */
    public class ReadThread extends Thread {
        /**
         * Each read copies at most 1024 bytes here before they are appended to receiveBuffer.
         */
        public byte[] buffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            while (serialPort != null) {
                try {
                    // The return value of serialPort.a is taken as the count of bytes placed in
                    // buffer. Zero or less marks the end of a frame.
                    int counts = serialPort.a(buffer, buffer.length);

                    if (counts > 0) {
                        for (int i = 0; i < counts; i++) {
                            receiveBuffer.add(buffer[i]);
                        }
                    } else {
                        // Frames shorter than five bytes are discarded, which also ensures the
                        // indexes 0 to 3 read by the dispatch code exist.
                        if (receiveBuffer.size() >= 5) {
                            //  此处假设一次受到完整串的数据
                            int size = receiveBuffer.size();
                            byte[] datas = new byte[size];
                            for (int i = 0; i < receiveBuffer.size(); i++) {
                                datas[i] = receiveBuffer.get(i);
                            }
                            if (isFirmUpdating) {
                                String datasHexStr = ByteUtils.bytesToHex(datas);
                                LogHelper.info(Rs485Port.class, "ReadThread-receive:" + datasHexStr);
                            }
                            // The last two bytes carry the CRC, checked over every byte before
                            // them. A bad frame is dropped and the writer waits out its command's
                            // timeout.
                            short recCrc = readCrc16(datas);
                            short validCrc = ChecksumUtil.computeChecksum(datas, size - 2);
                            if (recCrc == validCrc) {
                                // 确认收到了数据包后处理
                                dispatchReceived(datas);
                                responseLatch.countDown();
                            }
                        }
                        // Emptied whether or not the frame was used, so the next frame starts
                        // clean.
                        receiveBuffer.clear();
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // A partial frame is dropped on errors rather than joined to later bytes.
                    receiveBuffer.clear();
                    LogHelper.exception(Rs485Port.class, "ReadThread-InterruptedException:", e);
                } catch (Exception e) {
                    receiveBuffer.clear();
                    LogHelper.exception(Rs485Port.class, "ReadThread-Exception:", e);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    /**
     * 解析模块树应答帧（第2~4字节为 FF 80 03），是则处理并返回true
     *
     * @return
     */
    public final boolean handleCommandFrame(byte[] datas) {
        // A frame with other bytes here returns false, so dispatchReceived goes on to its own
        // matching. A matching frame is claimed even when too short to hold the length at bytes 4
        // and 5.
        if (datas[1] == (byte) 0xFF && datas[2] == (byte) 0x80 && datas[3] == (byte) 0x03) {
        } else {
            return false;
        }
        if (datas.length < 6) {
            return true;
        }
        short value = ByteUtils.bytesToShort(new byte[]{datas[4], datas[5]});
        int num=0;
        int moduleType = 0;
        // 长度能被15整除为15字节一项的格式，否则为64字节一项
        if (value % 15 == 0) {
            num=value / 15;
            moduleType = 1;
        } else {
            num=value / 64;
        }
        for (int i = 0; i < num; i++) {
            // For the 15-byte format, entry i's name and version fields are read from offsets
            // 10+15i to 18+15i, so at least 19+15i bytes are required. For the 64-byte format,
            // entry i needs its 30 info bytes at 39+64i, so i=1 needs 133 bytes. The loop stops at
            // the first entry that does not fit.
            int offset = i * 15;
            int required = moduleType != 0 ? (19 + offset) : (39 + (i * 64) + 30);
            if (datas.length < required) {
                break;
            }
            // datas[offset + 10] indexes seriesNames. A byte of 0x80 or more is negative in Java,
            // so such entries are skipped along with out-of-range values.
            if (moduleType != 0 && (datas[offset + 10] < 0 || datas[offset + 10] >= seriesNames.length)) {
                continue;
            }
            DeviceVersionNode devTreeNode = new DeviceVersionNode();
            byte[] addr = new byte[3];
            // The 3-byte address sits at 7+15i in the short format and at 36+64i in the long one.
            System.arraycopy(datas, moduleType != 0 ? (7 + (i * 15)) : (36 + (i * 64)), addr, 0, 3);
            byte[] data = new byte[30];
            if (moduleType != 0) {
                String moduleTypeStr = seriesNames[datas[offset + 10]];
                // The three version bytes form an int with a zero high byte.
                int verValue = ByteUtils.bytesToInt(new byte[]{0, datas[offset + 11], datas[offset + 12], datas[offset + 13]});
                // 求版本
                int ivb=verValue/100;//版本号
                int bvb=verValue%100;//版本号
                // Example: 1234 splits into 12 and 34, written as "12 34"; 1205 gives "12 05".
                String versionStr=ivb+" "+String.format("%02d",bvb);
                // The text joins the series name, version, two more numeric fields and a build
                // tag. It is copied into the 30-byte block, cut off if longer and left zero-padded
                // if shorter.
                String txData = moduleTypeStr + versionStr + "." + String.format("%02d", datas[offset + 14]) + "." + String.format("%04d", ByteUtils.bytesToShort(new byte[]{datas[offset + 15], datas[offset + 16]}));
                txData += " b" + String.format("%02d", datas[offset + 17]) + "." + String.format("%02d", datas[offset + 18]);
                byte[] txBytes = txData.getBytes();
                System.arraycopy(txBytes, 0, data, 0, Math.min(txBytes.length, data.length));
            } else {
                // In the long format the 30 info bytes are taken as they are.
                System.arraycopy(datas, 39 + (i * 64), data, 0, 30);
            }
            devTreeNode.setAddress(addr);
            devTreeNode.setVersionBytes(data);
            // The address value shifted right by 8 bits is the port key used for the device tree,
            // the counters and the devices map.
            int key = ByteUtils.bytesToInt(addr) >> 8;
            PacketSender.getInstance().putDeviceTree(key, devTreeNode);
            if (faults.get(key) != null) {
                faults.get(key).set(0);
            }
            DeviceStateBase device = devices.get(key);
            if (device != null) {
                // 收到了数据则上报在位状态
                device.updateConnectState(3, key, true);
                // A device with a bound address is also handed a freshly built packet through
                // dispatchToDevice.
                Integer bindAddress = MainService.getInstance().getPacketTypeMap().get(key);
                if (bindAddress != null) {
                    device.dispatchToDevice(key, device.buildPacket(key, bindAddress));
                }
            }
        }
        return true;
    }

    /**
     * 分发校验通过的数据包
     *
     * @param datas
     */
    public final void dispatchReceived(byte[] datas) {
        // In firmware update mode, frames starting with one of four command bytes go to the
        // ControlDevice under key 23808 if it exists. Every other frame, and these when that
        // device is absent, goes to analysePacket.
        if (isFirmUpdating) {
            // 升级模式下，特定命令字交给23808号设备处理，其余走升级处理
            if (datas[0] == 62 || datas[0] == -47 || datas[0] == -31 || datas[0] == -15) {
                ControlDevice controlDevice = (ControlDevice) devices.get(23808);
                if (controlDevice != null) {
                    controlDevice.handleCommandResult(2, 0, 0, datas);
                    return;
                }
            }
            analysePacket(datas);
            return;
        }
        // Module-tree frames are consumed here and never reach the port matching below.
        if (handleCommandFrame(datas)) {
            return;
        }
        byte oriCmd = datas[0];  // 模块回复的是原命令
        // 按命令字查找对应端口的设备
        if (oriCmd != 0x7e) {
            // Each port whose byte list holds the command byte gets the frame, so a byte shared by
            // several ports reaches all of them.
            for (Integer key : extraTreeData.keySet()) {
                List<Byte> keyBytes = extraTreeData.get(key);
                if (keyBytes != null && keyBytes.contains(oriCmd)) {
                    DeviceStateBase device = devices.get(key);
                    if (device != null) {
                        // A second byte above 0x80 sends the frame to onAckByte; otherwise it is
                        // passed on as a command result for this port.
                        if ((datas[1] & 0XFF) > 0X80) {
                            device.onAckByte(datas);
                        } else {
                            device.handleCommandResult(2, key, 0, datas);
                        }
                        if (faults.get(key) != null) {
                            faults.get(key).set(0);
                        }
                    }
                }
            }
        } else {
            oriCmd = datas[1];  // 读ACK响应
            for (Integer key : extraTreeData.keySet()) {
                List<Byte> keyBytes = extraTreeData.get(key);
                if (keyBytes != null && keyBytes.contains(oriCmd)) {
                    DeviceStateBase device = devices.get(key);
                    if (device != null) {
                        // In this layout the command is byte 1, and byte 3 is tested against 0x80,
                        // with onAckByte6 handling the high case.
                        if ((datas[3] & 0XFF) > 0X80) {
                            device.onAckByte6(datas);
                        } else {
                            device.handleCommandResult(2, key, 0, datas);
                        }
                        if (faults.get(key) != null) {
                            faults.get(key).set(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 对各端口的设备执行启动处理
     */
    public final void resetAllDevices() {
        // Runs after the threads are started; each port's device, where present, gets
        // ensureBuffers.
        if (MainService.getInstance() == null || comPorts == null) {
            return;
        }
        for (int i = 0; i < comPorts.length; i++) {
            int bindCanId = comPorts[i];
            DeviceStateBase device = devices.get(bindCanId);
            if (device != null) {
                device.ensureBuffers();
            }
        }
    }

}
