/*
 * Burns firmware into devices over a framed command link, and loads history records for the known
 * devices. startFirmwareUpdate reads the image and posts a start message. Each send method builds
 * a frame, queues it on sendQueue and posts a timeout message to handler. handleTimeout answers
 * that message by resending the step or by reporting failure. analysePacket routes each reply, by
 * burnType, to analyseFirmwareUpdatePac or analyseFirmwareUpdate, which cancel the pending timeout
 * and send the next command, so the burn moves forward only on replies and timeouts.
 * reportProgress and reportStatus publish the outcome, and loadHistorySince chains a query through
 * parseDeviceData into buildDataPackets.
 */
package app.device.control;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bms.DeviceConfigHandler;
import app.bms.McuVersionController;

import app.obrotra.SocketObroTra;

import app.packet.ChecksumUtil;
import app.packet.FrameCodec;
import app.packet.PacketCodec;
import app.packet.PacketUtil;

import app.power.ByteUtils;
import app.power.LogHelper;

import app.protocol.CanCommand;
import app.protocol.DataItem;
import app.protocol.DevTreeNode;
import app.protocol.FirmwareInfo;
import app.protocol.HistoryPacket;

public abstract class BurnPort {
    /**
     * Read cursor into a device-tree reply, shared by analyseDevTree and the recursive
     * searchDevTreeLevel; each parsed node moves it forward 15 bytes.
     */
    public int parseIndex;
    public FirmwareInfo firmwareInfo;
    public int baudRate;
    /**
     * History packets that buildDataPackets adds in ascending time order; loadHistorySince creates
     * the list on first use and reads its last entry's start time.
     */
    public LinkedList<HistoryPacket> pendingPackets;
    public HistoryPacket currentPacket;
    public SerialPort serialPort;
    public int burnTargetId;
    /**
     * Receives every timeout message that the send methods post and that handleTimeout later
     * handles; it must be set before startFirmwareUpdate or any send runs.
     */
    public Handler handler;
    /**
     * Reused by reportProgress, which clears and refills it on each call instead of allocating a
     * new map.
     */
    public HashMap<Integer, byte[]> progressParams;
    /**
     * Copied into the resume frames (exactly 32 bytes) and into sendStartBurn's frame, so it must
     * hold at least 32 bytes.
     */
    public byte[] secKey;
    /**
     * Count of acknowledged firmware chunks. Type 0 takes it from the device's data and resume
     * replies; type 1 increments it in advanceProgress and derives it in checkSendComplete.
     */
    public int packageIndex;
    /**
     * For burn type 0, the whole image including its header; for type 1, only the bytes after the
     * 30-byte header, which are sent in chunks starting at sendOffset.
     */
    public byte[] firmwareData;
    public int treeAnalysed;
    /**
     * Rate argument that handleTimeout resends on a rate-command timeout; the type-0 reply handler
     * sets it to 3 before each rate command.
     */
    public byte rateCode;
    /**
     * Length of the last chunk buildDataUpdatePacket produced, excluding its 4-byte offset prefix;
     * advanceProgress and the end-of-data checks add it to sendOffset.
     */
    public int packetLen;
    /**
     * Address byte of the device being burned; it is the first field of every status and progress
     * report.
     */
    public byte currentDevId;
    /**
     * Six hex characters built from three bytes of the target id; it is compared with node ids
     * while the device tree is parsed.
     */
    public String burnDevId;
    /**
     * Blocks enqueue while a burn runs. Every success path, failure path and caught exception
     * clears it, and startFirmwareUpdate refuses to start while it is set.
     */
    public boolean isFirmUpdating = false;
    /**
     * Per-step retry counters that handleTimeout reads. Each is zeroed just before its step's
     * first send, so every step gets its full retry budget.
     */
    public int treeRetryCount = 0;
    public int addrRetryCount = 0;
    public int cookRetryCount = 0;
    public int dataRetryCount = 0;
    public int finishRetryCount = 0;
    public int activeRetryCount = 0;
    public int authRetryCount = 0;
    public int rateSetRetryCount = 0;
    public int breakpointRetryCount = 0;
    /**
     * Device address byte used in most frames. It starts as the same value the broadcast handshake
     * sends, and is replaced by comAddrMap in startFirmwareUpdate or by an address reply.
     */
    public byte comAddr = -2;
    /**
     * Largest chunk buildDataUpdatePacket will cut. It is reset to 256 at a type-1 start and then
     * overwritten with the size the device returns in its start-burn reply.
     */
    public int maxSendBytes = 0x100;
    /**
     * Offset into firmwareData of the next chunk to send. The device acknowledges by echoing this
     * offset, and advanceProgress moves it forward only on a match.
     */
    public int sendOffset = 0;
    public int sentCount = 0;
    /**
     * Counts baud switches after address queries are exhausted; because it is tested with a
     * pre-increment below 2, only one switch is tried per burn.
     */
    public int switchBaudCount = 0;
    /**
     * Set when a parsed node id equals burnDevId, so a later failure can report status 18 (target
     * present but no match) instead of 11.
     */
    public boolean targetFound = false;
    /**
     * Sticky flag set by checkBurnOkReboot; advanceTarget adds status 19 when the burn ends. It is
     * cleared only at a type-1 start.
     */
    public boolean rebootNeeded = false;
    public String firmwareName = "";
    /**
     * Indexed by firmwareId when checking the type-0 tree reply. The empty entry at 0 matches at
     * position 0 of any string.
     */
    public String[] seriesNames = {"", "Tiger", "Alpha", "Omega", "Beta", "Sigma", "Theta", "Gamma", "Koala", "Kappa", "Delta", "Zeta"};
    public boolean forceBurn = false;
    /**
     * Id path sent in sendStartBurn: the root's 3-byte id followed by the 3-byte ids from below
     * the root down to the target.
     */
    public List<Byte> cookPayload = new ArrayList<>();
    /**
     * The root node's 3-byte id, taken from the tree reply by analyseDevTree.
     */
    public List<Byte> treeIdBytes = new ArrayList<>();
    /**
     * Ids from below the root down to the target, filled by searchTreeNode and cleared before each
     * new target.
     */
    public List<Byte> treePathBytes = new ArrayList<>();
    /**
     * Address bytes of nodes whose version matches the firmware, in tree order; the head is always
     * the target currently being burned.
     */
    public List<Byte> targetDevIds = new ArrayList<>();
    /**
     * Maps a node's address byte to its 3-byte id, so the id can be looked up in devTree to
     * rebuild the path.
     */
    public HashMap<Byte, byte[]> devAddrMap = new HashMap<>();
    /**
     * Tree nodes keyed by their 6-hex-character id; each node stores its parent id, and the root
     * stores an empty string.
     */
    public HashMap<String, DevTreeNode> devTree = new HashMap<>();
    public int[] extraInfo = null;
    public boolean encryptEnabled = false;
    /**
     * Address bytes keyed by the target id shifted right by 8 and cast to short; consulted in
     * startFirmwareUpdate.
     */
    public HashMap<Short, Byte> comAddrMap = new HashMap<>();
    /**
     * Cleared at the start of a type-1 burn so that no earlier raw input carries over.
     */
    public ConcurrentLinkedQueue<byte[]> rawQueue = new ConcurrentLinkedQueue<>();
    /**
     * Three queues filled by enqueue according to its index argument (0, 1, anything else);
     * enqueue refuses to add to them while a burn runs.
     */
    public ConcurrentLinkedQueue<CanCommand> cmdQueue1 = new ConcurrentLinkedQueue<>();
    public ConcurrentLinkedQueue<CanCommand> cmdQueue2 = new ConcurrentLinkedQueue<>();
    public ConcurrentLinkedQueue<CanCommand> cmdQueue0 = new ConcurrentLinkedQueue<>();
    /**
     * Every frame built by the send methods lands here, with duplicates dropped by enqueueSend.
     */
    public ConcurrentLinkedQueue<CanCommand> sendQueue = new ConcurrentLinkedQueue<>();
    public ConcurrentLinkedQueue<CanCommand> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Selects the protocol: 0 uses analyseFirmwareUpdatePac and the plain commands, 1 uses
     * analyseFirmwareUpdate and the secure variants; other values make most timeouts no-ops.
     */
    public int burnType = 0;
    public int portState = 0;
    public boolean initialized = false;
    public int lastPos = 0;
    public int bufferSize = 5120;
    public HashMap<Integer, List<Byte>> extraTreeData = new HashMap<>();
    public Context context;

    /**
     * onInit runs here, before any subclass field initializers, so an override sees those fields
     * unset. Exceptions from onInit are logged instead of thrown, so construction still completes.
     */
    public BurnPort(Context context) {
        try {
            this.context = context;
            onInit();
            clearComAddrMap();
        } catch (Exception e) {
            LogHelper.error(getClass(), "BasePort-Exception:" + e.getMessage());
        }
    }

    /**
     * Static accessors used by the delayed Runnable in analyseFirmwareUpdate to read the address
     * when the Runnable runs, not when it is posted.
     */
    public static byte getComAddr(BurnPort port) {
        return port.comAddr;
    }

    public static void sendAddrCmd(BurnPort port, byte addr) {
        port.sendAddrAssign(addr);
    }

    /**
     * Reads the resume offset from the 4 bytes at i and the chunk limit from the 2 bytes after
     * them. packageIndex becomes offset / limit, so offset 512 with limit 256 gives 2. Returns
     * true when the pending chunk already reaches the end of the firmware.
     */
    public boolean checkSendComplete(int i, byte[] bytes) {
        this.sendOffset = ByteUtils.bytesToInt(new byte[]{bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]});
        LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录开始成功-startSendAddr:" + this.sendOffset);
        this.maxSendBytes = ByteUtils.bytesToInt(new byte[]{0, 0, bytes[i + 4], bytes[i + 5]});
        this.packageIndex = this.sendOffset / this.maxSendBytes;
        if (this.sendOffset + this.packetLen >= this.firmwareData.length) {
            return true;
        }
        return false;
    }

    /**
     * Bytes 1 and 2 hold the payload length, and copying starts at byte 3. A negative length gives
     * an empty array, and a short frame leaves the tail zero-filled.
     */
    public byte[] extractPayload(byte[] bytes) {
        int some = ByteUtils.bytesToShort(new byte[]{bytes[1], bytes[2]});
        byte[] curr = new byte[Math.max(some, 0)];
        for (int i = 3; i < bytes.length && i - 3 < curr.length; i++) {
            curr[i - 3] = bytes[i];
        }
        return curr;
    }

    /**
     * Writes bytesNew[3..] into bytes starting at index*5+5, where index comes from
     * bytesNew[1..2]. It returns the array once slot index+1 would reach its end: with 20 bytes,
     * index 2 writes from 15 and returns the array, while index 0 writes from 5 and returns null.
     */
    public byte[] fillPayloadAt(byte[] bytes, byte[] bytesNew) {
        if (bytes == null) {
            return null;
        }
        short index = ByteUtils.bytesToShort(new byte[]{bytesNew[1], bytesNew[2]});
        for (int i = 3; i < bytesNew.length; i++) {
            int index2 = (index * 5) + 5 + (i - 3);
            if (index2 >= bytes.length) {
                break;
            }
            bytes[index2] = bytesNew[i];
        }
        if (((index + 1) * 5) + 5 >= bytes.length) {
            return bytes;
        }
        return null;
    }

    /**
     * Reads the last two bytes as a big-endian short, so a frame ending 0x12 0x34 yields 0x1234.
     */
    public short readCrc16(byte[] bytes) {
        return (short) (((bytes[bytes.length - 2] & 0xff) << 8) + (bytes[bytes.length - 1] & 0xff));
    }

    /**
     * Drops a command equal to one already queued, as judged by CanCommand.equals, so a retry
     * never doubles a frame that is still waiting.
     */
    public void enqueueSend(CanCommand canCommand) {
        if (!sendQueue.contains(canCommand)) {
            sendQueue.offer(canCommand);
        }
    }

    /**
     * Returns false, without queueing, while a burn runs or when an equal command is already in
     * the chosen queue.
     */
    public boolean enqueue(int i, CanCommand canCommand) {
        if (isFirmUpdating) {
            return false;
        }
        ConcurrentLinkedQueue<CanCommand> concurrentLinkedQueue;
        if (i == 0) {
            if (this.cmdQueue0.contains(canCommand)) {
                return false;
            }
            concurrentLinkedQueue = this.cmdQueue0;
        } else if (i == 1) {
            if (this.cmdQueue1.contains(canCommand)) {
                return false;
            }
            concurrentLinkedQueue = this.cmdQueue1;
        } else {
            if (this.cmdQueue2.contains(canCommand)) {
                return false;
            }
            concurrentLinkedQueue = this.cmdQueue2;
        }
        concurrentLinkedQueue.offer(canCommand);
        return true;
    }

    /**
     * Frame layout used by every send method: address, 0xFF, 0x00, command byte, 2-byte payload
     * length, payload, then a checksum over every earlier byte. When encryption is on, FrameCodec
     * wraps the frame after the checksum is placed, so the checksum covers the plain frame. This
     * one goes to the broadcast address; message 16776963 follows after 1 s.
     */
    public final void sendHandshake() {
        byte[] bytes = {-2, -1, 0, 1, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776963, 1000);
    }

    /**
     * Address query, command 7. If no reply comes within 5 s, message 16776965 resends it up to
     * five times, then tries a baud switch or reports status 8.
     */
    public final void sendAddrQuery() {
        LogHelper.info(getClass(), "发送地址查询指令");
        byte[] bytes = {-9, -1, 0, 7, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776965, 5000);
    }

    /**
     * 6-byte header plus 32 key bytes plus a 2-byte checksum gives 40 bytes. It is sent unwrapped
     * to comAddr; message 16776969 retries it after 1 s.
     */
    public final void sendResumeCmd() {
        byte[] bytes = new byte[40];
        bytes[0] = this.comAddr;
        bytes[1] = -1;
        bytes[2] = 0;
        bytes[3] = 9;
        bytes[4] = 0;
        bytes[5] = 0x20;
        System.arraycopy(this.secKey, 0, bytes, 6, 0x20);
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776969, 1000);
    }

    /**
     * Same resume frame, but addressed to -10 and wrapped when encryption is on, with a 3 s
     * timeout for the type-1 flow.
     */
    public final void sendResumeCmdSecure() {
        byte[] bytes = new byte[40];
        if(encryptEnabled) {
            bytes[0] = -10;
        } else {
            bytes[0] = this.comAddr;
        }
        bytes[1] = -1;
        bytes[2] = 0;
        bytes[3] = 9;
        bytes[4] = 0;
        bytes[5] = 0x20;
        System.arraycopy(this.secKey, 0, bytes, 6, 0x20);
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776969, 3000);
    }

    /**
     * Handshake addressed to comAddr instead of broadcast, never wrapped. Type 0 starts with this
     * frame and retries it up to three times.
     */
    public final void sendHandshakeRetry() {
        byte[] bytes = {this.comAddr, -1, 0, 1, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776963, 3000);
    }

    /**
     * The follow-up timeout depends on encryption: with it on, message 16776962 starts an address
     * query; with it off, message 16776966 retries tree requests.
     */
    public final void sendAuthCheck() {
        byte[] bytes = {-9, -1, 0, 1, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        if(encryptEnabled) {
            this.handler.sendEmptyMessageDelayed(16776962, 300);
        } else {
            this.handler.sendEmptyMessageDelayed(16776966, 300);
        }
    }

    /**
     * Command 0 to comAddr with no timeout. Its reply is not awaited; startFirmwareUpdate and the
     * baud switch follow it with their own delayed message.
     */
    public final void sendReset() {
        byte[] bytes = {this.comAddr, -1, 0, 0, 0, 2, 0, 1, (byte) 0x61, (byte) 0xA6};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
    }

    /**
     * Skipped entirely for SocketObroTra ports, so on those ports a type-1 start goes straight to
     * its delayed handshake.
     */
    public final void sendIdleCmd() {
        if (!(this instanceof SocketObroTra)) {
            byte[] bytes = {-9, -1, 0, 0, 0, 2, 0, 1, 0, 0};
            byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
            bytes[bytes.length - 2] = shortToBytes[0];
            bytes[bytes.length - 1] = shortToBytes[1];
            if(encryptEnabled) {
                bytes = new FrameCodec().wrap(bytes);
            }

            CanCommand sendCanCommand = new CanCommand();
            sendCanCommand.setPriority(0);
            sendCanCommand.setData(bytes);
            enqueueSend(sendCanCommand);
        }
    }

    /**
     * Command 2 with a fixed payload. analyseFirmwareUpdatePac sends it after a successful
     * handshake reply, and message 16776964 retries it.
     */
    public final void sendAuthCmd() {
        byte[] bytes = {this.comAddr, -1, 0, 2, 0, 2, (byte) 0xAA, (byte) 0xBB, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776964, 3000);
    }

    /**
     * Secure variant addressed to -10 for the type-1 flow, sharing the timeout message and the
     * retry path of sendAuthCmd.
     */
    public final void sendAuthCmdSecure() {
        byte[] bytes = {-10, -1, 0, 2, 0, 2, (byte) 0xAA, (byte) 0xBB, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776964, 3000);
    }

    /**
     * Frame size is payload plus 8: for a 266-byte record, 274 bytes with length bytes 0x01 0x0A.
     * The first package gets 15 s before message 16776970, later ones 3 s.
     */
    public final void sendFirmwareData(byte[] bytes, int i) {
        byte[] bytes2 = new byte[(i + 8)];
        bytes2[0] = this.comAddr;
        bytes2[1] = -1;
        bytes2[2] = 0;
        bytes2[3] = 5;
        bytes2[4] = (byte) ((i >> 8) & 0xff);
        bytes2[5] = (byte) (i & 0xff);
        System.arraycopy(bytes, 0, bytes2, 6, i);
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes2, bytes2.length - 2));
        bytes2[bytes2.length - 2] = shortToBytes[0];
        bytes2[bytes2.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes2);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        if (this.packageIndex == 0) {
            this.handler.sendEmptyMessageDelayed(16776970, 15000);
        } else {
            this.handler.sendEmptyMessageDelayed(16776970, 3000);
        }
    }

    /**
     * As sendFirmwareData, but addressed to -10 when encryption is on, otherwise to addr, and
     * wrapped after the checksum is placed.
     */
    public final void sendFirmwareDataWithAddr(byte addr, byte[] bytes, int i) {
        byte[] bytes2 = new byte[(i + 8)];
        if(encryptEnabled) {
            bytes2[0] = -10;
        } else {
            bytes2[0] = addr;
        }
        bytes2[1] = -1;
        bytes2[2] = 0;
        bytes2[3] = 5;
        bytes2[4] = (byte) ((i >> 8) & 0xff);
        bytes2[5] = (byte) (i & 0xff);
        System.arraycopy(bytes, 0, bytes2, 6, i);
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes2, bytes2.length - 2));
        bytes2[bytes2.length - 2] = shortToBytes[0];
        bytes2[bytes2.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes2 = new FrameCodec().wrap(bytes2);
        }
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes2);
        enqueueSend(sendCanCommand);
        if (this.packageIndex == 0) {
            this.handler.sendEmptyMessageDelayed(16776970, 15000);
        } else {
            this.handler.sendEmptyMessageDelayed(16776970, 3000);
        }
    }

    /**
     * firmwareData holds records of a 4-byte sequence number, 4 more bytes, a 2-byte data length
     * and the data, so each spans length+10 bytes. The scan hops record to record looking for
     * number packageIndex+1 and sends that whole record; with 256-byte data, package 1 is found at
     * offset 266. If the scan runs off the end, the burn fails with status 5.
     */
    public final void resendFirmwareChunk() {
        int i;
        LogHelper.info(getClass(), "sendDataUpdateCommand-固件数据发送 总数:" + this.firmwareInfo.getPackageCount() + ",当前：" + this.packageIndex);
        int i2 = 0;
        while (true) {
            i = 1;
            if (i2 >= this.firmwareData.length) {
                i = 0;
                break;
            }
            byte[] bytes = new byte[]{this.firmwareData[i2], this.firmwareData[i2 + 1], this.firmwareData[i2 + 2], this.firmwareData[i2 + 3]};
            byte[] bytes2 = new byte[]{this.firmwareData[i2 + 8], this.firmwareData[i2 + 9]};
            int bytesToShort = ByteUtils.bytesToShort(bytes2);
            if (ByteUtils.bytesToInt(bytes) == this.packageIndex + 1) {
                byte[] bytes3 = new byte[(bytesToShort + 10)];
                System.arraycopy(this.firmwareData, i2, bytes3, 0, bytes3.length);
                sendFirmwareData(bytes3, bytes3.length);
                break;
            }
            i2 = i2 + bytesToShort + 10;
        }
        if (i == 0) {
            this.isFirmUpdating = false;
            reportStatus(this.currentDevId, 5, (short) -1);
        }
    }

    /**
     * Sends the chunk at sendOffset to comAddr; buildDataUpdatePacket also updates packetLen,
     * which the reply handlers later use.
     */
    public final void sendDataUpdate() {
        byte[] buildDataUpdatePacket = buildDataUpdatePacket();
        sendFirmwareDataWithAddr(this.comAddr, buildDataUpdatePacket, buildDataUpdatePacket.length);
    }

    /**
     * Command 3 (tree request) to the given address. Type 1 sends it after the handshake reply and
     * 5 s after an address reply; message 16776966 retries it.
     */
    public final void sendAddrAssign(byte addr) {
        byte[] bytes = {addr, -1, 0, 3, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776966, 5000);
    }

    /**
     * Command 6, the last step of a type-0 burn; message 16776971 retries it after 1 s.
     */
    public final void sendFinishCmd() {
        byte[] bytes = {this.comAddr, -1, 0, 6, 0, 2, (byte) 0xAB, (byte) 0xAB, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776971, 1000);
    }

    /**
     * Type-1 finish sent to addr, wrapped when encryption is on, with a 3 s timeout.
     */
    public final void sendFinishCmdSecure(byte addr) {
        byte[] bytes = {addr, -1, 0, 6, 0, 2, (byte) 0xAB, (byte) 0xAB, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776971, 3000);
    }

    /**
     * Command 8 with payload (0, b2). Type 0 sends it before the data transfer and again after the
     * last package; the reply decides between resume and finish by packageIndex.
     */
    public final void sendRateCmd(byte b2) {
        byte[] bytes = {this.comAddr, -1, 0, 8, 0, 2, 0, b2, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776968, 1000);
    }

    /**
     * Secure rate command; handleTimeout uses it only for burn type 1, passing comAddr and
     * rateCode.
     */
    public final void sendRateCmdSecure(byte addr, byte b2) {
        byte[] bytes = {addr, -1, 0, 8, 0, 2, 0, b2, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        if(encryptEnabled) {
            bytes = new FrameCodec().wrap(bytes);
        }

        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(bytes);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776968, 3000);
    }

    /**
     * Same command 3 frame as sendAddrAssign, but always to comAddr and never wrapped; this is the
     * type-0 tree request.
     */
    public final void sendDeviceTreeCmd() {
        byte[] bytes = {this.comAddr, -1, 0, 3, 0, 2, 0, 1, 0, 0};
        byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
        bytes[bytes.length - 2] = shortToBytes[0];
        bytes[bytes.length - 1] = shortToBytes[1];
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setData(bytes);
        sendCanCommand.setPriority(0);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776966, 3000);
    }

    /**
     * 40 bytes: 6-byte header, a 1, the burn-type code (type 2 gives 3, type 1 gives 2, otherwise
     * 1), 30 name bytes at 8..37, and the checksum. An exception is logged before the timeout is
     * posted, so no retry follows it.
     */
    public final void sendStartBurnShort() {
        try {
            LogHelper.info(getClass(), "sendStartCookCmd-发送开始烧录");
            byte[] bytes = new byte[40];
            bytes[0] = this.comAddr;
            bytes[1] = -1;
            bytes[2] = 0;
            bytes[3] = 4;
            bytes[4] = 0;
            bytes[5] = 0x20;
            bytes[6] = 1;
            if (this.firmwareInfo.getBurnType() == 2) {
                bytes[7] = 3;
            } else if (this.firmwareInfo.getBurnType() == 1) {
                bytes[7] = 2;
            } else {
                bytes[7] = 1;
            }
            System.arraycopy(this.firmwareInfo.getName(), 0, bytes, 8, 30);
            byte[] shortToBytes = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(bytes, bytes.length - 2));
            bytes[bytes.length - 2] = shortToBytes[0];
            bytes[bytes.length - 1] = shortToBytes[1];
            CanCommand sendCanCommand = new CanCommand();
            sendCanCommand.setData(bytes);
            sendCanCommand.setPriority(0);
            enqueueSend(sendCanCommand);
            this.handler.sendEmptyMessageDelayed(16776967, 1000);
        } catch (Exception e) {
            LogHelper.exception(getClass(), "sendStartCookCmd-Exception:", e);
        }
    }

    /**
     * Payload length is 64 plus the id path. With two ids (6 bytes) the payload is 70 bytes and
     * the frame 78: byte 7 is 2 ids, firmwareId at 14, versions, prefix, addresses and signature
     * follow, and 32 key bytes fill 44..75 before the checksum.
     */
    public final void sendStartBurn(byte addr) {
        LogHelper.info(getClass(), "sendStartCookCmd");
        short outBufferSize = (short) (64 + this.cookPayload.size());
        byte[] buf = new byte[(outBufferSize + 8)];
        buf[0] = addr;
        buf[1] = -1;
        buf[2] = 0;
        buf[3] = 4;
        buf[4] = (byte) (outBufferSize >> 8);
        buf[5] = (byte) (outBufferSize >> 0);
        if (this.firmwareInfo.getBurnType() == 2) {
            buf[6] = 3;
        } else if (this.firmwareInfo.getBurnType() == 1) {
            buf[6] = 2;
        } else {
            buf[6] = 1;
        }
        buf[7] = (byte) (this.cookPayload.size() / 3);
        for (int i = 0; i < this.cookPayload.size(); i++) {
            buf[i + 8] = this.cookPayload.get(i).byteValue();
        }
        buf[this.cookPayload.size() + 8] = this.firmwareInfo.getFirmwareId();
        System.arraycopy(this.firmwareInfo.getMcuVersion(), 0, buf, this.cookPayload.size() + 8 + 1, 3);
        System.arraycopy(this.firmwareInfo.getProgramVersion(), 0, buf, this.cookPayload.size() + 8 + 4, 3);
        System.arraycopy(this.firmwareInfo.getPrefix(), 0, buf, this.cookPayload.size() + 8 + 7, 2);
        LogHelper.info(getClass(), "sendStartCookCmd-currFirmwareData.getStartAddr():" + Arrays.toString(this.firmwareInfo.getStartAddr()));
        System.arraycopy(this.firmwareInfo.getStartAddr(), 0, buf, this.cookPayload.size() + 8 + 10, 4);
        System.arraycopy(this.firmwareInfo.getEndAddr(), 0, buf, this.cookPayload.size() + 8 + 14, 4);
        LogHelper.info(getClass(), "sendStartCookCmd-currFirmwareData.getEndAddr():" + Arrays.toString(this.firmwareInfo.getEndAddr()));
        System.arraycopy(this.firmwareInfo.getSignature(), 0, buf, this.cookPayload.size() + 8 + 18, 12);
        System.arraycopy(this.secKey, 0, buf, this.cookPayload.size() + 8 + 30, this.secKey.length);
        byte[] crc = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(buf, buf.length - 2));
        buf[buf.length - 2] = crc[0];
        buf[buf.length - 1] = crc[1];
        if(encryptEnabled) {
            buf = new FrameCodec().wrap(buf);
        }
        CanCommand sendCanCommand = new CanCommand();
        sendCanCommand.setPriority(0);
        sendCanCommand.setData(buf);
        enqueueSend(sendCanCommand);
        this.handler.sendEmptyMessageDelayed(16776967, 3000);
    }

    // Walks one level of the device tree, starting at parseIndex; each node takes 15 bytes.
    public final void searchDevTreeLevel(String str, byte[] bys, int level, int devs) {
        // Node layout: byte 0 address, 1..3 id, 4..7 version, 8 program id, 9..10 program version,
        // 11..12 prefix, 14 child count. The loop stops as soon as a node would run past the
        // array.
        for (int i = 0; i < devs; i++) {
            if (this.parseIndex < 0 || this.parseIndex + 15 > bys.length) {
                return;
            }
            StringBuilder devVersion = new StringBuilder();
            StringBuilder burnVersion = new StringBuilder();
            // The compared fields depend on burn type: type 0 matches firmware id, MCU version and
            // prefix; type 1 drops the prefix; type 2 matches the id byte alone. Any other type
            // ends the burn with status 17.
            if (this.firmwareInfo.getBurnType() == 0) {
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[0]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[1]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[2]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getPrefix()[0]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getPrefix()[1]));

                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 4]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 5]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 6]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 7]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 11]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 12]));

            } else if (this.firmwareInfo.getBurnType() == 1) {
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[0]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[1]));
                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[2]));

                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 4]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 5]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 6]));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 7]));

            } else if (this.firmwareInfo.getBurnType() == 2) {

                devVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
                burnVersion.append(ByteUtils.byteToHex(bys[this.parseIndex + 4]));
            } else {
                isFirmUpdating = false;
                reportStatus(this.currentDevId, 17, (short) -1);
                return;
            }
            LogHelper.info(getClass(), "serachLevel-固件版本号:" + devVersion.toString() + "   设备树版本号:" + burnVersion.toString());

            String curDevID = ByteUtils.byteToHex(bys[this.parseIndex + 1]) + ByteUtils.byteToHex(bys[2 + this.parseIndex]) + ByteUtils.byteToHex(bys[3 + this.parseIndex]);
            LogHelper.info(getClass(), "serachLevel-设备ID:" + curDevID);
            LogHelper.info(getClass(), "serachLevel-设备IDburnDevID:" + this.burnDevId);
            // Compares this node's program id and version (bytes 8..10) with the firmware's
            // programVersion to decide whether a reboot will be needed.
            checkBurnOkReboot(curDevID, bys[this.parseIndex + 8], ByteUtils.bytesToShort(new byte[]{bys[this.parseIndex + 9], bys[this.parseIndex + 10]}), this.firmwareInfo.getProgramVersion()[0], ByteUtils.bytesToShort(new byte[]{this.firmwareInfo.getProgramVersion()[1], this.firmwareInfo.getProgramVersion()[2]}));
            DevTreeNode node = new DevTreeNode();
            node.setId(curDevID);
            node.setPreNode(str);
            // Each node is recorded with its parent id so that searchTreeNode can later walk back
            // up to the root.
            devTree.put(curDevID, node);
            if (devVersion.toString().equals(burnVersion.toString())) {
                // Type 2 also requires the first four hex characters of the node id to appear in
                // burnDevId, which narrows a bare id-byte match to the requested device family.
                if (this.firmwareInfo.getBurnType() == 2) {
                    String burnType = ByteUtils.byteToHex(bys[this.parseIndex + 1]) + ByteUtils.byteToHex(bys[this.parseIndex + 2]);
                    if (this.burnDevId.contains(burnType)) {
                        targetDevIds.add(bys[this.parseIndex]);
                        devAddrMap.put(bys[this.parseIndex], new byte[]{bys[this.parseIndex + 1], bys[this.parseIndex + 2], bys[this.parseIndex + 3]});
                    }
                } else {
                    targetDevIds.add(bys[this.parseIndex]);
                    devAddrMap.put(bys[this.parseIndex], new byte[]{bys[this.parseIndex + 1], bys[this.parseIndex + 2], bys[this.parseIndex + 3]});
                }
            }
            if (this.burnDevId.equals(curDevID)) {
                targetFound = true;
            }
            // Children follow their parent directly, depth first. The count is read before
            // parseIndex advances, so bys[parseIndex - 1] below is the same count byte. A count
            // above 127 reads as negative, and no children are parsed for it.
            int i2 = this.parseIndex;
            byte childCount = bys[i2 + 14];
            this.parseIndex = i2 + 15;
            if (childCount > 0) {
                searchDevTreeLevel(curDevID, bys, level + 1, bys[this.parseIndex - 1]);
            }
        }
    }

    /**
     * Follows parent links from the given id, collecting every id except the root, then appends
     * them reversed as 3-byte groups. For root A, child B and target C, it appends B then C. The
     * id must be in devTree, and the method always returns true.
     */
    public final boolean searchTreeNode(String str) {
        List<String> arrayList = new ArrayList<>();
        while (true) {
            String str2 = str;
            if (TextUtils.isEmpty(this.devTree.get(str2).getPreNode())) {
                break;
            }
            LogHelper.info(getClass(), "serachTreeNode-tempID:" + str2);
            LogHelper.info(getClass(), "devTree.get(tempID).getPreNode():" + this.devTree.get(str2).getPreNode());
            arrayList.add(str2);
            str = this.devTree.get(str2).getPreNode();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            byte[] hexStringToBytes = hexStringToBytes(arrayList.get(i));
            if (hexStringToBytes.length == 3) {
                this.treePathBytes.add(hexStringToBytes[0]);
                this.treePathBytes.add(hexStringToBytes[1]);
                this.treePathBytes.add(hexStringToBytes[2]);
            }
        }
        return true;
    }

    // Timeout handling: resend the pending command or give up and report the failure.
    public void handleTimeout(int what) {
        // Retry budgets: type 0 resends while a counter is at most 3, type 1 while it is below 6.
        // After that the step clears isFirmUpdating, zeroes its counter and reports its own status
        // code. Cases that break out of the switch end in a broadcast sendHandshake.
        switch (what) {
            // Start message posted by startFirmwareUpdate and the baud switch: type 0 opens with
            // the addressed handshake, type 1 breaks to the broadcast handshake.
            case 16776961:
                this.activeRetryCount = 0;
                if (this.burnType == 0) {
                    sendHandshakeRetry();
                    return;
                }
                if (this.burnType == 1) {
                    break;
                }
                return;
            // Posted by sendAuthCheck when encryption is on: restarts address discovery with a
            // fresh retry budget.
            case 16776962:
                this.addrRetryCount = 0;
                sendAddrQuery();
                return;
            // Type 0 fails with status 1 after three retries. Type 1 rebroadcasts until the count
            // reaches 6, then sends an auth check instead of failing.
            case 16776963:
                this.activeRetryCount++;
                if (this.burnType == 0) {
                    if (this.activeRetryCount <= 3) {
                        sendHandshakeRetry();
                        return;
                    }
                    this.isFirmUpdating = false;
                    reportStatus(this.currentDevId, 1, (short) -1);
                    return;
                }
                if (this.burnType == 1) {
                    if (this.activeRetryCount < 6) {
                        break;
                    }
                    sendAuthCheck();
                }
                return;
            case 16776964:
                if (++this.authRetryCount <= 3) {
                    if (this.burnType == 0) {
                        sendAuthCmd();
                        return;
                    }
                    if (this.burnType == 1) {
                        sendAuthCmdSecure();
                    }
                    return;
                }
                this.isFirmUpdating = false;
                this.authRetryCount = 0;
                reportStatus(this.currentDevId, 2, (short) -1);
                return;
            // After five unanswered queries, only device 004700 gets one baud switch between
            // 115200 and 750000, then a reset and a restart 300 ms later. All other cases report
            // status 8.
            case 16776965:
                if (++this.addrRetryCount < 6) {
                    sendAddrQuery();
                    return;
                }
                if (this.burnDevId.equals("004700")) {
                    // switch between the two baud rates before giving up
                    if (++this.switchBaudCount < 2) {
                        if (this.baudRate == 115200) {
                            onBaudChanged(true);
                            sendReset();
                            this.handler.sendEmptyMessageDelayed(16776961, 300);
                            return;
                        }
                        if (this.baudRate == 750000) {
                            onBaudChanged(false);
                            sendReset();
                            this.handler.sendEmptyMessageDelayed(16776961, 300);
                            return;
                        }
                    }
                    LogHelper.info(getClass(), "MSG_ADDR_REQ_RESNED-切换2个波特率后仍无法通信");
                }
                this.isFirmUpdating = false;
                this.addrRetryCount = 0;
                reportStatus(this.currentDevId, 8, (short) -1);
                return;
            case 16776966:
                this.treeRetryCount++;
                if (this.burnType == 0) {
                    if (this.treeRetryCount <= 3) {
                        sendDeviceTreeCmd();
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.treeRetryCount < 6) {
                        sendAddrAssign(this.comAddr);
                        return;
                    }
                } else {
                    return;
                }
                this.isFirmUpdating = false;
                this.treeRetryCount = 0;
                reportStatus(this.currentDevId, 7, (short) -1);
                return;
            case 16776967:
                this.cookRetryCount++;
                if (this.burnType == 0) {
                    if (this.cookRetryCount <= 3) {
                        sendStartBurnShort();
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.cookRetryCount < 6) {
                        sendStartBurn(this.comAddr);
                        return;
                    }
                } else {
                    return;
                }
                this.isFirmUpdating = false;
                this.cookRetryCount = 0;
                reportStatus(this.currentDevId, 3, (short) -1);
                return;
            case 16776968:
                this.rateSetRetryCount++;
                if (this.burnType == 0) {
                    if (this.rateSetRetryCount <= 3) {
                        sendRateCmd(this.rateCode);
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.rateSetRetryCount < 6) {
                        sendRateCmdSecure(this.comAddr, this.rateCode);
                        return;
                    }
                } else {
                    return;
                }
                this.isFirmUpdating = false;
                this.rateSetRetryCount = 0;
                reportStatus(this.currentDevId, 4, (short) -1);
                return;
            // Exhausting resume retries does not fail the burn: if packages remain, sending
            // continues from the current packageIndex.
            case 16776969:
                this.breakpointRetryCount++;
                if (this.burnType == 0) {
                    if (this.breakpointRetryCount <= 3) {
                        sendResumeCmd();
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.breakpointRetryCount < 6) {
                        sendResumeCmdSecure();
                        return;
                    }
                } else {
                    return;
                }
                this.breakpointRetryCount = 0;
                if (this.packageIndex >= this.firmwareInfo.getPackageCount()) {
                    return;
                }
                this.dataRetryCount = 0;
                resendFirmwareChunk();
                return;
            case 16776970:
                this.dataRetryCount++;
                if (this.burnType == 0) {
                    if (this.dataRetryCount <= 3) {
                        resendFirmwareChunk();
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.dataRetryCount < 6) {
                        sendDataUpdate();
                        return;
                    }
                } else {
                    return;
                }
                this.isFirmUpdating = false;
                this.dataRetryCount = 0;
                reportStatus(this.currentDevId, 5, (short) -1);
                return;
            case 16776971:
                this.finishRetryCount++;
                if (this.burnType == 0) {
                    if (this.finishRetryCount <= 3) {
                        sendFinishCmd();
                        return;
                    }
                } else if (this.burnType == 1) {
                    if (this.finishRetryCount < 6) {
                        sendFinishCmdSecure(this.comAddr);
                        return;
                    }
                } else {
                    return;
                }
                this.isFirmUpdating = false;
                this.finishRetryCount = 0;
                reportStatus(this.currentDevId, 6, (short) -1);
                return;
            default:
                return;
        }
        // Reached only from the breaks above, for burn type 1.
        sendHandshake();
    }

    /**
     * A call made while a burn runs is ignored. Status 0 is reported first, before the image is
     * validated. For a target whose intToBytes form is 00 00 47 00, burnDevId is 004700. comAddr
     * is replaced only when comAddrMap has an entry for the target shifted right by 8.
     */
    public void startFirmwareUpdate(int type, boolean isForceBurn, int target, byte[] bytes, byte[] secKey, int i2) {
        LogHelper.info(getClass(), "startFirmwareUpdate-burnType:" + type);
        LogHelper.info(getClass(), "startFirmwareUpdate-isForceBurn:" + isForceBurn);
        LogHelper.info(getClass(), "startFirmwareUpdate-firmUpdating:" + isFirmUpdating);
        if(isFirmUpdating) {
            return;
        }
        this.burnTargetId = target;
        reportStatus((byte) 0, 0, (short) 0);
        this.burnType = type;
        targetFound = false;
        byte[] bTargetIdKey = ByteUtils.intToBytes(target);
        burnDevId = ByteUtils.byteToHex(bTargetIdKey[1]) + ByteUtils.byteToHex(bTargetIdKey[2]) + ByteUtils.byteToHex(bTargetIdKey[3]);
        if(this.comAddrMap != null && this.comAddrMap.get((short) (target >> 8)) != null) {
            comAddr = this.comAddrMap.get((short) (target >> 8));
        }
        LogHelper.info(getClass(), "startFirmwareUpdate-comAddr:" + comAddr);

        if (this.burnType == 0) {
            this.sentCount = 0;
            this.packageIndex = 0;
            this.firmwareData = bytes;
            this.secKey = secKey;
            // Type-0 image header: byte 10 must be 0, otherwise the call returns without reporting
            // anything more. Byte 11 is the firmware id, bytes 24..53 the name and byte 66 the
            // burn type. Force burn overrides the burn type to 2.
            if (this.firmwareData[10] != 0) {
                return;
            }
            byte b3 = this.firmwareData[66];
            byte[] bys = new byte[30];

            StringBuilder sb = new StringBuilder();

            for (int i3 = 0; i3 < 30; i3++) {
                bys[i3] = this.firmwareData[i3 + 24];
                sb.append((char) this.firmwareData[i3 + 24]);
            }
            this.firmwareName = sb.toString();

            this.firmwareInfo = new FirmwareInfo();
            if (isForceBurn) {
                this.firmwareInfo.setBurnType((byte) 2);
            } else if (b3 == 0 || b3 == 1 || b3 == 2) {
                this.firmwareInfo.setBurnType(b3);
            } else {
                this.isFirmUpdating = false;
                reportStatus(this.currentDevId, 17, (short) -1);
                return;
            }
            this.firmwareInfo.setFirmwareId(this.firmwareData[11]);
            this.firmwareInfo.setPackageCount(i2);
            this.firmwareInfo.setName(bys);
            LogHelper.info(getClass(), "startFirmwareUpdate-开始固件升级");
            this.isFirmUpdating = true;

            HashMap<Integer, byte[]> params = new HashMap<>();
            params.put(257, new byte[]{0x00, 0x01});
            params.put(258, ByteUtils.intToBytes(target));
            dispatchParams(params);

            // The reset is sent first; the handshake comes from the start message posted at the
            // end of this method.
            sendReset();

        } else if (this.burnType == 1) {
            // A type-1 start clears the transfer and target state left from any previous burn, so
            // offsets, targets and the reboot flag begin fresh.
            this.rawQueue.clear();
            switchBaudCount = 0;
            this.targetDevIds.clear();
            this.devAddrMap.clear();
            this.sentCount = 0;
            this.sendOffset = 0;
            maxSendBytes = 256;
            this.packetLen = 0;
            rebootNeeded = false;
            this.secKey = secKey;

            // Type-1 image header of 30 bytes: id at 0, MCU version 1..3, program version 4..6,
            // prefix 7..8, signature 9..20, burn type 21, start address 22..25, end address
            // 26..29. An image of 30 bytes or fewer is ignored without a status report.
            if (bytes.length <= 30) {
                return;
            }
            byte b4 = bytes[21];
            byte firmwareId = bytes[0];
            byte[] bytes3 = new byte[12];
            byte[] bytes4 = new byte[3];
            byte[] bytes5 = new byte[3];
            byte[] bytes6 = new byte[2];
            byte[] bytes7 = new byte[4];
            byte[] bytes8 = new byte[4];

            System.arraycopy(bytes, 1, bytes4, 0, 3);
            System.arraycopy(bytes, 4, bytes5, 0, 3);
            System.arraycopy(bytes, 7, bytes6, 0, 2);
            System.arraycopy(bytes, 9, bytes3, 0, 12);
            System.arraycopy(bytes, 22, bytes7, 0, 4); //StartAddress 4
            System.arraycopy(bytes, 26, bytes8, 0, 4); //EndAddress 4

            this.firmwareInfo = new FirmwareInfo();
            if (isForceBurn) {
                this.firmwareInfo.setBurnType((byte) 2);
            } else if (b4 == 0 || b4 == 1 || b4 == 2) {
                this.firmwareInfo.setBurnType(b4);
            } else {
                this.isFirmUpdating = false;
                reportStatus(this.currentDevId, 17, (short) -1);
                return;
            }
            this.firmwareInfo.setPackageCount(i2);
            this.firmwareInfo.setPrefix(bytes6);
            this.firmwareInfo.setMcuVersion(bytes4);
            this.firmwareInfo.setProgramVersion(bytes5);
            this.firmwareInfo.setFirmwareId(firmwareId);
            this.firmwareInfo.setStartAddr(bytes7);
            this.firmwareInfo.setEndAddr(bytes8);
            this.firmwareInfo.setSignature(bytes3);

            LogHelper.info(getClass(), "startFirmwareUpdate-固件数据接收-是否高级烧录:" + b4);
            LogHelper.info(getClass(), "startFirmwareUpdate-开始固件升级");

            byte[] bytes9 = new byte[(bytes.length - 30)];
            this.firmwareData = bytes9;
            System.arraycopy(bytes, 30, this.firmwareData, 0, bytes9.length);
            this.isFirmUpdating = true;
            // burnDevId always has 6 hex characters here, so the conversion yields 3 bytes, which
            // are published as the target under key 258.
            byte[] bytes10 = hexStringToBytes(this.burnDevId);

            HashMap<Integer, byte[]> params = new HashMap<>();
            params.put(257, new byte[]{0x00, 0x01});
            if (bytes10.length == 3) {
                params.put(258, new byte[]{0x00, bytes10[0], bytes10[1], bytes10[2]});
            }
            dispatchParams(params);
            sendIdleCmd();
        } else {
            return;
        }

        // Both burn types continue through handleTimeout on this start message, 300 ms after the
        // reset or idle frame.
        handler.sendEmptyMessageDelayed(16776961, 300);
    }

    public void onStop() {
    }

    public boolean setFirmUpdating(boolean firmUpdating) {
        isFirmUpdating = firmUpdating;
        return true;
    }

    /**
     * Prefixes the chunk with its 4-byte offset. With 1000 firmware bytes, a limit of 256 and
     * offset 768, the array is 236 bytes carrying a 232-byte chunk, and packetLen becomes 232.
     */
    public byte[] buildDataUpdatePacket() {
        LogHelper.info(getClass(), "sendDataUpdateCommand-固件数据发送 总数:" + (this.firmwareData.length / this.maxSendBytes) + ",当前：" + this.packageIndex);
        LogHelper.info(getClass(), "sendDataUpdateCommand-固件数据发送 总数-updatebytes.length：" + this.firmwareData.length);
        LogHelper.info(getClass(), "sendDataUpdateCommand-固件数据发送 总数-maxSendBytes：" + maxSendBytes);
        byte[] bytes;
        int i = this.sendOffset;
        if (this.sendOffset + maxSendBytes > this.firmwareData.length) {
            bytes = new byte[((this.firmwareData.length + 4) - i)];
        } else {
            bytes = new byte[(maxSendBytes + 4)];
        }
        byte[] bytes2 = ByteUtils.intToBytes(i);
        System.arraycopy(bytes2, 0, bytes, 0, bytes2.length);
        System.arraycopy(this.firmwareData, this.sendOffset, bytes, bytes2.length, bytes.length - bytes2.length);
        this.packetLen = bytes.length - 4;
        return bytes;
    }

    /**
     * Parses the root node at startIndex with the same layout and version rules as
     * searchDevTreeLevel, then hands its children to that method. It clears devTree and
     * treeIdBytes but not targetDevIds, which a type-1 start clears.
     */
    public void analyseDevTree(int startIndex, byte[] bytes) {
        LogHelper.info(getClass(), "analyseDevTreeBytes:" + ByteUtils.bytesToHex(bytes));
        this.devTree.clear();
        this.treeIdBytes.clear();
        StringBuilder devTreeVersion = new StringBuilder();
        StringBuilder firmwareVersion = new StringBuilder();

        if (this.firmwareInfo.getBurnType() == 0) {
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[0]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[1]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[2]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getPrefix()[0]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getPrefix()[1]));

            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 4]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 5]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 6]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 7]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 11]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 12]));

        } else if (this.firmwareInfo.getBurnType() == 1) {
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[0]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[1]));
            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getMcuVersion()[2]));

            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 4]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 5]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 6]));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 7]));

        } else if (this.firmwareInfo.getBurnType() == 2) {

            firmwareVersion.append(ByteUtils.byteToHex(this.firmwareInfo.getFirmwareId()));
            devTreeVersion.append(ByteUtils.byteToHex(bytes[startIndex + 4]));
        } else {
            isFirmUpdating = false;
            reportStatus(this.currentDevId, 17, (short) -1);
            return;
        }
        this.treeAnalysed = 1;
        LogHelper.info(getClass(), "烧录类型：" + this.firmwareInfo.getBurnType());
        LogHelper.info(getClass(), "analyseFirmwareUpdate-固件版本号:" + firmwareVersion.toString() + "   设备树版本号:" + devTreeVersion.toString());

        if (firmwareVersion.toString().equals(devTreeVersion.toString())) {
            if (this.firmwareInfo.getBurnType() == 2) {
                String burnType = ByteUtils.byteToHex(bytes[startIndex + 1]) + ByteUtils.byteToHex(bytes[startIndex + 2]);
                if (this.burnDevId.contains(burnType)) {
                    this.targetDevIds.add(bytes[startIndex]);
                    this.devAddrMap.put(bytes[startIndex], new byte[]{bytes[startIndex + 1], bytes[startIndex + 2], bytes[startIndex + 3]});
                }
            } else {
                this.targetDevIds.add(bytes[startIndex]);
                this.devAddrMap.put(bytes[startIndex], new byte[]{bytes[startIndex + 1], bytes[startIndex + 2], bytes[startIndex + 3]});
            }
        }


        String curDevID = ByteUtils.byteToHex(bytes[1 + startIndex]) + ByteUtils.byteToHex(bytes[2 + startIndex]) + ByteUtils.byteToHex(bytes[3 + startIndex]);
        LogHelper.info(getClass(), "analyseFirmwareUpdate-设备ID:" + curDevID);
        LogHelper.info(getClass(), "analyseFirmwareUpdate-设备IDburnDevID:" + this.burnDevId);
        checkBurnOkReboot(curDevID, bytes[8 + startIndex], ByteUtils.bytesToShort(new byte[]{bytes[9 + startIndex], bytes[10 + startIndex]}), this.firmwareInfo.getProgramVersion()[0], ByteUtils.bytesToShort(new byte[]{this.firmwareInfo.getProgramVersion()[1], this.firmwareInfo.getProgramVersion()[2]}));
        if (this.burnDevId.equals(curDevID)) {
            targetFound = true;
        }

        // The root's id becomes treeIdBytes, which leads every cookPayload; the root's parent is
        // stored as empty, which ends searchTreeNode's upward walk.
        this.treeIdBytes.add(bytes[1 + startIndex]);
        this.treeIdBytes.add(bytes[2 + startIndex]);
        this.treeIdBytes.add(bytes[3 + startIndex]);
        DevTreeNode node = new DevTreeNode();
        node.setId(curDevID);
        node.setPreNode("");
        this.devTree.put(curDevID, node);
        if (bytes[14 + startIndex] >= 1) {
            this.parseIndex = startIndex + 15;
            searchDevTreeLevel(curDevID, bytes, 2, bytes[14 + startIndex]);
        }
    }

    /**
     * Publishes the matched targets and their count (key 292), then builds cookPayload for the
     * first target as root id plus path. A target that is the root itself gives a 3-byte payload.
     * When there is no target, status 18 is reported if the requested id appeared in the tree and
     * 11 otherwise.
     */
    public boolean selectFirstTarget() {
        boolean searchTreeNode;
        if (this.targetDevIds.size() > 0 && this.devTree.size() > 0) {
            if (MainService.getInstance() != null) {
                byte[] ids = new byte[this.targetDevIds.size()];
                for (int i = 0; i < this.targetDevIds.size(); i++) {
                    ids[i] = this.targetDevIds.get(i).byteValue();
                }
                MainService.getInstance().notifyBurnTargets(this.targetDevIds.size(), ids);
                HashMap<Integer, byte[]> params = new HashMap<>();
                params.put(292, new byte[]{(byte) this.targetDevIds.size()});
                dispatchParams(params);
            }
            this.currentDevId = this.targetDevIds.get(0);
            this.cookPayload.clear();
            this.treePathBytes.clear();
            byte[] bytes = this.devAddrMap.get(Byte.valueOf(this.currentDevId));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(ByteUtils.byteToHex(bytes[i]));
            }
            searchTreeNode = searchTreeNode(sb.toString().trim());
            if (searchTreeNode) {
                this.cookPayload.addAll(this.treeIdBytes);
                this.cookPayload.addAll(this.treePathBytes);
            }
        } else {
            searchTreeNode = false;
        }
        if (!searchTreeNode) {
            isFirmUpdating = false;
            if (targetFound) {
                reportStatus(this.currentDevId, 18, (short) -1);
            } else {
                reportStatus(this.currentDevId, 11, (short) -1);
            }
        }
        return searchTreeNode;
    }

    /**
     * Drops the finished target and prepares the path for the next. When none remains, or its
     * address has no mapping, it reports progress 100 and status 16, plus status 19 if a reboot
     * was flagged.
     */
    public boolean advanceTarget() {
        boolean hasNext = false;
        if (this.targetDevIds.size() > 0 && this.devTree.size() >= 1) {
            this.targetDevIds.remove(0);
            this.devAddrMap.remove(Byte.valueOf(this.currentDevId));
            if (this.targetDevIds.size() > 0) {
                this.currentDevId = this.targetDevIds.get(0);
                this.cookPayload.clear();
                this.treePathBytes.clear();
                byte[] bArr = this.devAddrMap.get(Byte.valueOf(this.currentDevId));
                if (bArr != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < bArr.length; i++) {
                        sb.append(ByteUtils.byteToHex(bArr[i]));
                    }
                    boolean found = searchTreeNode(sb.toString().trim());
                    if (found) {
                        this.cookPayload.addAll(this.treeIdBytes);
                        this.cookPayload.addAll(this.treePathBytes);
                    }
                    hasNext = found;
                }
            }
        }
        if (!hasNext) {
            isFirmUpdating = false;
            reportProgress((byte) 1, (short) 2, this.currentDevId, 100);
            reportStatus(this.currentDevId, 16, (short) -1);
            if (rebootNeeded) {
                reportStatus(this.currentDevId, 19, (short) -1);
            }
        }
        return hasNext;
    }

    public abstract void onConnected();

    /**
     * Null or empty input gives null. An odd length gets a 0 inserted before the last digit, so
     * abc becomes ab0c and yields 0xAB, 0x0C. A non-hex digit throws NumberFormatException.
     */
    public byte[] hexStringToBytes(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        if (str.length() % 2 == 1) {
            str = str.substring(0, str.length() - 1) + "0" + str.substring(str.length() - 1);
        }
        int length = str.length() / 2;
        String[] strArr = new String[length];
        byte[] bArr = new byte[length];
        for (int i = 0; i < length; i++) {
            strArr[i] = str.substring(i * 2, (i + 1) * 2);
            bArr[i] = (byte) Integer.parseInt(strArr[i], 16);
        }
        return bArr;
    }

    /**
     * Advances only when the acknowledged offset equals sendOffset; a mismatch returns false, and
     * the caller resends the chunk at the unchanged sendOffset. Progress is capped at 99 here
     * because 100 is reported only by advanceTarget. With 1000 bytes, offset 768 and packetLen
     * 232, the result is true.
     */
    public boolean advanceProgress(int i) {
        if (this.sendOffset == i) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-固件烧录-更新进度条");
            this.sendOffset += this.packetLen;
            this.packageIndex++;
            int progress = (int) (((float) (this.packetLen + i)) / ((float) this.firmwareData.length) * 100.0f);
            reportProgress((byte) 1, (short) 2, this.currentDevId, progress >= 100 ? 99 : progress);
            if (i + this.packetLen == this.firmwareData.length) {
                LogHelper.info(getClass(), "analyseFirmwareUpdate-固件烧录完成-设置原来通信波特率");
                if (this.sendOffset + this.packetLen >= this.firmwareData.length) {
                    return true;
                }
            }
            return false;
        }
        int length = this.firmwareData.length;
        return false;
    }

    /**
     * Applies only when both the burned and the matched id are 004700 and both program ids are at
     * most 3. Different ids set the flag; for program id 2, differing versions where either side
     * is 1, 10 or 13 also set it. Nothing here clears the flag.
     */
    public final void checkBurnOkReboot(String curDevId, int firmId, int burnFirmVersion, int firmId2, int firmVersion) {
        if (this.burnDevId.equals(curDevId) && curDevId.equals("004700") && firmId <= 3 && firmId2 <= 3) {
            if (Math.abs(firmId - firmId2) > 0) {
                rebootNeeded = true;
            } else if (firmId == 2 && (Math.abs(burnFirmVersion - firmVersion) > 0 && (burnFirmVersion == 10 || burnFirmVersion == 13 || firmVersion == 10 || firmVersion == 13 || burnFirmVersion == 1 || firmVersion == 1))) {
                rebootNeeded = true;
            }
        }
        LogHelper.info(getClass(), "checkBurnOkReboot-烧录后是否重启：" + this.rebootNeeded);
    }

    public void onBaudChanged(boolean z) {
    }

    public void onSendProgress(int i) {
    }

    /**
     * Pushes the parameters to the config handler stored under key -1; when that handler is
     * absent, the parameters are dropped.
     */
    public void dispatchParams(HashMap<Integer, byte[]> params) {
        DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if(configHandler == null) {
            return;
        }
        configHandler.pushCacheUpdates(params);
    }

    public void writeDevData(int devId, int prot, byte[] bytes) {
        DeviceStateBase configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        if(configHandler == null) {
            return;
        }
        configHandler.setValueAndSend(devId, prot, bytes);
    }

    /**
     * Replaces any list already stored under the same id.
     */
    public void putExtraTreeData(int id, List<Byte> bytes) {
        this.extraTreeData.put(id, bytes);
    }

    // Requests the data recorded between the given start time and the device time and loads it locally.
    public void loadHistorySince(int time) {
        // A negative start is ignored. The end time comes from the config handler's clock, or 0
        // without one. The start is moved up to the last pending packet's start when that is
        // later.
        if (time < 0) {
            return;
        }
        DeviceConfigHandler configHandler = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers().get((short) -1);
        int endTime;
        if (configHandler != null) {
            endTime = configHandler.getTimeSeconds();
        } else {
            endTime = 0;
        }
        if (this.pendingPackets == null) {
            this.pendingPackets = new LinkedList<>();
        }
        HistoryPacket pack = this.pendingPackets.peekLast();
        if (pack != null && time < pack.getStartTime()) {
            time = pack.getStartTime();
        }

        HashMap<Integer, DeviceStateBase> hashMap = MainService.getInstance().getDevices();
        // The request asks for nothing unless the window is non-empty. Body: 4-byte start, 4-byte
        // end, 0x04 0x00, then 5 bytes per point (3-byte device id, 2 low address bytes); one item
        // at address 100 with count 3 adds 15 bytes.
        if (time > 0 && endTime - time > 0) {
            List<Byte> byteList = new ArrayList<Byte>();
            for (Integer devId : hashMap.keySet()) {
                DeviceStateBase deviceInfo = hashMap.get(devId);
                if (deviceInfo == null) {
                    continue;
                }
                byte[] bDevID = ByteUtils.intToBytes(devId);
                List<DataItem> idList = deviceInfo.getIdList();
                if (idList == null) {
                    continue;
                }
                for (int i = 0; i < idList.size(); i++) {
                    int start = idList.get(i).startAddr;
                    int count = idList.get(i).count;
                    for (int j = 0; j < count; j++) {
                        int curInt = start + j;
                        byte[] bCurID = ByteUtils.intToBytes(curInt);
                        byteList.add(bDevID[1]);
                        byteList.add(bDevID[2]);
                        byteList.add(bDevID[3]);
                        byteList.add(bCurID[2]);
                        byteList.add(bCurID[3]);
                    }
                }
            }

            byte[] bParam = new byte[byteList.size() + 10];
            byte[] bStartTime = ByteUtils.intToBytes(time);
            byte[] bEndTime = ByteUtils.intToBytes(endTime);
            System.arraycopy(bStartTime, 0, bParam, 0, bStartTime.length);
            System.arraycopy(bEndTime, 0, bParam, 4, bEndTime.length);
            bParam[8] = 0x04;
            bParam[9] = 0x00;
            for (int j = 0; j < byteList.size(); j++) {
                bParam[10 + j] = byteList.get(j);
            }
            byte[] packet =  PacketCodec.getInstance().buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(), (short) 0xda, bParam);
            // The query is answered synchronously, and only the body of the reply reaches
            // parseDeviceData.
            parseDeviceData(time, endTime, PacketUtil.getBody(MainService.getInstance().handleQueryFrame(packet, 3)));
        }
    }

    /**
     * Runs in ascending time order because treeMap is a TreeMap. Per time, each device with values
     * contributes, for each item, 3 id bytes, 2 start bytes and 2 count bytes, then each address's
     * data. Two 2-byte values make 11 bytes, and the 4-byte time brings the packet to 15.
     */
    public final void buildDataPackets(TreeMap<Integer, HashMap<Integer, HashMap<Integer, byte[]>>> treeMap) {
        HashMap<Integer, DeviceStateBase> devices = MainService.getInstance().getDevices();
        if (devices == null) {
            return;
        }
        for (Integer time : treeMap.keySet()) {
            HashMap<Integer, HashMap<Integer, byte[]>> record = treeMap.get(time);
            if (record == null) {
                continue;
            }
            List<Byte> payloadList = new ArrayList<Byte>();
            for (Integer id : devices.keySet()) {
                HashMap<Integer, byte[]> values = record.get(id);
                if (values == null) {
                    continue;
                }
                DeviceStateBase deviceStateBase = devices.get(id);
                if(deviceStateBase != null) {
                    List<DataItem> idList = deviceStateBase.getIdList();
                    if(idList != null) {
                        for (int i = 0; i < idList.size(); i++) {
                            int startAddr = idList.get(i).startAddr;
                            int count = idList.get(i).count;
                            byte[] bDevId = ByteUtils.intToBytes(id);
                            byte[] bStartAddr = ByteUtils.intToBytes(startAddr);
                            byte[] bCount = ByteUtils.intToBytes(count);
                            payloadList.add(bDevId[1]);
                            payloadList.addAll(payloadList.size(), Arrays.asList(new Byte[]{bDevId[2], bDevId[3]}));
                            payloadList.addAll(payloadList.size(), Arrays.asList(new Byte[]{bStartAddr[2], bStartAddr[3]}));
                            payloadList.addAll(payloadList.size(), Arrays.asList(new Byte[]{bCount[2], bCount[3]}));

                            for (int c = 0; c < count; c++) {
                                int curID = startAddr + c;
                                byte[] data = values.get(curID);
                                if (data == null) {
                                    // missing values are sent as zeros of the datum's length
                                    data = new byte[deviceStateBase.getDataLength(id, curID)];
                                }
                                for (int j = 0; j < data.length; j++) {
                                    payloadList.add(data[j]);
                                }
                            }
                        }
                    }
                }
            }
            if (payloadList.size() > 0) {
                byte[] payload = new byte[payloadList.size() + 4];
                byte[] starttime = ByteUtils.intToBytes(time);
                System.arraycopy(starttime, 0, payload, 0, 4);
                for (int j = 0; j < payloadList.size(); j++)
                    payload[4 + j] = payloadList.get(j);
                this.pendingPackets.add(new HistoryPacket(time.intValue(), payload));
            }
        }

        // currentPacket takes the oldest pending packet, which removes it from the list.
        this.currentPacket = this.pendingPackets.poll();


    }

    /**
     * Replies are routed by the burn type set in startFirmwareUpdate; other types are ignored.
     */
    public void analysePacket(byte[] bytes) {
        if (burnType == 0) {
            analyseFirmwareUpdatePac(bytes);
        } else if (burnType == 1) {
            analyseFirmwareUpdate(bytes);
        }
    }

    public final void analyseFirmwareUpdatePac(byte[] bytes) {
        boolean versionOk = true;
        try {
            // Type-0 replies carry 0xFF, 0x80 and the echoed command in bytes 1..3 and the payload
            // length in 4..5. Each branch cancels its own timeout before acting. Any exception
            // ends the burn with only a log entry.
            if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 1 && bytes[4] == 0 && bytes[5] == 2) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-激活总线回复");
                if (handler.hasMessages(16776963)) {
                    activeRetryCount = 0;
                    handler.removeMessages(16776963);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-激活总线异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 1, code);
                } else {
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-发送认证");
                    authRetryCount = 0;
                    sendAuthCmd();
                }
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 2 && bytes[4] == 0 && bytes[5] == 2) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-认证回复");
                if (handler.hasMessages(16776964)) {
                    authRetryCount = 3;
                    handler.removeMessages(16776964);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-认证异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 2, code);
                } else {
                    treeRetryCount = 0;
                    sendDeviceTreeCmd();
                }
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 3) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-获取设备树成功");
                if (handler.hasMessages(16776966)) {
                    treeRetryCount = 0;
                    handler.removeMessages(16776966);
                }
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 30; i++) {
                    int index = i + 39;
                    if (bytes[index] == 0) {
                        break;
                    }
                    builder.append((char) bytes[index]);
                }
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-获取设备树成功-烧录版本号:" + builder.toString());
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-获取设备树成功-当前版本号:" + firmwareName);
                // The device's version text, at most 30 characters from byte 39, must contain the
                // series name for this firmware id. The 7 characters after that name are compared
                // with firmwareName; type 2 skips the comparison.
                if (firmwareInfo.getFirmwareId() < seriesNames.length && builder.toString().indexOf(seriesNames[firmwareInfo.getFirmwareId()]) >= 0) {
                    int start = builder.toString().indexOf(seriesNames[firmwareInfo.getFirmwareId()]) + seriesNames[firmwareInfo.getFirmwareId()].length();
                    String version = builder.toString().substring(start, start + 7);
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-获取设备树成功-烧录版本号(MCU+程序ID):" + version);
                    if (firmwareInfo.getBurnType() == 2) {
                        cookRetryCount = 0;
                        sendStartBurnShort();
                    } else if (firmwareInfo.getBurnType() == 1) {
                        if (firmwareName.indexOf(version) < 0) {
                            versionOk = false;
                        } else {
                            cookRetryCount = 0;
                            sendStartBurnShort();
                        }
                    } else if (firmwareInfo.getBurnType() != 0 || firmwareName.indexOf(version) < 0) {
                        versionOk = false;
                    } else {
                        cookRetryCount = 0;
                        sendStartBurnShort();
                    }
                } else {
                    versionOk = false;
                }
                if (!versionOk) {
                    isFirmUpdating = false;
                    reportStatus(currentDevId, 11, (short) -1);
                }
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 4 && bytes[4] == 0 && bytes[5] == 2) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-烧录开始回复");
                if (handler.hasMessages(16776967)) {
                    cookRetryCount = 3;
                    handler.removeMessages(16776967);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-烧录开始异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 3, code);
                    return;
                }
                // After the start-burn reply the rate command is sent; its reply then chooses
                // between resuming the transfer and finishing.
                rateCode = 3;
                rateSetRetryCount = 0;
                sendRateCmd((byte) 3);
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 8 && bytes[4] == 0 && bytes[5] == 2) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-设置波特率回复");
                if (handler.hasMessages(16776968)) {
                    rateSetRetryCount = 3;
                    handler.removeMessages(16776968);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-设置波特率异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 4, code);
                    return;
                }
                if (packageIndex < firmwareInfo.getPackageCount()) {
                    breakpointRetryCount = 0;
                    sendResumeCmd();
                    return;
                }
                finishRetryCount = 0;
                sendFinishCmd();
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 9 && bytes[4] == 0 && bytes[5] == 4) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-断点续传回复");
                if (handler.hasMessages(16776969)) {
                    breakpointRetryCount = 3;
                    handler.removeMessages(16776969);
                }
                int index = ByteUtils.bytesToInt(new byte[]{bytes[6], bytes[7], bytes[8], bytes[9]});
                // A resume index of 0 continues from the current packageIndex, or fails with
                // status 5 when nothing is left. A nonzero index is adopted, and if it already
                // covers every package the final rate command is sent.
                if (index == 0) {
                    if (packageIndex >= firmwareInfo.getPackageCount()) {
                        isFirmUpdating = false;
                        reportStatus(currentDevId, 5, (short) -1);
                        return;
                    }
                    dataRetryCount = 0;
                    resendFirmwareChunk();
                    return;
                }
                packageIndex = index;
                if (index < firmwareInfo.getPackageCount()) {
                    dataRetryCount = 0;
                    resendFirmwareChunk();
                    return;
                }
                rateCode = 3;
                rateSetRetryCount = 0;
                sendRateCmd((byte) 3);
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 5 && bytes[4] == 0 && bytes[5] == 10) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-固件数据发送回复");
                if (handler.hasMessages(16776970)) {
                    dataRetryCount = 3;
                    handler.removeMessages(16776970);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[14], bytes[15]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-固件数据发送异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 5, code);
                    return;
                }
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-固件数据发送成功:currpackagenum:" + packageIndex);
                int index = ByteUtils.bytesToInt(new byte[]{bytes[6], bytes[7], bytes[8], bytes[9]});
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-固件数据发送成功:packageIndex:" + index);
                packageIndex = index;
                // Progress is acknowledged packages over the total, so 5 of 20 gives 25.
                int progress = (int) (index * 1.0 / firmwareInfo.getPackageCount() * 100.0);
                reportProgress((byte) 1, (short) 2, currentDevId, progress);
                if (packageIndex != firmwareInfo.getPackageCount()) {
                    dataRetryCount = 0;
                    resendFirmwareChunk();
                    return;
                }
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-固件烧录完成，设置原来通信波特率");
                rateSetRetryCount = 0;
                sendRateCmd((byte) 3);
            } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 6 && bytes[4] == 0 && bytes[5] == 2) {
                LogHelper.info(getClass(), "analyseFirmwareUpdatePac-烧录完成回复");
                if (handler.hasMessages(16776971)) {
                    finishRetryCount = 3;
                    handler.removeMessages(16776971);
                }
                short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
                if (code != 0) {
                    isFirmUpdating = false;
                    LogHelper.info(getClass(), "analyseFirmwareUpdatePac-烧录完成异常，错误码:" + (int) code);
                    reportStatus(currentDevId, 6, code);
                    return;
                }
                // When the device store has cached values for the burned target, they are applied
                // once the finish reply succeeds.
                DeviceStateBase deviceState = MainService.getInstance().getDevices().get(this.burnTargetId);
                if (deviceState != null && deviceState.getCachedValues(this.burnTargetId) != null) {
                    int targetId = this.burnTargetId;
                    deviceState.applyCachedValues(targetId, deviceState.getCachedValues(targetId));
                }
                isFirmUpdating = false;
                reportStatus(currentDevId, 16, (short) -1);
            }
        } catch (Exception e) {
            isFirmUpdating = false;
            LogHelper.exception(getClass(), "analyseFirmwareUpdatePac-Exception:", e);
        }
    }

    public final void analyseFirmwareUpdate(byte[] bytes) {
        // Type-1 flow: handshake, tree request, start burn per target, data chunks acknowledged by
        // offset, then finish. The finish reply moves on to the next target or ends the burn. Each
        // reply cancels its own timeout first.
        if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 1 && bytes[4] == 0 && bytes[5] == 2) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-激活监控中心应答");
            if (handler.hasMessages(16776963)) {
                activeRetryCount = 0;
                handler.removeMessages(16776963);
            }
            short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-激活监控中心异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 9, code);
            } else {
                LogHelper.info(getClass(), "analyseFirmwareUpdate-发送获取设备树指令");
                treeRetryCount = 0;
                sendAddrAssign(this.comAddr);
            }
            return;
        }
        byte targetAddr;
        if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 3) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                builder.append(ByteUtils.byteToHex(bytes[i]));
            }
            LogHelper.info(getClass(), "analyseFirmwareUpdate-设备树数据:" + builder.toString());
            LogHelper.info(getClass(), "analyseFirmwareUpdate-获取设备树应答");
            if (handler.hasMessages(16776966)) {
                treeRetryCount = 0;
                handler.removeMessages(16776966);
            }
            // the tree needs at least one 15-byte node
            if (ByteUtils.bytesToShort(new byte[]{bytes[4], bytes[5]}) / 15 <= 0 || bytes.length < 6 + 15) {
                isFirmUpdating = false;
                reportStatus(this.currentDevId, 11, (short) -1);
                return;
            }
            analyseDevTree(6, bytes);
            if (!selectFirstTarget()) {
                return;
            }
            cookRetryCount = 0;
            // The first start-burn frame after the tree reply goes to the target's own address
            // byte; later ones go to comAddr.
            targetAddr = this.currentDevId;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 7 && bytes[4] == 0 && bytes[5] == 2) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-获取通信地址应答");
            if (handler.hasMessages(16776965)) {
                addrRetryCount = 0;
                handler.removeMessages(16776965);
            }
            // The replying device's address becomes comAddr. The tree request is sent 5 s later
            // through the static helpers, so it reads comAddr at that moment.
            this.comAddr = bytes[0];
            treeRetryCount = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BurnPort port = BurnPort.this;
                    BurnPort.sendAddrCmd(port, BurnPort.getComAddr(port));
                }
            }, 5000L);
            return;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 4 && bytes[4] == 0 && bytes[5] == 8) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录开始应答");
            if (handler.hasMessages(16776967)) {
                cookRetryCount = 0;
                handler.removeMessages(16776967);
            }
            short code = ByteUtils.bytesToShort(new byte[]{bytes[12], bytes[13]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录开始异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 10, code);
                return;
            }
            // The reply's offset and chunk limit (bytes 6..11) decide whether the transfer resumes
            // or is already complete.
            if (checkSendComplete(6, bytes)) {
                finishRetryCount = 0;
                sendFinishCmdSecure(this.comAddr);
                return;
            }
            dataRetryCount = 0;
            sendDataUpdate();
            return;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 8 && bytes[4] == 0 && bytes[5] == 2) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-设置波特率应答");
            if (handler.hasMessages(16776968)) {
                rateSetRetryCount = 3;
                handler.removeMessages(16776968);
            }
            short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-设置波特率异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 12, code);
                return;
            }
            if (sendOffset + packetLen >= firmwareData.length) {
                finishRetryCount = 0;
                sendFinishCmdSecure(this.comAddr);
                return;
            }
            dataRetryCount = 0;
            sendDataUpdate();
            return;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 2 && bytes[4] == 0 && bytes[5] == 2) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-认证应答");
            if (handler.hasMessages(16776964)) {
                authRetryCount = 3;
                handler.removeMessages(16776964);
            }
            short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-认证异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 13, code);
                return;
            }
            cookRetryCount = 0;
            targetAddr = this.comAddr;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 9 && bytes[4] == 0 && bytes[5] == 4) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-断点续传");
            if (handler.hasMessages(16776969)) {
                breakpointRetryCount = 3;
                handler.removeMessages(16776969);
            }
            int index = ByteUtils.bytesToInt(new byte[]{bytes[6], bytes[7], bytes[8], bytes[9]});
            // Only a nonzero index is adopted; no further command is sent from this branch.
            if (index != 0) {
                packageIndex = index;
            }
            return;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 5 && bytes[4] == 0 && bytes[5] == 6) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-固件数据发送应答");
            if (handler.hasMessages(16776970)) {
                dataRetryCount = 3;
                handler.removeMessages(16776970);
            }
            LogHelper.info(getClass(), "analyseFirmwareUpdate-固件数据发送成功-currpackagenum:" + packageIndex);
            int offset = ByteUtils.bytesToInt(new byte[]{bytes[6], bytes[7], bytes[8], bytes[9]});
            short code = ByteUtils.bytesToShort(new byte[]{bytes[10], bytes[11]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-固件烧录异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 14, code);
                return;
            }
            // A true result means the acknowledged chunk ended exactly at the last firmware byte.
            if (advanceProgress(offset)) {
                finishRetryCount = 0;
                sendFinishCmdSecure(this.comAddr);
                return;
            }
            dataRetryCount = 0;
            sendDataUpdate();
            return;
        } else if (bytes[1] == -1 && bytes[2] == -128 && bytes[3] == 6 && bytes[4] == 0 && bytes[5] == 2) {
            LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录完成应答");
            if (handler.hasMessages(16776971)) {
                finishRetryCount = 0;
                handler.removeMessages(16776971);
            }
            short code = ByteUtils.bytesToShort(new byte[]{bytes[6], bytes[7]});
            if (code != 0) {
                isFirmUpdating = false;
                LogHelper.info(getClass(), "analyseFirmwareUpdate-固件烧录异常-错误码:" + (int) code);
                reportStatus(this.currentDevId, 15, code);
                return;
            }
            if (cookPayload.size() >= 0) {
                int size = cookPayload.size();
                LogHelper.info(getClass(), "analyseFirmwareUpdate-烧录完成-设备ID:" + ByteUtils.byteToHex(cookPayload.get(size - 3).byteValue())
                        + ByteUtils.byteToHex(cookPayload.get(size - 2).byteValue()) + ByteUtils.byteToHex(cookPayload.get(size - 1).byteValue()));
                // When the first two bytes of the target's id read as 71, the same key used for
                // the McuVersionController, run mode 1 is stopped and that controller is
                // re-initialised 3 s later. Any other target gets its cached values applied.
                if (ByteUtils.bytesToShort(new byte[]{cookPayload.get(size - 3).byteValue(), cookPayload.get(size - 2).byteValue()}) == 71) {
                    if (MainService.getInstance().getRunMode() == 1) {
                        MainService.getInstance().stopRunMode();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            McuVersionController controller = (McuVersionController) MainService.getInstance().getConfigHandlers().get((short) 71);
                            controller.resetVersionFailures();
                            controller.init(BurnPort.this.extraInfo);
                        }
                    }, 3000L);
                } else {
                    DeviceStateBase deviceState = MainService.getInstance().getDevices().get(this.burnTargetId);
                    if (deviceState != null && deviceState.getCachedValues(this.burnTargetId) != null) {
                        int targetId = this.burnTargetId;
                        deviceState.applyCachedValues(targetId, deviceState.getCachedValues(targetId));
                    }
                }
            }
            if (!advanceTarget()) {
                return;
            }
            cookRetryCount = 0;
            targetAddr = this.comAddr;
        } else {
            return;
        }
        // Every branch that falls through sends a start-burn frame to the address it chose.
        sendStartBurn(targetAddr);
    }

    /**
     * Status record under key 288: device, status, the two bytes of code, then 1. Keys 257 and 259
     * are zeroed alongside it.
     */
    public void reportStatus(byte devId, int status, short code) {
        if (MainService.getInstance() != null) {
            MainService.getInstance().notifyBurnState(1, devId, status, code, 0);
        }
        HashMap<Integer, byte[]> params = new HashMap<>();
        params.put(288, new byte[]{devId, (byte) status, ByteUtils.shortToBytes(code)[0], ByteUtils.shortToBytes(code)[1], 1});
        params.put(257, new byte[]{0, 0});
        params.put(259, new byte[]{0, 0});
        dispatchParams(params);
    }

    /**
     * Progress record under key 288: device, 0, -1, -1, state; the stage goes under 257 and the
     * progress byte under 259.
     */
    public void reportProgress(byte state, short stage, byte devId, int progress) {
        if (MainService.getInstance() != null) {
            MainService.getInstance().notifyBurnState(state, devId, 0, -1, progress);
        }
        if (progressParams == null) {
            progressParams = new HashMap<>();
        }
        progressParams.clear();
        progressParams.put(288, new byte[]{devId, 0, -1, -1, state});
        progressParams.put(257, ByteUtils.shortToBytes(stage));
        progressParams.put(259, new byte[]{0, (byte) progress});
        dispatchParams(progressParams);
    }

    // Groups the returned records by time, then device id, then start address.
    public final void parseDeviceData(int startTime, int endTime, byte[] bytes) {
        TreeMap<Integer, HashMap<Integer, HashMap<Integer, byte[]>>> timeMap = new TreeMap<>();
        int dataLen;
        short count;
        // Skips 2 leading bytes. Each block has an 8-byte header (3-byte device, 2-byte address,
        // 1-byte length, 2-byte count) and count entries of a 4-byte time plus data. Blocks with
        // negative sizes, or sizes larger than the remaining bytes, stop the parse.
        for (int pos = 2; pos + 8 <= bytes.length; pos += dataLen * count + 8) {
            int devId = ByteUtils.bytesToInt(new byte[]{0, bytes[pos], bytes[pos + 1], bytes[pos + 2]});
            int startAddr = ByteUtils.bytesToInt(new byte[]{0, 0, bytes[pos + 3], bytes[pos + 4]});
            dataLen = bytes[pos + 5];
            count = ByteUtils.bytesToShort(new byte[]{bytes[pos + 6], bytes[pos + 7]});
            if (dataLen < 0 || count < 0 || (long) (dataLen + 4) * count > (long) bytes.length - (pos + 8)) {
                break;
            }
            int offset = pos + 8;
            for (int j = 0; j < count; j++) {
                int time = ByteUtils.bytesToInt(new byte[]{bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]});
                byte[] data = new byte[dataLen];
                System.arraycopy(bytes, offset + 4, data, 0, dataLen);
                if (timeMap.containsKey(time)) {
                    HashMap<Integer, HashMap<Integer, byte[]>> devMap = timeMap.get(time);
                    if (devMap.containsKey(devId)) {
                        devMap.get(devId).put(startAddr, data);
                    } else {
                        HashMap<Integer, byte[]> addrMap = new HashMap<>();
                        addrMap.put(startAddr, data);
                        devMap.put(devId, addrMap);
                    }
                } else {
                    HashMap<Integer, HashMap<Integer, byte[]>> devMap = new HashMap<>();
                    HashMap<Integer, byte[]> addrMap = new HashMap<>();
                    addrMap.put(startAddr, data);
                    devMap.put(devId, addrMap);
                    timeMap.put(time, devMap);
                }
                offset += dataLen + 4;
            }
            // The loop step is therefore (length+4)*count+8: length 2 with count 3 moves pos
            // forward 26 bytes. A later entry with the same time, device and address replaces an
            // earlier one.
            dataLen += 4;
        }
        buildDataPackets(timeMap);
    }

    public void onPacketReceived(int i, CanCommand canCommand) {
    }

    protected void onInit() {
    }

    public final void clearComAddrMap() {
        this.comAddrMap.clear();
    }

}
