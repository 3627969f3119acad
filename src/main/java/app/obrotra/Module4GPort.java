/*
 * Drives a 4G modem on a serial line through two modes. In AT mode, a Handler state machine sends
 * one AT command at a time: escape, connection state, signal, SIM, registration, PDP activation,
 * TCP open and transparent switch. Each send posts a timeout message that either retries or falls
 * back, for example by power-cycling the modem. Once a TCP link is open, `atMode` turns false and
 * the same line carries 0xfe-delimited binary packets to a server: connect request, attribute
 * tree, periodic real-time data and heartbeats, plus server commands forwarded to `MainService`. A
 * read thread feeds `parseSerialBytes`. Complete frames are parsed on `cmdExecutor`. A write
 * thread drains `cmdQueue2` before `cmdQueue1`. `onInit` must create the handler before
 * `setDeviceIds` starts the sequence.
 */
package app.obrotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.RealtimeData;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;
import app.packet.IntField;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.power.NamedThreadFactory;
import app.power.RegisterConfigLoader;

import com.tbb.comliba7.service.MainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serial-port driver for the 4G module, built on `BurnPort`'s shared fields (`handler`,
 * `serialPort`, `cmdQueue1`/`cmdQueue2`, `initialized`, `lastPos`, `context`). It is normally
 * reached through `getInstance`, but the constructor is public too, so a second instance with its
 * own threads and queues remains possible.
 */
public class Module4GPort extends BurnPort {
    /**
     * `volatile` is what lets the double-checked locking in `getInstance` publish a fully
     * constructed object to threads that skip the synchronized block.
     */
    private static volatile Module4GPort instance = null;

    /**
     * Lazily creates the singleton with double-checked locking. Only the first call's `context` is
     * used; later calls return the existing instance and ignore their argument.
     */
    public static Module4GPort getInstance(Context context) {
        if (instance == null) {
            synchronized (Module4GPort.class) {
                if (instance == null) {
                    instance = new Module4GPort(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs `frameParser` tasks, one per completed frame. It keeps one core thread and grows to 4
     * only after the 50-slot queue fills. When both are full, DiscardOldestPolicy drops the oldest
     * queued task, not a frame. Each task polls the head of `rawFrames`, so frames are still
     * parsed in arrival order; fewer tasks simply leave frames waiting for later ones.
     */
    private ThreadPoolExecutor cmdExecutor = new ThreadPoolExecutor(1, 4, 2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(50), new NamedThreadFactory("Module4G"), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Only delegates to `BurnPort` and logs. The handler, threads and serial port are created
     * later, by `onInit`, `setDeviceIds` and `openSerial`.
     */
    public Module4GPort(Context context) {
        super(context);
        LogHelper.info(getClass(), "Module4GPort-构造函数");
    }

    /**
     * Builds the handler whose message codes are the timeouts of every send method. Each send
     * posts its code with a delay; the matching response path removes it. If no answer arrives,
     * the case below retries up to a per-step limit, then falls back.
     */
    @Override
    protected void onInit() {
        // The no-argument Handler binds to the looper of the thread running `onInit`, so every
        // case below runs on that thread. The parsing methods run on the read thread and executor
        // threads and touch the same counters.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int msgType = msg.what;
                    switch (msgType) {
                        // Serial open attempt. While `initialized` is false it retries once a
                        // second. `setDeviceIds` resets `lastPos` to 0, so `lastPos` takes 1, 2, 3
                        // on three `openSerial` calls, and at 4 the loop stops. Once `openSerial`
                        // succeeds, `initialized` is true and the pending message does nothing.
                        case 0xffff00:
                            if (!initialized) {
                                lastPos++;
                                if (lastPos <= 3) {
                                    openSerial();
                                    handler.sendEmptyMessageDelayed(0xffff00, 1000);
                                }
                            }
                            break;
                        // Heartbeat timeout, posted 2 s after each `sendHeartbeatReq`; an 0xb1
                        // reply removes it. Only this case changes `heartbeatRetries`. Once it
                        // reaches 4, periodic real-data sending is switched off and the modem is
                        // taken back to AT mode 20 s later through code 31.
                        case 13:
                            heartbeatRetries++;
                            if (heartbeatRetries < 4)
                                sendHeartbeatReq();
                            else {
                                realDataOk = false;
                                handler.sendEmptyMessageDelayed(31, 20 * 1000);
                            }
                            break;
                        // Restarts the AT sequence from the escape sequence with a fresh escape
                        // retry count. `sendRealData` and the heartbeat case use it after the
                        // server link is judged lost.
                        case 31:
                            escapeRetries = 0;
                            sendEscapeCmd();
                            break;
                        // Connect-request timeout. It retries twice, on counts 1 and 2. On the
                        // third timeout it overwrites the saved server address and port with the
                        // defaults that `sendTcpOpen` also uses, then returns to AT mode so the
                        // TCP link is rebuilt against them.
                        case 32:
                            connectRetryCount++;
                            if (connectRetryCount < 3) {
                                sendConnectRequest();
                            } else {
                                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putString("addr", "device-server.example");
                                ed.putString("port", "10001");
                                ed.commit();
                                atMode = true;
                                escapeRetries = 0;
                                sendEscapeCmd();
                            }
                            break;
                        // Attribute-tree timeout, 10 s after `sendAttributeData`. After three
                        // timeouts it abandons the binary session and escapes back to AT mode. An
                        // 0xa5 reply sets `attrRetries` to 3 and removes this message.
                        case 33:
                            attrRetries++;
                            if (attrRetries < 3) {
                                sendAttributeData();
                            } else {
                                atMode = true;
                                escapeRetries = 0;
                                sendEscapeCmd();
                            }
                            break;
                        // Signal-quality timeout. After three tries the sequence moves on to the
                        // SIM query anyway, so a modem that never answers AT+CSQ can still
                        // progress.
                        case 34:
                            atRetries++;
                            if (atRetries < 3)
                                sendSignalQuery();
                            else {
                                cpinRetries = 0;
                                simErrorCount = 0;
                                sendCpinQuery();
                            }
                            break;
                        // Entry point of the network bring-up chain (CSQ → CPIN → CEREG → QIACT →
                        // QIOPEN). It is posted after a power-on and after the hard power-cycle
                        // fallbacks.
                        case 14:
                            atRetries = 0;
                            sendSignalQuery();
                            break;
                        // Soft power-down through AT+QPOWD. Code 19 is queued 12 s later as a hard
                        // power-off fallback; the AT+QPOWD reply handler cancels it.
                        case 15:
                            qpowdRetries = 0;
                            sendPowerDown();
                            handler.sendEmptyMessageDelayed(19, 12000);
                            break;
                        case 16:
                            closeRetries = 0;
                            sendCloseTcp();
                            break;
                        case 17:
                            qiactRetries = 0;
                            sendActivatePdp();
                            break;
                        // Power on. `powerOn4G` itself queues the signal query 20 s later.
                        case 18:
                            powerOn4G();
                            break;
                        // Hard power cycle: off now, then on again 3 s later through code 18.
                        case 19:
                            powerOff4G();
                            handler.sendEmptyMessageDelayed(18, 3000);
                            break;
                        // SIM-query timeout. Every "retries exhausted" branch from here on calls
                        // `powerOnOff4G(1)` and restarts the chain with code 14 after 15 s. The
                        // limits differ per step: 3 for CPIN and CREG, 20 for CEREG, 10 for QIACT
                        // and QIDEACT.
                        case 20:
                            cpinRetries++;
                            if (cpinRetries < 3) {
                                simErrorCount = 0;
                                sendCpinQuery();
                            } else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        case 21:
                            cregRetries++;
                            if (cregRetries < 3) {
                                simErrorCount = 0;
                                sendCregQuery();
                            } else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        case 22:
                            ceregRetries++;
                            if (ceregRetries < 20) {
                                simErrorCount = 0;
                                sendCeregQuery();
                            } else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        case 23:
                            qiactRetries++;
                            if (qiactRetries < 10)
                                sendActivatePdp();
                            else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        case 24:
                            deactRetries++;
                            if (deactRetries < 10)
                                sendDeactivatePdp();
                            else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        // TCP-open timeout. Unlike most steps, after 10 attempts it closes the
                        // socket (code 16) rather than power-cycling. The close reply then opens
                        // again.
                        case 25:
                            connectRetries++;
                            if (connectRetries < 10)
                                sendTcpOpen();
                            else
                                handler.sendEmptyMessage(16);
                            break;
                        case 26:
                            closeRetries++;
                            if (closeRetries < 3)
                                sendCloseTcp();
                            else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        case 27:
                            qpowdRetries++;
                            if (qpowdRetries < 3)
                                sendPowerDown();
                            else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        // Transparent-mode switch timeout. After three tries it escapes and
                        // re-checks the connection state instead of powering off.
                        case 28:
                            qiswRetries++;
                            if (qiswRetries < 3)
                                sendSwitchToTransparentMode();
                            else {
                                escapeRetries = 0;
                                sendEscapeCmd();
                            }
                            break;
                        // Escape timeout. It sends "+++" twice at most. After that it clears
                        // `pendingCmd` so the "+++" check in `parseAtResponse` stops matching, and
                        // it queries the socket state regardless.
                        case 29:
                            escapeRetries++;
                            if (escapeRetries < 2)
                                sendEscapeCmd();
                            else {
                                pendingCmd = "";
                                qiStateCount = 0;
                                sendQiStateQuery();
                            }
                            break;
                        // Connection-state query timeout. After three tries the modem is
                        // power-cycled.
                        case 30:
                            qiStateCount++;
                            if (qiStateCount < 3)
                                sendQiStateQuery();
                            else {
                                serialPort.powerOnOff4G(1);
                                handler.sendEmptyMessageDelayed(14, 15000);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.error(Module4GPort.class, "mHandler-handleMessage:" + e.getMessage());
                }
            }
        };
    }

    /**
     * Tears down this session's state. Clearing every handler message cancels all pending timeouts
     * and retries. Shutting down `heartExecutor` stops periodic real-data. Setting `deviceIds` to
     * null makes `initAttributes`, `sendConnectRequest` and `sendRealData` return early until
     * `setDeviceIds` supplies new ids.
     */
    @Override
    public void onConnected() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
        cmdQueue1.clear();
        cmdQueue2.clear();
        rawFrames.clear();
        frameQueue.clear();
        frameBytes.clear();
        unitNames.clear();
        pendingCmd = "";
        deviceIds = null;
    }

    /**
     * One read thread and one write thread per open port. `openSerial` recreates them only when
     * absent or terminated.
     */
    private ReadThread readThread;
    private WriteThread writeThread;
    private PacketCodec packetCodec = PacketCodec.getInstance();

    /**
     * Completed frames, from the 0xfe opener through the 0xfe closer, waiting for `frameParser`.
     * The read thread fills it and executor threads empty it, hence the concurrent queue.
     */
    private ConcurrentLinkedQueue<byte[]> rawFrames = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<ByteBuffer> frameQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Bytes of the frame being assembled, starting with its opening 0xfe. It is touched only by
     * `parseSerialBytes`, `readHeaderBytes` and `onConnected`.
     */
    private List<Byte> frameBytes = new ArrayList<>();

    /**
     * Per-step retry counters, each paired with one handler timeout code. Response handlers set a
     * counter to its limit and remove the message, so a timeout already in flight takes the
     * exhausted branch.
     */
    private int qpowdRetries = 0, qiswRetries = 0, escapeRetries = 0, qiStateCount = 0, atRetries = 0;
    private int deactRetries = 0, deactCount = 0, cpinRetries = 0, cregRetries = 0, ceregRetries = 0, qiactRetries = 0, connectRetries = 0, closeRetries = 0, tcpFailCount = 0;
    /**
     * Set when the server sends a new address (0x80). The next state query that reports an open
     * socket then closes it instead of resuming transparent mode, so the following TCP open uses
     * the new address.
     */
    private boolean tcpRetryFlag = false;
    private int heartbeatRetries = 0, connectRetryCount = 0, attrRetries = 0;
    /**
     * `atMode` true means incoming bytes are parsed as AT text and the guarded send methods may
     * run. False means bytes are parsed as binary frames. `realDataOk` gates the 10 s real-data
     * loop in `startHeartbeat`.
     */
    private boolean atMode = true, realDataOk = false;
    /**
     * Counts real-data packets sent since the last 0x21 or 0xa5 acknowledgment. `sendRealData`
     * treats a count above 5 as a lost server link.
     */
    private AtomicInteger realDataCounter = new AtomicInteger(0);

    /**
     * AT text received since the last command was sent. Send methods clear it so each response is
     * judged on its own.
     */
    private String atBuffer = "";
    private byte[] headerBuffer = new byte[4];
    /**
     * Number of escape pairs `readHeaderBytes` decoded while reading the two length bytes.
     * `parseSerialBytes` subtracts it in the length check.
     */
    private int escapeCount = 0;
    /**
     * Four bytes from the token of a successful 0x11 reply, used to decode the bodies of 0x30 and
     * 0x40 commands.
     */
    private byte[] serialKey = new byte[4];
    /**
     * Device ids supplied by `setDeviceIds`. Each id contributes its three low bytes to the
     * connect request and the real-data blocks.
     */
    private int[] deviceIds = null;
    /**
     * Hex text of the module serial file, two hex digits per byte. It is left empty when the file
     * exceeds 30 bytes, so it never pads to more than 30 bytes in `sendConnectRequest`.
     */
    private String moduleSerial = "";

    /**
     * Parses one queued frame. A frame must start and end with 0xfe, be at least 24 bytes long and
     * pass `verifyChecksum` with result 0. Anything else is dropped without a reply or log entry.
     */
    private Runnable frameParser = new Runnable() {
        public void run() {
            try {
                byte[] data = rawFrames.poll();
                if (data == null || data[0] != (byte) 0xfe || data[data.length - 1] != (byte) 0xfe)
                    return;
                if (data.length >= 24)
                    if (PacketUtil.verifyChecksum(data) == 0)
                        parseNormalCmd(data);
                    else
                        return;
            } catch (Exception e) {
                LogHelper.error(getClass(), "proccessRunable-Exception:" + e.getMessage());
            }
        }
    };

    /**
     * Opens /dev/ttyS1 at 115200 only when no port exists yet, and otherwise reuses it. It sets
     * `initialized` before starting the threads so the write thread begins sending. It then loads
     * the serial and attribute trees and starts the AT sequence with an escape. Any exception
     * leaves `initialized` false, which lets the 0xffff00 retry loop call this again.
     */
    private void openSerial() {
        try {
            if (serialPort == null) {
                File file = new File("/dev/ttyS1");
                if (!file.exists()) {
                    LogHelper.error(getClass(), "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(file, 115200, 0, 1);
            }
            // Must be true before the first `sendEscapeCmd`, because WriteThread skips its queues
            // while `initialized` is false.
            initialized = true;
            readModuleSerial();
            initAttributes();
            // The check on TERMINATED avoids starting a second reader on the same port when this
            // runs again after an earlier partial success.
            if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
                readThread = new ReadThread();
                readThread.setName("Module4GRead");
                readThread.start();
            }
            if (writeThread == null || writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = new WriteThread();
                writeThread.setName("Module4GPoolWrite");
                writeThread.start();
            }
            LogHelper.info(getClass(), "OpenSerial-Open Success");
            escapeRetries = 0;
            sendEscapeCmd();
        } catch (SecurityException e) {
            LogHelper.error(getClass(), "OpenSerial-SecurityException:" + e.getMessage());
            initialized = false;
        } catch (IOException e) {
            LogHelper.error(getClass(), "OpenSerial-IOException:" + e.getMessage());
            initialized = false;
        } catch (Exception e) {
            LogHelper.error(getClass(), "OpenSerial-Exception:" + e.getMessage());
            initialized = false;
        }
    }

    /**
     * Called on the read thread with the bytes just read. In AT mode every byte becomes one char,
     * and the text goes to `parseAtResponse`. In binary mode 0xfe marks both the start and the end
     * of a frame, and frames are rebuilt byte by byte across reads.
     */
    private void parseSerialBytes(byte[] data, int length) {
        if (atMode) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++)
                sb.append((char) data[i]);
            parseAtResponse(sb.toString());
        } else {
            for (int i = 0; i < length; i++) {
                byte curByte = data[i];
                // On 0xfe, the collected bytes are a frame only if there are at least 23 of them
                // and the decoded header length equals size − 3 − escapes. For example, an opener
                // plus 30 bytes with no escapes gives a size of 31, which needs a header length of
                // 28.
                if (curByte == (byte) 0xfe) {
                    if (frameBytes.size() >= 23) {
                        escapeCount = 0;
                        byte[] header = readHeaderBytes();
                        short frameLength = ByteUtils.bytesToShort(header);
                        if (frameLength == frameBytes.size() - 3 - escapeCount) {
                            frameBytes.add(Byte.valueOf(curByte));
                            int frameSize = frameBytes.size();
                            byte[] frameData = new byte[frameSize];
                            for (int j = 0; j < frameSize; j++)
                                frameData[j] = frameBytes.get(j).byteValue();
                            rawFrames.add(frameData);
                            cmdExecutor.submit(frameParser);
                        }
                    }
                    // The buffer is reset on every 0xfe, and the byte is then added as the opener
                    // of the next frame. A back-to-back closer and opener therefore leave a 1-byte
                    // buffer that the next 0xfe discards.
                    frameBytes.clear();
                }
                frameBytes.add(Byte.valueOf(curByte));
            }
        }
    }

    /**
     * Returns the file's lines joined by "\n" and trimmed. When the file is missing or any read
     * error occurs, it returns whatever was read before the failure, which is empty in the
     * missing-file case.
     */
    private String readFileText(String path) {
        String ret = "";
        File file = new File(path);
        try {
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(inputReader);
            String line;
            while ((line = br.readLine()) != null)
                ret += line + "\n";
            inputStream.close();
        } catch (Exception localException) {
        }
        return ret.trim();
    }

    /**
     * Converts the serial file's bytes to hex with `ByteUtils.byteToHex`, for example the text
     * "AB" gives the hex of 0x41 then 0x42. The length test sits inside the loop, so a file longer
     * than 30 bytes yields an empty serial rather than a truncated one.
     */
    private void readModuleSerial() {
        String result = readFileText("/private/serialsFile");
        LogHelper.info(getClass(), "get4GModuleSerial-serial:" + result);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.getBytes().length; i++) {
            if (result.getBytes().length <= 30)
                sb.append(ByteUtils.byteToHex(result.getBytes()[i]));
        }
        moduleSerial = sb.toString().trim();
        LogHelper.info(getClass(), "get4GModuleSerial-module4GSerials:" + moduleSerial);
    }

    /**
     * Rebuilds the register blocks in `PacketSender`, then notifies the `MainService` device
     * registered under 0xffff00 and under each supplied id. The byte cast passes only the id's low
     * 8 bits to `onSwitchChanged`, so 0xffff00 passes 0x00. It returns early when `PacketSender`
     * has no instance or no device ids are set.
     */
    private void initAttributes() {
        if (PacketSender.getInstance() == null)
            return;
        initDeviceTrees();
        if (deviceIds == null)
            return;
        int totalLength = deviceIds.length + 1;
        int[] ids = new int[totalLength];
        ids[0] = 0xffff00;
        System.arraycopy(deviceIds, 0, ids, 1, deviceIds.length);
        for (int i = 0; i < totalLength; i++) {
            LogHelper.info(getClass(), "initAttributeTree-设备ID:" + ByteUtils.bytesToHex(ByteUtils.intToBytes(ids[i])));
            if (MainService.getInstance() != null && MainService.getInstance().getDevices().get(ids[i]) != null)
                MainService.getInstance().getDevices().get(ids[i]).onSwitchChanged((byte) ids[i]);
        }
    }

    /**
     * Serialises every block in `PacketSender`'s attribute map in the map's iteration order. Each
     * block gives 2-byte id, 1-byte flag, 2-byte start and 2-byte count. Each attribute gives
     * type, data type, byte length, a 2-byte scale and, when it has a range, max, min and step.
     * The result is sent as packet 164 with a 10 s timeout (code 33). An empty map sends nothing
     * and arms no timeout.
     */
    private void sendAttributeData() {
        LogHelper.info(getClass(), "sendAttributeDataReq-发送属性树");
        if (PacketSender.getInstance() == null)
            return;
        List<Byte> attrBytes = new ArrayList();
        for (Iterator<Integer> index = PacketSender.getInstance().getAttributeMap().keySet().iterator(); index.hasNext(); ) {
            byte[] bytes;
            Integer id = index.next();
            RegisterBlock block = PacketSender.getInstance().getAttributeMap().get(id);
            bytes = ByteUtils.shortToBytes(block.getId());
            attrBytes.add(Byte.valueOf(bytes[0]));
            attrBytes.add(Byte.valueOf(bytes[1]));
            attrBytes.add(Byte.valueOf(block.getFlag()));
            bytes = ByteUtils.shortToBytes(block.getStartAddress());
            attrBytes.add(Byte.valueOf(bytes[0]));
            attrBytes.add(Byte.valueOf(bytes[1]));
            bytes = ByteUtils.shortToBytes(block.getRegCount());
            attrBytes.add(Byte.valueOf(bytes[0]));
            attrBytes.add(Byte.valueOf(bytes[1]));
            for (int i = 0; i < block.getAttributes().size(); i++) {
                attrBytes.add(Byte.valueOf((byte) block.getAttributes().get(i).getType()));
                attrBytes.add(Byte.valueOf((byte) block.getAttributes().get(i).getDataType()));
                attrBytes.add(Byte.valueOf((byte) block.getAttributes().get(i).getByteLength()));
                short code = (short) block.getAttributes().get(i).getScale();
                bytes = ByteUtils.shortToBytes(code);
                attrBytes.add(Byte.valueOf(bytes[0]));
                attrBytes.add(Byte.valueOf(bytes[1]));
                if (block.getAttributes().get(i).hasRange()) {
                    int len = block.getAttributes().get(i).getByteLength();
                    byte[] maxBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMaxValue());
                    byte[] minBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMinValue());
                    byte[] stepBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getStepValue());
                    // Range values keep only the last `byteLength` bytes of the 4-byte array from
                    // `intToBytes`. For example, a length of 2 copies indices 2 and 3, and a
                    // length of 4 copies all four.
                    for (int j = maxBytes.length - len; j < maxBytes.length; j++) {
                        attrBytes.add(Byte.valueOf(maxBytes[j]));
                    }
                    for (int i1 = minBytes.length - len; i1 < minBytes.length; i1++) {
                        attrBytes.add(Byte.valueOf(minBytes[i1]));
                    }
                    for (int i2 = stepBytes.length - len; i2 < stepBytes.length; i2++) {
                        attrBytes.add(Byte.valueOf(stepBytes[i2]));
                    }
                }
            }
        }
        if (attrBytes.size() == 0)
            return;
        byte[] attributes = new byte[attrBytes.size()];
        for (int i = 0; i < attrBytes.size(); i++)
            attributes[i] = attrBytes.get(i).byteValue();
        // The timeout is armed only after the packet is queued on the high-priority queue. An 0xa5
        // reply cancels it.
        byte[] sendData = packetCodec.buildPacket((short) 1364, MainService.getInstance().getSourceAddress(), (short) 164, attributes);
        CanCommand cmd = new CanCommand();
        cmd.setData(sendData);
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(33, 10000);
    }

    /**
     * Heartbeat with payload {0x00, 0x01}. A 2 s timeout (code 13) is cancelled by an 0xb1 reply
     * carrying status 0, which also triggers a real-data send.
     */
    private void sendHeartbeatReq() {
        byte[] data = {0x00, 0x01};
        byte[] sendData = packetCodec.buildPacket((short) 1364, MainService.getInstance().getSourceAddress(), (short) 0xb0, data);
        CanCommand cmd = new CanCommand();
        cmd.setData(sendData);
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(13, 2000);
    }

    /**
     * Builds the registration body as hex text, then converts it with `hexStringToBytes`. The
     * fixed part is 30 + 2 + 1 + 30 + 1 + 30 + 3 + 30 + 1 = 128 bytes, and each device adds 30 + 3
     * + 31 = 64, so two devices give 256 bytes. Sent as packet 0x10 with a 2 s retry timeout (code
     * 32). It returns early when `PacketSender` has no instance or `deviceIds` is null.
     */
    private void sendConnectRequest() {
        if (PacketSender.getInstance() == null)
            return;
        if (deviceIds == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(moduleSerial);
        // Pads the serial to 30 bytes. `length()/2` counts bytes because each byte is two hex
        // digits; a 10-byte serial gets 20 "00" pairs.
        for (int i = 0; i < 30 - moduleSerial.length() / 2; i++)
            sb.append("00");
        sb.append("FFFF").append("00");
        for (int index = 0; index < 30; index++)
            sb.append("00");
        sb.append("01");
        sb.append(moduleSerial);
        for (int j = 0; j < 30 - moduleSerial.length() / 2; j++)
            sb.append("00");
        sb.append("00").append("4E").append("00");
        for (int i1 = 0; i1 < 30; i1++)
            sb.append("00");
        // The device count is a single byte, so the byte cast keeps only the low 8 bits of the
        // array length.
        sb.append(ByteUtils.byteToHex((byte) deviceIds.length));
        for (int i2 = 0; i2 < deviceIds.length; i2++) {
            for (int i3 = 0; i3 < 30; i3++)
                sb.append("00");
            // Only bytes 1 to 3 of each id go on the wire, the same three-byte form `sendRealData`
            // and `parseNormalCmd` use.
            sb.append(ByteUtils.bytesToHex(ByteUtils.intToBytes(deviceIds[i2])[1], ByteUtils.intToBytes(deviceIds[i2])[2], ByteUtils.intToBytes(deviceIds[i2])[3]));
            // 31 zero bytes follow each device id
            for (int i4 = 0; i4 <= 30; i4++)
                sb.append("00");
        }
        String hexString = sb.toString();
        if (hexString.isEmpty())
            return;
        byte[] sendData = packetCodec.buildPacket((short) 1364, MainService.getInstance().getSourceAddress(), (short) 0x10, hexStringToBytes(hexString));
        LogHelper.info(getClass(), "sendConnectRequest-hexStr:" + hexString);
        CanCommand cmd = new CanCommand();
        cmd.setData(sendData);
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(32, 2000);
    }

    /**
     * For 0xffff00 and each device id that has a `RealtimeData` item with a value map, it writes
     * three sections: status, param and disk. Each section holds the three id bytes, a 2-byte base
     * and a 2-byte count, followed by the stored bytes of registers base through base+count−1 in
     * address order. The packet goes out as 0x20 on the lower-priority `cmdQueue1`.
     */
    private void sendRealData() {
        LogHelper.info(getClass(), "sendRealDataReq-发送实时数据");
        if (PacketSender.getInstance() == null)
            return;
        if (deviceIds == null)
            return;
        List<Byte> allBytes = new ArrayList();
        int totalLength = deviceIds.length + 1;
        int[] uuids = new int[totalLength];
        uuids[0] = 0xffff00;
        System.arraycopy(deviceIds, 0, uuids, 1, deviceIds.length);
        for (int i = 0; i < totalLength; i++) {
            RealtimeData dataItem = PacketSender.getInstance().getDataItem(uuids[i]);
            if (dataItem != null) {
                HashMap<Integer, byte[]> registers = dataItem.getValueMap();
                if (registers != null) {
                    byte[] uuidBytes = ByteUtils.intToBytes(uuids[i]);
                    short aCode = (short) dataItem.getStatusBase();
                    byte[] aBytes = ByteUtils.shortToBytes(aCode);
                    short aLength = dataItem.getStatusCount();
                    byte[] aLenBytes = ByteUtils.shortToBytes(aLength);
                    allBytes.add(Byte.valueOf(uuidBytes[1]));
                    allBytes.add(Byte.valueOf(uuidBytes[2]));
                    allBytes.add(Byte.valueOf(uuidBytes[3]));
                    allBytes.add(Byte.valueOf(aBytes[0]));
                    allBytes.add(Byte.valueOf(aBytes[1]));
                    allBytes.add(Byte.valueOf(aLenBytes[0]));
                    allBytes.add(Byte.valueOf(aLenBytes[1]));
                    // Every address in the range must have an entry in the value map, because its
                    // bytes are read with no null check.
                    for (int m1 = aCode; m1 < aCode + aLength; m1++) {
                        byte[] regBytes = registers.get(Integer.valueOf(m1));
                        for (int m2 = 0; m2 < regBytes.length; m2++)
                            allBytes.add(Byte.valueOf(regBytes[m2]));
                    }
                    short bCode = (short) dataItem.getParamBase();
                    byte[] bBytes = ByteUtils.shortToBytes(bCode);
                    short bLength = dataItem.getParamCount();
                    byte[] bLenBytes = ByteUtils.shortToBytes(bLength);
                    allBytes.add(Byte.valueOf(uuidBytes[1]));
                    allBytes.add(Byte.valueOf(uuidBytes[2]));
                    allBytes.add(Byte.valueOf(uuidBytes[3]));
                    allBytes.add(Byte.valueOf(bBytes[0]));
                    allBytes.add(Byte.valueOf(bBytes[1]));
                    allBytes.add(Byte.valueOf(bLenBytes[0]));
                    allBytes.add(Byte.valueOf(bLenBytes[1]));
                    for (int n1 = bCode; n1 < bCode + bLength; n1++) {
                        byte[] regBytes = registers.get(Integer.valueOf(n1));
                        for (int n2 = 0; n2 < regBytes.length; n2++)
                            allBytes.add(Byte.valueOf(regBytes[n2]));
                    }
                    short cCode = (short) dataItem.getDiskBase();
                    byte[] cBytes = ByteUtils.shortToBytes(cCode);
                    short cLength = dataItem.getDiskCount();
                    byte[] cLenBytes = ByteUtils.shortToBytes(cLength);
                    allBytes.add(Byte.valueOf(uuidBytes[1]));
                    allBytes.add(Byte.valueOf(uuidBytes[2]));
                    allBytes.add(Byte.valueOf(uuidBytes[3]));
                    allBytes.add(Byte.valueOf(cBytes[0]));
                    allBytes.add(Byte.valueOf(cBytes[1]));
                    allBytes.add(Byte.valueOf(cLenBytes[0]));
                    allBytes.add(Byte.valueOf(cLenBytes[1]));
                    for (int c1 = cCode; c1 < cCode + cLength; c1++) {
                        byte[] regBytes = registers.get(Integer.valueOf(c1));
                        for (int c2 = 0; c2 < regBytes.length; c2++)
                            allBytes.add(Byte.valueOf(regBytes[c2]));
                    }
                }
            }
        }
        if (allBytes.size() == 0)
            return;
        byte[] data = new byte[allBytes.size()];
        for (int i1 = 0; i1 < allBytes.size(); i1++)
            data[i1] = allBytes.get(i1).byteValue();
        byte[] sendData = packetCodec.buildPacket((short) 1364, MainService.getInstance().getSourceAddress(), (short) 0x20, data);
        CanCommand cmd = new CanCommand();
        cmd.setData(sendData);
        cmdQueue1.offer(cmd);
        // Runs after queuing, so the sixth unacknowledged send still goes out. The link is then
        // marked down: module state 0, param 274 dispatched as 0, `realDataOk` cleared so the
        // heartbeat loop stops sending, and a full AT reconnect scheduled in 20 s.
        if (realDataCounter.incrementAndGet() > 5) {
            realDataOk = false;
            LogHelper.info(getClass(), "sendRealDataReq-与服务器通讯中断，间隔20s后重新建立连接");
            if (MainService.getInstance() != null)
                MainService.getInstance().setModuleState(0);
            HashMap<Integer, byte[]> connect = new HashMap<>();
            connect.put(274, new byte[]{0});
            dispatchParams(connect);
            handler.sendEmptyMessageDelayed(31, 20 * 1000);
        }
    }

    /**
     * Decodes the first two bytes after the opening 0xfe, the frame length. 0xfd 0x01 becomes
     * 0xfe, 0xfd 0x00 becomes 0xfd, and a lone 0xfd stays as it is. For example, fe fd 01 10 gives
     * {0xfe, 0x10} with `escapeCount` 1. Only escapes among these two bytes are counted.
     */
    private byte[] readHeaderBytes() {
        List<Byte> buffer = new ArrayList<>();
        for (int i = 1; i < frameBytes.size(); i++) {
            byte curByte = frameBytes.get(i).byteValue();
            if (curByte == -3) {
                if (frameBytes.get(i + 1).byteValue() == 1) {
                    i++;
                    curByte = -2;
                    buffer.add(Byte.valueOf(curByte));
                    escapeCount++;
                } else if (frameBytes.get(i + 1).byteValue() == 0) {
                    i++;
                    curByte = -3;
                    buffer.add(Byte.valueOf(curByte));
                    escapeCount++;
                } else {
                    curByte = -3;
                    buffer.add(Byte.valueOf(curByte));
                }
            } else {
                buffer.add(Byte.valueOf(curByte));
            }
            if (buffer.size() >= 2)
                break;
        }
        return new byte[]{buffer.get(0).byteValue(), buffer.get(1).byteValue()};
    }

    // 初始化设备
    private void initDeviceTrees() {
        buildDeviceTree();
        buildStatusTree();
        buildAlarmTree();
    }

    /**
     * Builds the 23-item block stored under 0xffff00 and a one-item block under 0x1fffe00.
     * `initAttributes` and `sendRealData` both start from the 0xffff00 key.
     */
    private void buildDeviceTree() {
        List<AttributeItem> attrItems = new ArrayList();
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 8, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));

        attrItems.add(new AttributeItem(true, 7, 2, 1, CommandCodes.CODE_0080, 20, 0x5, 0x5));

        attrItems.add(new AttributeItem(false, 4, 1, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 12, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(true, 10, 2, 2, CommandCodes.CODE_FFFF_COPY, 3, 1, 1));

        attrItems.add(new AttributeItem(true, 10, 2, 2, CommandCodes.CODE_FFFF_COPY, 1, 0, 1));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        // Passing `attrItems.size()` ties the block's count argument to the items listed above, so
        // adding or removing an item needs no other change here.
        RegisterBlock block0 = new RegisterBlock((short) -1, (byte) 0x0, (short) 0x0, (short) attrItems.size(), attrItems);
        PacketSender.getInstance().putRegisterBlock(0xffff00, block0);
        List<AttributeItem> data2Items = new ArrayList();

        data2Items.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        RegisterBlock block2 = new RegisterBlock((short) -1, (byte) 0x0, (short) 255, (short) data2Items.size(), data2Items);
        PacketSender.getInstance().putRegisterBlock(0x1fffe00, block2);
    }

    /**
     * Builds the 8-item block stored under key 134215680, constructed with 4096 where the other
     * blocks pass 0, 255 and 256.
     */
    private void buildAlarmTree() {
        List<AttributeItem> attrItems = new ArrayList();
        attrItems.add(new AttributeItem(false, 4, 1, 41, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 1, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        RegisterBlock block = new RegisterBlock((short) -1, (byte) 0x0, (short) 4096, (short) attrItems.size(), attrItems);
        PacketSender.getInstance().putRegisterBlock(134215680, block);
    }

    /**
     * Builds the 13-item block stored under key 67107840. Two of its items use `CODE_0050` where
     * the rest use `CODE_FFFF_COPY`.
     */
    private void buildStatusTree() {
        List<AttributeItem> attrItems = new ArrayList();
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_0050, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_0050, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 30, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 2, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        attrItems.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY, 0, 0, 0x0));
        RegisterBlock block1 = new RegisterBlock((short) -1, (byte) 0x0, (short) 256, (short) attrItems.size(), attrItems);
        PacketSender.getInstance().putRegisterBlock(67107840, block1);
    }

    /**
     * Dispatches a checksum-verified frame on the value from `PacketUtil.getSequence`. It handles
     * registration replies (0x11), attribute (0xa5), real-data (0x21) and heartbeat (0xb1)
     * acknowledgments, a server address change (0x80), server commands (0x30, 0x40) and query
     * frames. Replies to server commands go on `cmdQueue2`, and query answers on `cmdQueue1`.
     * Unknown codes are ignored.
     */
    private void parseNormalCmd(byte[] data) {
        if (MainService.getInstance() == null)
            return;
        byte[] headerToken = PacketUtil.getHeaderToken(data);
        short cmdCode = PacketUtil.getSequence(data);
        LogHelper.info(getClass(), "ParseNormalCmd-cmdCode:" + cmdCode);
        CanCommand cmd;
        byte[] repData;
        byte[] useData = null;
        int lockValue;
        switch (cmdCode) {
            case 0x80:
                // Server address change. It first cancels connect retries and acknowledges with
                // 0x81 {0, 0}. Body bytes 0–3 become a dotted IPv4 host, and bytes 4–5 a
                // big-endian port; for example 0x1F 0x90 gives "8080". The pair is saved,
                // `tcpRetryFlag` is set, and an escape follows. The state query then closes the
                // socket, and the reopen uses the new address.
                if (handler.hasMessages(32)) {
                    // Setting the count to 3 as well as removing message 32 means any timeout
                    // already being handled takes the give-up branch instead of resending.
                    connectRetryCount = 3;
                    handler.removeMessages(32);
                }
                byte[] response = new byte[]{0x00, 0x00};
                byte[] ackPacket = packetCodec.buildPacket((short) 1364, MainService.getInstance().getSourceAddress(), (short) 0x81, response);
                cmd = new CanCommand();
                cmd.setData(ackPacket);
                cmdQueue2.offer(cmd);
                byte[] body = PacketUtil.getBody(data);
                String host = (body[0] & 0xFF) + "." + (body[1] & 0xFF) + "." + (body[2] & 0xFF) + "." + (body[3] & 0xFF);
                String port = ((body[4] & 0xFF) << 8 | (body[5] & 0xFF)) + "";
                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("addr", host);
                ed.putString("port", port);
                ed.commit();
                atMode = true;
                tcpRetryFlag = true;
                escapeRetries = 0;
                sendEscapeCmd();
                break;
            case 0x11:
                if (handler.hasMessages(32)) {
                    connectRetryCount = 3;
                    handler.removeMessages(32);
                }
                IntField respCh = new IntField();
                lockValue = PacketUtil.readValue(respCh, data);
                // Registration accepted (status 0). The attribute tree goes out, and the reply's
                // token becomes `serialKey` for decoding later commands. Any other status leaves
                // the 32 timeout removed, so nothing retries the registration.
                if (lockValue == 0) {
                    attrRetries = 0;
                    sendAttributeData();
                    serialKey = PacketUtil.getToken(data);
                }
                break;
            case 0x21:
                IntField realField = new IntField();
                lockValue = PacketUtil.readValue(realField, data);
                LogHelper.info(getClass(), "ParseNormalCmd-收到实时数据回复-状态:" + lockValue);
                // Real-data acknowledged. The loss counter is reset, and module state 1 is
                // reported, with param 274 dispatched as 1.
                if (lockValue == 0) {
                    realDataCounter.set(0);
                    MainService.getInstance().setModuleState(1);
                    HashMap<Integer, byte[]> connect = new HashMap<>();
                    connect.put(274, new byte[]{1});
                    dispatchParams(connect);
                }
                break;
            case 0xa5:
                if (handler.hasMessages(33)) {
                    attrRetries = 3;
                    handler.removeMessages(33);
                }
                IntField field = new IntField();
                lockValue = PacketUtil.readValue(field, data);
                // Attribute tree accepted. Real-data sending is enabled, the first packet goes out
                // immediately, and the 10 s loop restarts.
                if (lockValue == 0) {
                    realDataOk = true;
                    realDataCounter.set(0);
                    sendRealData();
                    startHeartbeat();
                }
                break;
            case 0x30: {
                try {
                    // Unescapes everything between the two 0xfe markers, extracts the body, then
                    // decodes each byte as ((~b & 0xFF) ^ k3) + k2 − k1, then ^ k0. Arithmetic
                    // binds tighter than ^, and the key bytes are signed. With all keys 0, a body
                    // byte 0x0F becomes 0xF0.
                    byte[] realData = packetCodec.unescapeRange(data, 1, data.length - 1);
                    useData = packetCodec.extractBody(realData);
                    for (int i = 0; i < useData.length; i++) {
                        lockValue = (~useData[i]) & 0xFF;
                        lockValue = (lockValue ^ serialKey[3]) + serialKey[2] - serialKey[1] ^ serialKey[0];
                        useData[i] = (byte) lockValue;
                        ByteUtils.byteToHex(useData[i]);
                    }
                } catch (Exception e1) {
                    LogHelper.error(getClass(), "ParseNormalCmd-Exception:" + e1.getMessage());
                }
                // Bytes 1–3 of the decoded body form the device id, with a zero high byte, as
                // three-byte ids do elsewhere.
                byte[] deviceId = new byte[]{0x00, useData[1], useData[2], useData[3]};
                int uuid = ByteUtils.bytesToInt(deviceId);
                repData = MainService.getInstance().handleServerCommand(cmdCode, uuid, useData, 2, headerToken);
                if (repData != null) {
                    cmd = new CanCommand();
                    cmd.setData(repData);
                    cmdQueue2.offer(cmd);
                }
                break;
            }
            case 0x40: {
                try {
                    byte[] realData = packetCodec.unescapeRange(data, 1, data.length - 1);
                    useData = packetCodec.extractBody(realData);
                    for (int i = 0; i < useData.length; i++) {
                        lockValue = (~useData[i]) & 0xFF;
                        lockValue = (lockValue ^ serialKey[3]) + serialKey[2] - serialKey[1] ^ serialKey[0];
                        useData[i] = (byte) lockValue;
                        ByteUtils.byteToHex(useData[i]);
                    }
                } catch (Exception e1) {
                    LogHelper.error(getClass(), "ParseNormalCmd-控制指令-Exception:" + e1.getMessage());
                }
                byte[] deviceId = new byte[]{0x00, useData[1], useData[2], useData[3]};
                int uuid = ByteUtils.bytesToInt(deviceId);
                repData = MainService.getInstance().handleServerCommand(cmdCode, uuid, useData, 2, headerToken);
                if (repData != null) {
                    cmd = new CanCommand();
                    cmd.setData(repData);
                    cmdQueue2.offer(cmd);
                }
                break;
            }
            case 0xb1:
                IntField field2 = new IntField();
                int val = PacketUtil.readValue(field2, data);
                // Heartbeat accepted. The heartbeat timeout is cancelled and real data is sent at
                // once.
                if (val == 0) {
                    if (handler.hasMessages(13))
                        handler.removeMessages(13);
                    sendRealData();
                }
                break;
            case 0x50:
            case 0xd8:
            case 0xda:
            case 0xdc:
            case 0xde:
            case 0xe0:
            case 0xe2:
            case 0x70:
            case 0x72:
                // All these query codes share one handler in `MainService`. An answer of null is
                // not sent.
                repData = MainService.getInstance().handleQueryFrame(data, 2);
                if (repData != null) {
                    cmd = new CanCommand();
                    cmd.setData(repData);
                    cmdQueue1.offer(cmd);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Periodic real-data scheduler. `onConnected` shuts it down and sets it to null;
     * `startHeartbeat` replaces it each time.
     */
    private ScheduledExecutorService heartExecutor = null;

    /**
     * Always starts from a fresh single-thread scheduler, shutting down any earlier one, so
     * repeated 0xa5 replies do not stack loops. The first run comes after 10 ms, then every 10 s
     * after the previous run ends. Each run sends only while `realDataOk` is true.
     */
    private void startHeartbeat() {
        if (heartExecutor == null)
            heartExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Module4GHeart"));
        else {
            if (!heartExecutor.isShutdown())
                heartExecutor.shutdown();
            heartExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Module4GHeart"));
        }
        heartExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (realDataOk)
                    sendRealData();
            }
        }, 10, 1000 * 10, TimeUnit.MILLISECONDS);
    }

    private final static String cpinCmd = "AT+CPIN?\r\n";
    private final static String csqCmd = "AT+CSQ\r\n";
    private final static String cregCmd = "AT+CREG?\r\n";
    private final static String ceregCmd = "AT+CEREG?\r\n";
    private final static String qiactCmd = "AT+QIACT=1\r\n";
    /**
     * Built by `sendTcpOpen` without the trailing CRLF, so `analyseAtCmd` can match it against the
     * echoed command line with `contains`.
     */
    private String tcpOpenCmd = "";
    private final static String deactcmd = "AT+QIDEACT=1\r\n";
    /**
     * The echoed command line the current AT response belongs to. Send methods clear it,
     * `parseAtResponse` fills it from the first line received, and the special value "+++" marks
     * an escape awaiting OK.
     */
    private String pendingCmd = "";
    private final static String qiStateCmd = "AT+QISTATE=1,0\r\n";
    private final static String qpowdCmd = "AT+QPOWD\r\n";
    private final static String closeTcpCmd = "AT+QICLOSE=0\r\n";
    private final static String qiswCmd = "AT+QISWTMD=0,2\r\n";
    /**
     * Shared count of failed SIM and registration rounds. At 10, a failure state is reported and
     * no further command is queued from that branch.
     */
    private int simErrorCount = 0;

    /**
     * Receives a complete AT response and decides the next step from `pendingCmd`. The TCP-open
     * command is checked first because its text changes with the stored address and cannot be a
     * switch label. Each case removes its timeout and sets the counter to its limit before
     * choosing the next command.
     */
    private void analyseAtCmd(String result) {
        if (MainService.getInstance() == null)
            return;
        LogHelper.info(getClass(), "analyseAtCmd-curCmd:" + pendingCmd);
        if (!tcpOpenCmd.isEmpty() && pendingCmd.contains(tcpOpenCmd)) {
            pendingCmd = "";
            if (handler.hasMessages(25))
                handler.removeMessages(25);
            // A CONNECT answer means the socket is open in transparent mode, so incoming bytes
            // switch to frame parsing and registration starts. Any other answer resets the stored
            // address to the default. After more than 5 failures, the PDP context is deactivated
            // instead of retrying the open.
            if (result.contains("CONNECT")) {
                atMode = false;
                connectRetryCount = 0;
                sendConnectRequest();
            } else {
                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("addr", "device-server.example");
                ed.putString("port", "10001");
                ed.commit();
                tcpFailCount++;
                if (tcpFailCount > 5) {
                    deactCount = 0;
                    deactRetries = 0;
                    sendDeactivatePdp();
                } else {
                    connectRetries = 0;
                    sendTcpOpen();
                }
            }
            return;
        }
        switch (pendingCmd.trim()) {
            case "AT+CPIN?":
                pendingCmd = "";
                if (handler.hasMessages(20)) {
                    handler.removeMessages(20);
                    cpinRetries = 3;
                }
                // On ERROR the SIM query is retried immediately with a fresh timeout count. The
                // tenth consecutive error reports module state 2, with param 274 as 2. Any other
                // reply moves on to the EPS registration query.
                if (result.contains("ERROR")) {
                    simErrorCount++;
                    if (simErrorCount < 10) {
                        cpinRetries = 0;
                        sendCpinQuery();
                    } else {
                        LogHelper.info(getClass(), "analyseAtCmd-4G SIM卡插入异常");
                        MainService.getInstance().setModuleState(2);
                        HashMap<Integer, byte[]> connect = new HashMap<>();
                        connect.put(274, new byte[]{2});
                        dispatchParams(connect);
                    }
                } else {
                    ceregRetries = 0;
                    simErrorCount = 0;
                    sendCeregQuery();
                }
                break;
            case "AT+CSQ":
                try {
                    // Reads the two characters after "+CSQ: "; for example "+CSQ: 23,99" gives 23.
                    // A one-digit value such as "+CSQ: 9,99" yields "9,", which `parseInt`
                    // rejects. The catch then moves on only after three signal retries; otherwise
                    // timeout 34 resends the query.
                    int startIndex = result.indexOf("+CSQ:");
                    String signalStr = result.substring(startIndex + 6, startIndex + 8);
                    int signal = Integer.parseInt(signalStr);
                    if (handler.hasMessages(34)) {
                        atRetries = 3;
                        handler.removeMessages(34);
                    }
                    cpinRetries = 0;
                    simErrorCount = 0;
                    sendCpinQuery();
                } catch (Exception e) {
                    LogHelper.error(getClass(), "analyseAtCmd-Exception:" + e.getMessage());
                    if (atRetries >= 3) {
                        cpinRetries = 0;
                        simErrorCount = 0;
                        sendCpinQuery();
                    }
                }
                break;
            case "AT+CREG?":
                pendingCmd = "";
                if (handler.hasMessages(21)) {
                    handler.removeMessages(21);
                    cregRetries = 10;
                }
                boolean netSuccess = false;
                // The registration is accepted when the second comma-separated field of a "CREG:"
                // line is 1 or 5; for example "+CREG: 0,1" passes. On success the CEREG query
                // follows, and code 17, PDP activation, is queued for 60 s later in case CEREG
                // never answers.
                String[] data = result.trim().split("\r\n");
                for (int i = 0; i < data.length; i++) {
                    if (data[i].contains("CREG:")) {
                        String[] values = data[i].split(",");
                        if (values.length >= 2) {
                            if (values[1].equals("1") || values[1].equals("5"))
                                netSuccess = true;
                        }
                    }
                }
                if (netSuccess) {
                    ceregRetries = 0;
                    simErrorCount = 0;
                    sendCeregQuery();
                    handler.sendEmptyMessageDelayed(17, 60000);
                } else {
                    simErrorCount++;
                    // The tenth consecutive unregistered reply reports module state 3, with param
                    // 274 as 3, and stops the chain.
                    if (simErrorCount < 10) {
                        cregRetries = 0;
                        sendCregQuery();
                    } else {
                        LogHelper.info(getClass(), "analyseAtCmd-4G CS业务注册异常");
                        MainService.getInstance().setModuleState(3);
                        HashMap<Integer, byte[]> connect = new HashMap<>();
                        connect.put(274, new byte[]{3});
                        dispatchParams(connect);
                    }
                }
                break;
            case "AT+CEREG?":
                pendingCmd = "";
                // The CEREG answer cancels the 60 s PDP fallback queued by the CREG step, so
                // activation happens only once.
                if (handler.hasMessages(17))
                    handler.removeMessages(17);
                if (handler.hasMessages(22)) {
                    handler.removeMessages(22);
                    ceregRetries = 20;
                }
                boolean loginSuccess = false;
                String[] results = result.trim().split("\r\n");
                for (int i = 0; i < results.length; i++) {
                    if (results[i].contains("CEREG:")) {
                        String[] values = results[i].split(",");
                        if (values.length >= 2) {
                            if (values[1].equals("1") || values[1].equals("5"))
                                loginSuccess = true;
                        }

                    }
                }
                // Uses the same 1-or-5 rule as CREG. While unregistered, the query is resent
                // immediately with a fresh retry count, with no upper bound in this branch.
                if (loginSuccess) {
                    qiactRetries = 0;
                    sendActivatePdp();
                } else {
                    ceregRetries = 0;
                    sendCeregQuery();
                }
                break;
            case "AT+QIACT=1":
                pendingCmd = "";
                if (handler.hasMessages(23)) {
                    handler.removeMessages(23);
                    qiactRetries = 3;
                }
                // Activation OK leads to a TCP open with the failure count reset. Any other reply
                // deactivates the PDP context first.
                if (result.indexOf("OK") >= 0) {
                    tcpFailCount = 0;
                    connectRetries = 0;
                    sendTcpOpen();
                } else {
                    deactCount = 0;
                    deactRetries = 0;
                    sendDeactivatePdp();
                }
                break;
            case "AT+QIDEACT=1":
                pendingCmd = "";
                if (handler.hasMessages(24)) {
                    handler.removeMessages(24);
                    deactRetries = 3;
                }
                // Deactivation OK restarts the chain from the signal query. After more than 3
                // failed deactivations the modem is powered down, with a 12 s hard power-off
                // fallback.
                if (result.indexOf("OK") >= 0) {
                    atRetries = 0;
                    sendSignalQuery();
                } else {
                    deactCount++;
                    if (deactCount > 3) {
                        qpowdRetries = 0;
                        sendPowerDown();
                        handler.sendEmptyMessageDelayed(19, 12000);
                    } else {
                        deactRetries = 0;
                        sendDeactivatePdp();
                    }
                }
                break;
            case "AT+QICLOSE=0":
                pendingCmd = "";
                if (handler.hasMessages(26)) {
                    handler.removeMessages(26);
                    closeRetries = 3;
                }
                // A TCP open always follows a close, whatever the close reply says.
                tcpFailCount = 0;
                connectRetries = 0;
                sendTcpOpen();
                break;
            case "AT+QPOWD":
                pendingCmd = "";
                if (handler.hasMessages(27)) {
                    handler.removeMessages(27);
                    qpowdRetries = 3;
                }
                // The soft power-down was answered, so the hard power-off fallback is cancelled
                // and power-on is scheduled 3 s later.
                if (handler.hasMessages(19))
                    handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(18, 3000);
                break;
            case "AT+QISWTMD=0,2":
                pendingCmd = "";
                if (handler.hasMessages(28)) {
                    handler.removeMessages(28);
                    qiswRetries = 3;
                }
                // CONNECT means transparent mode resumed on the existing socket, so binary framing
                // and registration start. Anything else goes back to escape and a state re-check.
                if (result.indexOf("CONNECT") >= 0) {
                    atMode = false;
                    connectRetryCount = 0;
                    sendConnectRequest();
                } else {
                    escapeRetries = 0;
                    sendEscapeCmd();
                }
                break;
            case "AT+QISTATE=1,0":
                pendingCmd = "";
                if (handler.hasMessages(30)) {
                    handler.removeMessages(30);
                    qiStateCount = 3;
                }
                // Takes the character nine positions before "uart1" as the socket state digit;
                // `startIndex > 9` keeps that index at 1 or more. State "2" either closes the
                // socket or resumes transparent mode, depending on `tcpRetryFlag`. State "4"
                // closes the socket. Any other digit, or no "uart1" at all, restarts from the
                // signal query.
                int startIndex = result.indexOf("uart1");
                if (startIndex > 9) {
                    String type = result.charAt(startIndex - 9) + "";
                    if (type.equals("2")) {
                        if (tcpRetryFlag) {
                            closeRetries = 0;
                            sendCloseTcp();
                            tcpRetryFlag = false;
                        } else {
                            qiswRetries = 0;
                            sendSwitchToTransparentMode();
                        }
                    } else if (type.equals("4")) {
                        closeRetries = 0;
                        sendCloseTcp();
                    } else {
                        atRetries = 0;
                        sendSignalQuery();
                    }
                } else {
                    atRetries = 0;
                    sendSignalQuery();
                }
                break;
            default:
                pendingCmd = "";
                break;
        }
    }

    /**
     * Powers the modem on and starts the bring-up chain 20 s later. It does nothing outside AT
     * mode, as does the power-off below.
     */
    private void powerOn4G() {
        if (!atMode)
            return;
        serialPort.powerOnOff4G(1);
        handler.sendEmptyMessageDelayed(14, 20000);
    }

    private void powerOff4G() {
        if (!atMode)
            return;
        serialPort.powerOnOff4G(0);
    }

    /**
     * The AT send methods share one pattern. Each returns at once when not in AT mode, clears
     * `pendingCmd` and `atBuffer` so the next echo starts a new response, queues the bytes on the
     * high-priority queue and arms its timeout code.
     */
    private void sendPowerDown() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(qpowdCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(27, 3000);
    }

    private void sendCloseTcp() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(closeTcpCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(26, 3000);
    }

    private void sendTcpOpen() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String addr = sp.getString("addr", "device-server.example");
        String port = sp.getString("port", "10001");
        // Opens socket 0 with access mode 2, using the stored address and port, or the defaults
        // when none are stored.
        tcpOpenCmd = "AT+QIOPEN=1,0,\"TCP\",\"" + addr + "\"," + port + ",0,2";
        String sendCmd = tcpOpenCmd + "\r\n";
        CanCommand cmd = new CanCommand();
        cmd.setData(sendCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(25, 3000);
    }

    /**
     * Not guarded by `atMode`, unlike most AT senders, so it still queues when `atMode` is already
     * false.
     */
    private void sendSwitchToTransparentMode() {
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(qiswCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(28, 3000);
    }

    /**
     * "+++" is sent without CRLF, and `pendingCmd` is set in advance because `parseAtResponse`
     * matches OK against it rather than against an echo. It forces `atMode` true so the reply is
     * parsed as text. The timeout (code 29) is 2 s.
     */
    private void sendEscapeCmd() {
        pendingCmd = "+++";
        atBuffer = "";
        atMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("+++".getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(29, 2000);
    }

    private void sendQiStateQuery() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(qiStateCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(30, 3000);
    }

    private void sendCeregQuery() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(ceregCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(22, 3000);
    }

    private void sendActivatePdp() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(qiactCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(23, 3000);
    }

    private void sendDeactivatePdp() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(deactcmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(24, 3000);
    }

    private void sendCpinQuery() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(cpinCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(20, 3000);
    }

    private void sendCregQuery() {
        if (!atMode)
            return;
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(cregCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(21, 3000);
    }

    /**
     * Not guarded by `atMode`, so the POWERED DOWN/RDY paths and the handler's code 14 can start
     * the chain even if the flag was false.
     */
    private void sendSignalQuery() {
        pendingCmd = "";
        atBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData(csqCmd.getBytes());
        cmdQueue2.offer(cmd);
        handler.sendEmptyMessageDelayed(34, 3000);
    }

    /**
     * Accumulates text until a CRLF arrives, then checks in priority order: OK while "+++" is
     * pending; POWERED DOWN; RDY; and finally ordinary command responses. The OK and RDY tests
     * look anywhere in the buffer, so they win over whatever else the same read carried.
     */
    private void parseAtResponse(String data) {
        atBuffer += data;
        int tail = atBuffer.indexOf("\r\n");
        if (tail < 0)
            return;
        // Escape confirmed. The escape timeout is cancelled, and the socket state decides whether
        // to resume, close or rebuild.
        if (atBuffer.indexOf("OK") >= 0 && pendingCmd.equals("+++")) {
            if (handler.hasMessages(29))
                handler.removeMessages(29);
            pendingCmd = "";
            qiStateCount = 0;
            sendQiStateQuery();
        } else if (atBuffer.indexOf("POWERED DOWN") >= 0) {
            if (handler.hasMessages(29))
                handler.removeMessages(29);
            if (handler.hasMessages(30))
                handler.removeMessages(30);
            if (handler.hasMessages(18))
                handler.removeMessages(18);
            if (handler.hasMessages(19))
                handler.removeMessages(19);
            if (handler.hasMessages(15))
                handler.removeMessages(15);
            if (handler.hasMessages(14))
                handler.removeMessages(14);
            handler.sendEmptyMessageDelayed(18, 1000);
            atBuffer = "";
        } else if (atBuffer.indexOf("RDY") >= 0) {
            if (handler.hasMessages(18))
                handler.removeMessages(18);
            if (handler.hasMessages(19))
                handler.removeMessages(19);
            if (handler.hasMessages(15))
                handler.removeMessages(15);
            if (handler.hasMessages(14))
                handler.removeMessages(14);
            if (handler.hasMessages(29))
                handler.removeMessages(29);
            if (handler.hasMessages(30))
                handler.removeMessages(30);
            pendingCmd = "";
            atBuffer = "";
            atRetries = 0;
            sendSignalQuery();
        } else {
            LogHelper.info(getClass(), "parseAtCmd-realCmd:" + atBuffer);
            String[] lines = atBuffer.split("\r\n");
            // The first line longer than 3 characters becomes `pendingCmd` only when none is set,
            // for example "AT+CSQ" from the echo. Later lines of the same response do not
            // overwrite it.
            if (lines.length > 0)
                if (lines[0].length() > 3)
                    if (pendingCmd.isEmpty())
                        pendingCmd = lines[0];
            // keep buffering until a final result code arrives
            if (atBuffer.indexOf("OK") < 0 && atBuffer.indexOf("ERROR") < 0 && atBuffer.indexOf("CONNECT") < 0)
                return;
            // The whole trimmed buffer, echo included, is passed on, so each case in
            // `analyseAtCmd` searches it with `contains` or `indexOf`.
            String realCmd = atBuffer.trim();
            analyseAtCmd(realCmd);
            atBuffer = "";
        }
    }

    /**
     * Polls the port in a loop and hands each non-empty read to `parseSerialBytes` on this same
     * thread. It exits only when `serialPort` is null; exceptions are logged and the loop
     * continues.
     */
    private class ReadThread extends Thread {
        /**
         * 1024 bytes is the largest chunk handled per call. Frames and AT responses longer than
         * one read are rebuilt across calls by `frameBytes` and `atBuffer`.
         */
        private byte[] readBuffer = new byte[1024];

        private ReadThread() {
        }

        public void run() {
            super.run();
            while (true) {
                try {
                    if (serialPort != null) {
                        int size = serialPort.a(readBuffer, readBuffer.length);
                        if (size > 0) {
                            parseSerialBytes(readBuffer, size);
                        }
                        // The 10 ms pause between reads bounds how often the loop spins when the
                        // line is idle.
                        Thread.sleep(10);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    LogHelper.error(Module4GPort.class, "ReadThread-Exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Sends one queued command per 10 ms pass, always taking `cmdQueue2` (AT commands,
     * acknowledgments, server replies) before `cmdQueue1` (real data and query answers). Nothing
     * is taken from the queues while `initialized` is false. It runs until `serialPort` becomes
     * null.
     */
    private class WriteThread extends Thread {
        private WriteThread() {
        }

        public void run() {
            super.run();
            while (serialPort != null) {
                try {
                    if (initialized) {
                        CanCommand cmd = cmdQueue2.poll();
                        if (cmd == null)
                            cmd = cmdQueue1.poll();
                        if (cmd != null) {
                            cmd.getTimeout();
                            byte[] cmdData = cmd.getData();
                            // `continue` skips the 10 ms sleep, so a command with no data is
                            // simply discarded and the next is polled at once.
                            if (cmdData == null)
                                continue;
                            serialPort.b(cmdData, cmdData.length);
                            // After a write, the command's address and key are passed to its
                            // owner, when one is set.
                            DeviceStateBase owner = cmd.getOwner();
                            if (owner != null)
                                owner.setIdentifiers(cmd.getAddress(), cmd.getKey());
                        }
                    }
                    Thread.sleep(10);
                } catch (NullPointerException e) {
                    LogHelper.error(Module4GPort.class, "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                } catch (InterruptedException e) {
                    LogHelper.error(Module4GPort.class, "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    LogHelper.error(Module4GPort.class, "CmdPoolWriteThread-Exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Unit map loaded in the background by `setDeviceIds`, which replaces the reference;
     * `onConnected` clears it.
     */
    private HashMap<String, String> unitNames = new HashMap<>();

    /**
     * Starts a session. It stores the ids, forces AT mode and loads the unit map on a separate
     * thread. It then resets `initialized` and `lastPos` so the 0xffff00 handler case makes up to
     * three `openSerial` attempts on the handler thread. It requires `onInit` to have created
     * `handler`.
     */
    public void setDeviceIds(int[] deviceUuids) {
        atMode = true;
        deviceIds = deviceUuids;
        new Thread(new Runnable() {
            @Override
            public void run() {
                unitNames = RegisterConfigLoader.loadUnitMap(context, "unit.json");
            }
        }).start();
        initialized = false;
        lastPos = 0;
        handler.sendEmptyMessage(0xffff00);
    }

    /**
     * Queues an externally built packet on the high-priority queue. It is skipped when an equal
     * command, by `CanCommand.equals`, is already waiting.
     */
    public void queueCommand(byte[] cmdBuffer) {
        CanCommand cmd = new CanCommand();
        cmd.setData(cmdBuffer);
        if (!cmdQueue2.contains(cmd))
            cmdQueue2.offer(cmd);
    }
}
