/*
 * Drives an RS-485 serial link on /dev/ttyS4 for a set of device channels, one process-wide
 * instance reached through getInstance. initPort posts an open message to the handler.
 * openSerialPort loads the devices, builds the per-channel command table and address routes, then
 * starts the reader, writer and schedule threads. The schedule thread queues each channel's
 * pending command every timeoutMs and counts misses. The writer sends one queued command at a time
 * and waits on responseLatch. The reader splits bytes into frames at read gaps, checks each
 * frame's CRC, routes valid frames to the owning device and releases the writer.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.bms.ControlDevice;
import app.protocol.CanCommand;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.packet.ChecksumUtil;
import app.power.ByteUtils;
import app.power.LogHelper;

public class RS4851Port extends BurnPort {
    /**
     * Cleared on connect along with the other buffers.
     */
    public ConcurrentLinkedQueue<byte[]> rawQueue = new ConcurrentLinkedQueue<>();
    /**
     * Bytes gathered since the last read gap. Only the read thread fills and empties it; the next
     * gap turns it into a frame.
     */
    public List<Byte> byteBuffer = new ArrayList<>();

    public ReadThread readThread;
    public WriteThread writeThread;
    /**
     * Schedule period in ms: the sum of all pending command timeouts, rounded up to whole seconds
     * by onStop.
     */
    public int timeoutMs;
    /**
     * The command polled for each channel id, filled by onStop and replaced by onPacketReceived.
     */
    public HashMap<Integer, CanCommand> pendingCmds = new HashMap<>();
    /**
     * Per-channel count of polls without a reply. A valid reply, a tree report or a send-progress
     * callback sets it back to 0.
     */
    public HashMap<Integer, AtomicInteger> sendCounts = new HashMap<>();

    public int[] portIds = null;
    public HashMap<Integer, DeviceStateBase> devices = new HashMap<>();
    public HashMap<Integer, Integer> retryCounts = new HashMap<>();
    /**
     * Recreated by the writer before each send and counted down by the reader on each valid frame.
     */
    public CountDownLatch responseLatch = new CountDownLatch(1);
    public CountDownLatch scheduleLatch = new CountDownLatch(1);
    public ScheduleThread scheduleThread = null;

    public static volatile RS4851Port instance;
    public int portBaudRate;

    public RS4851Port(Context context) {
        super(context);
        LogHelper.info(getClass(), "RS4851Port-构造函数");
    }

    /**
     * Double-checked locking on the volatile field, so threads racing here share a single
     * instance. Later calls ignore their context.
     */
    public static RS4851Port getInstance(Context context) {
        // 已经存在单例则不创建；
        if (instance == null) {
            synchronized (RS4851Port.class) {
                if (instance == null) {
                    instance = new RS4851Port(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onConnected() {
        // Drops pending open-retry and other handler messages, so a stale retry cannot reopen the
        // port after the reset below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        retryCounts.clear();
        pendingCmds.clear();
        sendCounts.clear();
        devices.clear();
        cmdQueue1.clear();
        cmdQueue2.clear();
        cmdQueue0.clear();
        rawQueue.clear();
        byteBuffer.clear();
        cookPayload.clear();
        treeIdBytes.clear();
        treePathBytes.clear();
        devTree.clear();
        targetDevIds.clear();
        devAddrMap.clear();
        this.portIds = null;
        comAddrMap.clear();
    }

    /**
     * Handles a device tree report, marked by bytes FF 80 03 at index 1 to 3, and returns true.
     * Every other frame returns false and is left to the caller. Each node is stored with
     * PacketSender, clears its channel's miss count and marks its device connected.
     */
    public final boolean handleReport(byte[] data) {
        // 读取设备树
        if (data[1] == (byte) 0xFF && data[2] == (byte) 0x80 && data[3] == (byte) 0x03) {
            int nodeCnt;
            boolean isNewVersion = false;
            // The length field picks the layout. A value divisible by 15 means 15-byte nodes, so
            // 45 gives 3 nodes. Any other value means 64-byte nodes, so 128 gives 2. A value
            // divisible by both, such as 960, takes the 15-byte layout and gives 64 nodes.
            short value = ByteUtils.bytesToShort(new byte[]{data[4], data[5]});
            if (value % 15 == 0) {
                isNewVersion = true;
                nodeCnt = value / 15;
            } else {
                nodeCnt = value / 64;
            }

            for (int i = 0; i < nodeCnt; i++) {
                DeviceVersionNode devTreeNode2 = new DeviceVersionNode();
                byte[] code = new byte[3];
                if (isNewVersion) {
                    // In the 15-byte layout each node starts at 7 + 15*i. The 3 code bytes come
                    // first, followed by chip type, three version bytes, table number, two detail
                    // bytes, bus and address.
                    int offset = 15 * i;
                    System.arraycopy(data, 7 + offset, code, 0, 3);
                    //名字
                    byte[] name = new byte[30];
                    String dataStr = "";
                    //芯片类型
                    dataStr += seriesNames[data[offset + 10]];
                    //Version
                    byte[] version = new byte[4];
                    version[0] = 0x00;
                    version[1] = data[offset + 11];
                    version[2] = data[offset + 12];
                    version[3] = data[offset + 13];
                    int verValue = ByteUtils.bytesToInt(version);
                    // The version is shown as hundreds, then two digits. A value of 123 becomes "1
                    // 23.".
                    dataStr += (verValue / 100) + " " + String.format("%02d", (verValue % 100)) + ".";
                    //表号
                    dataStr += String.format("%02d", data[offset + 14]) + ".";
                    //细节表号
                    byte[] detailNo = new byte[2];
                    detailNo[0] = data[offset + 15];
                    detailNo[1] = data[offset + 16];
                    short detailNoIntValue = ByteUtils.bytesToShort(detailNo);
                    dataStr += String.format("%04d", detailNoIntValue) + " b";
                    //BUS
                    dataStr += String.format("%02d", data[offset + 17]) + ".";
                    //地址
                    dataStr += String.format("%02d", data[offset + 18]);

                    // The text is copied into a fixed 30-byte name field. Any unused bytes stay
                    // zero.
                    System.arraycopy(dataStr.getBytes(), 0, name, 0, dataStr.getBytes().length);

                    devTreeNode2.setAddress(code);
                    devTreeNode2.setVersionBytes(name);
                } else {
                    // In the 64-byte layout the code sits at 36 + 64*i and the 30-byte name
                    // follows it directly.
                    System.arraycopy(data, 36 + (64 * i), code, 0, 3);
                    //名字
                    byte[] name = new byte[30];
                    System.arraycopy(data, 39 + (64 * i), name, 0, 30);

                    devTreeNode2.setAddress(code);
                    devTreeNode2.setVersionBytes(name);
                }
                int devId = ByteUtils.bytesToInt(code) >> 8;
                PacketSender.getInstance().putDeviceTree(devId, devTreeNode2);

                if(sendCounts.get(devId)!=null){
                    sendCounts.get(devId).set(0);
                }

                DeviceStateBase deviceStateBase = devices.get(devId);
                if (deviceStateBase != null) {
                    deviceStateBase.updateConnectState(1, devId, true);
                    // When a packet type is registered for the device, the device is also handed a
                    // freshly built packet.
                    Integer packetType = MainService.getInstance().getPacketTypeMap().get(devId);
                    if (packetType != null) {
                        deviceStateBase.dispatchToDevice(devId, deviceStateBase.buildPacket(devId, packetType));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the local device map with the service's map. If the service is not running, the old
     * map stays.
     */
    public final void loadDevices() {
        if (MainService.getInstance() != null)
            devices = MainService.getInstance().getDevices();
    }

    /**
     * lastPos is reset here because the open handler uses it to count attempts. Clearing
     * initialized lets that handler try again.
     */
    public void initPort(int bandRate, int[] portIds) {
        this.portBaudRate = bandRate;
        this.portIds = portIds;
        this.initialized = false;
        this.lastPos = 0;
        // 打开串口
        handler.sendEmptyMessage(16776960);

        LogHelper.info(getClass(), "initPort-bandrate:" + portBaudRate);
    }

    /**
     * 生成通道与接收地址表;
     */
    public final void buildRouteMap() {
        // For each configured channel that has a device, stores the address bytes that channel
        // answers to. dispatchReceived uses these lists to route frames. Channels without a device
        // get no entry, so their frames are dropped.
        extraTreeData.clear();
        DeviceStateBase device;
        for (int i = 0; this.portIds != null && i < portIds.length; i++) {
            //生成该channel id可接收的地址
            device = this.devices.get(this.portIds[i]);
            if (device != null) {
                extraTreeData.put(portIds[i], device.getByteListFor(portIds[i]));
            }
        }
    }

    /**
     * Rebuilds the polling table. Each channel that has a device and a registered packet type gets
     * one command, either the device's stored packet or a new one, and a miss counter set to 0.
     */
    @Override
    public void onStop() {
        pendingCmds.clear();
        sendCounts.clear();

        timeoutMs = 0;
        if (null == this.portIds) return;
        for (int i = 0; i < portIds.length; i++) {
            DeviceStateBase deviceStateBase = devices.get(portIds[i]);
            if (null != deviceStateBase) {
                Integer packetType = MainService.getInstance().getPacketTypeMap().get(portIds[i]);
                if (null != packetType) {
                    CanCommand canCommand = deviceStateBase.getPacket(packetType) != null ? deviceStateBase.getPacket(packetType) : deviceStateBase.buildPacket(portIds[i], packetType);
                    if (canCommand != null) {
                        timeoutMs += canCommand.getTimeout();
                        pendingCmds.put(portIds[i], canCommand);
                        sendCounts.put(portIds[i], new AtomicInteger(0));
                    }
                }
            }
        }
        // Rounds the total up to whole seconds. Timeouts of 800 and 1500 add up to 2300, which
        // becomes 3000; 2000 stays as it is. With no commands the total stays 0.
        if (timeoutMs % 1000 != 0) {
            timeoutMs = (timeoutMs / 1000 + 1) * 1000;
        }
    }

    @Override
    public void onInit() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // 打开串口，最多尝试3次
                        case 16776960: {
                            // Each message makes one open attempt while the port is not
                            // initialized, then schedules a recheck one second later. Once lastPos
                            // passes 3, no further attempt is made and no new message is posted. A
                            // success sets initialized, so the pending recheck does nothing.
                            if (!initialized) {
                                lastPos++;
                                if (lastPos <= 3) {
                                    openSerialPort();
                                    sendEmptyMessageDelayed(16776960, 1000);
                                }
                            }
                            break;
                        }
                        case 16776961:

                        case 16776963:

                        case 16776964:

                        case 16776965:

                        case 16776966:

                        case 16776967:

                        case 16776968:

                        case 16776969:

                        case 16776970:

                        // These message codes all share the timeout path and pass their code
                        // through.
                        case 16776971: {
                            handleTimeout(msg.what);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged and the handler keeps running, so one failed message
                    // does not stop later retries.
                    LogHelper.exception(RS4851Port.class, "mHandler-handleMessage:", e);
                }
            }
        };
    }

    /**
     * Routes one CRC-checked frame. During a firmware update, frames that begin with 3E, D1, E1 or
     * F1 go to the control device held under id 23808. If that device is missing, they fall
     * through to analysePacket like any other frame.
     */
    public final void dispatchReceived(byte[] data) {
        if (isFirmUpdating) {
            if (data[0] == 0x3E || data[0] == (byte) 0xD1 || data[0] == (byte) 0xE1 || data[0] == (byte) 0xF1) {
                DeviceStateBase deviceStateBase = devices.get(23808);
                if (deviceStateBase != null) {
                    ((ControlDevice) deviceStateBase).handleCommandResult(2, 0, 0, data);
                    return;
                }
            }
            this.analysePacket(data);
            return;
        }
        // Tree reports are handled first, so later routing never sees them.
        if (handleReport(data)) {
            return;
        }
        DeviceStateBase deviceStateBase;
        byte first = data[0];
        // Without a leading 7E, the address is byte 0 and byte 1 tells progress from result. With
        // 7E, the address is byte 1 and byte 3 is checked instead. In both layouts a value above
        // 0x80 counts as progress.
        if (first != 0x7E) {
            // Every channel whose address list holds the byte gets the frame. An address shared by
            // two channels reaches both devices and resets both miss counters.
            for (int tempId : extraTreeData.keySet()) {
                List<Byte> value = extraTreeData.get(tempId);
                if (value == null) continue;
                if (value.contains(first)) {
                    deviceStateBase = this.devices.get(tempId);
                    if (deviceStateBase != null) {
                        //收到了
                        if ((data[1] & 0xFF) > 0x80) {//属于进度
                            deviceStateBase.onAckByte(data);
                        } else {
                            deviceStateBase.handleCommandResult(2, tempId, 0, data);
                        }
                        if(sendCounts.get(tempId)!=null)
                         sendCounts.get(tempId).set(0);
                    }
                }
            }
        } else {
            byte second = data[1];
            for (int tempId : extraTreeData.keySet()) {
                List<Byte> value = extraTreeData.get(tempId);
                if (value == null) continue;
                if (value.contains(second)) {

                    deviceStateBase = this.devices.get(tempId);
                    if (deviceStateBase != null) {
                        //收到了
                        if ((data[3] & 0xFF) > 0x80) {//属于进度
                            deviceStateBase.onAckByte6(data);
                        } else {
                            deviceStateBase.handleCommandResult(2, tempId, 0, data);
                        }
                        if(sendCounts.get(tempId)!=null)
                        sendCounts.get(tempId).set(0);
                    }
                }
            }
        }

    }

    /**
     * One scheduling round. Polling is skipped during a firmware update. For each channel with
     * both a command and a device, the miss count rises by one per round. Counts 1 to 4 queue the
     * command. At 5 the command is queued only while the device state is 1. At 6 the channel is
     * marked disconnected and the count starts over. A replying device is reset to 0 and never
     * reaches 6.
     */
    public final void pollDeviceChannels() {
        if (this.portIds == null) return;
        if (isFirmUpdating) return;
        for (int i = 0; i < portIds.length; i++) {
            CanCommand tmpCommand = pendingCmds.get(portIds[i]);
            DeviceStateBase deviceStateBase = devices.get(portIds[i]);
            if (tmpCommand != null && deviceStateBase != null)
                tmpCommand.setAddress(portIds[i]);
            if (tmpCommand != null && deviceStateBase != null) {
                if (null != sendCounts.get(portIds[i])) {
                    int count = sendCounts.get(portIds[i]).incrementAndGet();
                    if (count < 5 || deviceStateBase.getStateValue(portIds[i]) == 1)
                        this.enqueue(1, tmpCommand);
                    if (count > 5) {
                        deviceStateBase.updateConnectState(1, portIds[i], false);
                        sendCounts.get(portIds[i]).set(0);
                    }
                }
            }
            // The update event fires for every channel that has a device and a packet type,
            // whether or not a command went out.
            if(devices.get(portIds[i]) != null){
                Integer packetType = MainService.getInstance().getPacketTypeMap().get(portIds[i]);
                if(packetType != null)
                    devices.get(portIds[i]).onUpdateEvent(portIds[i], packetType);
            }
        }

    }

    /**
     * Starts the schedule thread at most once per instance. Nothing is started while no channels
     * are configured. A failed start clears the field, so a later call can try again.
     */
    public final void startCircleTask() {
        if (this.portIds == null) return;
        if (null != scheduleThread) return;
        if (this.portIds.length > 0) {
            try {
                scheduleThread = new ScheduleThread();
                scheduleThread.start();
            } catch (Exception e) {
                scheduleThread = null;
                LogHelper.exception(getClass(), "startCircleTask-Exception;", e);
            }
        }
    }

    public class ReadThread extends Thread {
        /**
         * 1024-byte scratch area reused on every read. Frames are assembled in byteBuffer, not
         * here.
         */
        public byte[] readBuffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    // Returning ends the thread. openSerialPort starts a new one once it sees this
                    // thread terminated.
                    if (serialPort == null) return;
                    int size = serialPort.a(readBuffer, readBuffer.length);
                    //处理buffer
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            byteBuffer.add(readBuffer[i]);
                        }
                    } else {
                        // Fragments shorter than 5 bytes are thrown away unchecked.
                        if (byteBuffer.size() >= 5) {
                            byte[] cook = new byte[byteBuffer.size()];
                            for (int i = 0; i < byteBuffer.size(); i++) {
                                cook[i] = byteBuffer.get(i);
                            }
                            if (isFirmUpdating) {
                                String dataStr = ByteUtils.bytesToHex(cook);
                                LogHelper.info(RS4851Port.class, "ReadThread-receive:" + dataStr);
                            }
                            //判断校验和
                            short recCrc = readCrc16(cook);
                            short validCrc = ChecksumUtil.computeChecksum(cook, cook.length - 2);
                            if (recCrc == validCrc) {
                                dispatchReceived(cook);
                                responseLatch.countDown();
                            }
                        }
                        // The buffer is cleared after every gap, whether the frame was valid or
                        // not, so the next frame starts empty.
                        byteBuffer.clear();
                    }

                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    byteBuffer.clear();
                    LogHelper.exception(RS4851Port.class, "CmdPoolThread-InterruptedException:", e);
                } catch (Exception ex) {
                    byteBuffer.clear();
                    LogHelper.exception(RS4851Port.class, "CmdPoolThread-Exception:", ex);
                }
            }
        }
    }

    /**
     * Sends queued commands one at a time for as long as the port object exists.
     */
    public class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                // 当串口存在时一致循环发送；
                if (serialPort == null)
                    break;

                try {
                    CanCommand pack = null;
                    int timeOut = 0;
                    // Nothing is taken from the queues until the port is open. The order checked
                    // is sendQueue first, then queue 0, queue 2 and queue 1.
                    if (initialized) {
                        if (pack == null)
                            pack = sendQueue.poll();
                        if (pack == null)
                            pack = cmdQueue0.poll();
                        if (pack == null)
                            pack = cmdQueue2.poll();
                        if (pack == null)
                            pack = cmdQueue1.poll();
                    }
                    if (pack != null) {
                        //当队列有命令就直接发送；
                        timeOut = pack.getTimeout();
                        byte[] temp = pack.getData();
                        // Only one command is in flight at a time. The latch is made before the
                        // send, so a quick reply is not lost, and the writer blocks until a valid
                        // frame arrives or the command's timeout runs out.
                        responseLatch = new CountDownLatch(1);
                        serialPort.b(temp, temp.length);
                        DeviceStateBase device = pack.getOwner();
                        if(device!= null){
                            // The owning device is told the address and key of the command just
                            // sent.
                            device.setIdentifiers(pack.getAddress(),pack.getKey());
                        }

                        if (isFirmUpdating) {
                            String dataStr = ByteUtils.bytesToHex(temp);
                            LogHelper.info(RS4851Port.class, "CmdPoolWriteThread-sendCmdStr:" + dataStr);
                        }

                        //等待应答，最长为命令超时时间
                        responseLatch.await(timeOut, TimeUnit.MILLISECONDS);
                    }
                    Thread.sleep(10);
                } catch (NullPointerException np) {
                    LogHelper.exception(RS4851Port.class, "CmdPoolWriteThread-NullPointerException:", np);
                } catch (InterruptedException e) {
                    LogHelper.exception(RS4851Port.class, "CmdPoolWriteThread-InterruptedException:", e);
                } catch (Exception ex) {
                    LogHelper.exception(RS4851Port.class, "CmdPoolWriteThread-Exception:", ex);
                }
            }
        }
    }

    public class ScheduleThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    while (true) {
                        //发送任务
                        pollDeviceChannels();
                        // Waits up to timeoutMs between rounds, or less if the latch is released.
                        // Once released, later awaits return at once. The inner loop runs again
                        // after any exception, since the outer loop catches and restarts it.
                        scheduleLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
                    }
                } catch (NullPointerException np) {
                    LogHelper.exception(RS4851Port.class, "ScheduleTaskThread-NullPointerException:", np);
                } catch (Exception e) {
                    LogHelper.exception(RS4851Port.class, "ScheduleTaskThread-Exception:", e);
                }
            }
        }
    }

    /**
     * Has each configured device set up its buffers. Returns early while the service or the
     * channel list is missing.
     */
    public final void startDeviceChannels() {
        if (MainService.getInstance() == null) return;
        if (this.portIds == null) return;
        for (int i = 0; i < portIds.length; i++) {
            DeviceStateBase device = devices.get(portIds[i]);
            if (device != null) {
                device.ensureBuffers();
            }
        }
    }

    public final void openSerialPort() {
        try {
            // An already open port is reused. A missing device file returns without setting
            // initialized, so the handler's next message tries again.
            if (serialPort == null) {
                File device = new File("/dev/ttyS4");
                if (!device.exists()) {
                    LogHelper.error(getClass(), "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(device, portBaudRate, 0, 0);
            }
            // The order matters. The device map must be loaded before onStop and buildRouteMap
            // look up channels, and threads start only after the tables exist.
            this.initialized = true;
            loadDevices();
            onStop();
            buildRouteMap();
            // A terminated thread cannot be started again, so a new one takes its place.
            if (null == readThread || readThread.getState() == Thread.State.TERMINATED) {
                readThread = new ReadThread();
                readThread.setName("RS4851LRead");
                readThread.start();
            }
            if (null == writeThread || writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = new WriteThread();
                writeThread.setName("RS4851LWrite");
                writeThread.start();
            }
            LogHelper.info(getClass(), "OpenSerial-Open Success");
            startCircleTask();

            startDeviceChannels();
        } catch (SecurityException e) {
            // Every failure clears initialized, so the open handler will retry within its
            // three-attempt limit.
            this.initialized = false;
            LogHelper.exception(getClass(), "OpenSerial-SecurityException:", e);
        } catch (IOException e) {
            this.initialized = false;
            LogHelper.exception(getClass(), "OpenSerial-IOException:", e);
        } catch (Exception e) {
            this.initialized = false;
            LogHelper.exception(getClass(), "OpenSerial-Exception:", e);
        }
    }

    @Override
    public void onPacketReceived(int devId, CanCommand canCommand) {
        if (pendingCmds != null) {
            pendingCmds.put(devId, canCommand);
        }
    }

    @Override
    public void onSendProgress(int devId) {
        if (sendCounts.get(devId) != null) {
            sendCounts.get(devId).set(0);
        }
    }
}
