/*
 * Drives a serial-attached Wi-Fi module with AT commands, then with a binary framed protocol to a
 * remote server. The read thread feeds parseReceivedBytes, which passes text to handleResponse or
 * cuts 0xFE-delimited frames for frameProcessor and parseFrame. The write thread drains cmdQueue2,
 * then cmdQueue1, then pendingQueue. Each AT step sets lastCommand, clears responseBuffer and arms
 * a numbered handler timeout; the matching reply cancels it and sends the next step, and repeated
 * timeouts power-cycle the module. After mode, state, join, TCP start, passthrough and send,
 * connect, attribute, realtime and history frames flow, and two scheduled executors keep heartbeat
 * and history upload going.
 */
package app.obrotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.bms.DeviceConfigHandler;
import app.protocol.CanCommand;
import app.protocol.RealtimeData;
import app.protocol.HistoryPacket;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;
import app.packet.IntField;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.LogHelper;
import app.power.NamedThreadFactory;
import app.record.LastConnectRecord;

public class WifiPort extends BurnPort {

    /**
     * Set once by getInstance under the class lock; volatile, so the unlocked first check in the
     * double-checked pattern never sees a half-built object.
     */
    public static volatile WifiPort instance;
    public ReadThread readThread;
    public WriteThread writeThread;
    public byte[] scratchBytes = new byte[4];
    /**
     * Starts with no core threads and grows to ten workers that die after 3 s idle; when 1000
     * tasks already wait, DiscardOldestPolicy drops the oldest waiting task to admit the new one.
     */
    public ThreadPoolExecutor cmdExecutor = new ThreadPoolExecutor(0, 10, 3000, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1000), new NamedThreadFactory("ModuleWIFI"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Complete frames handed from the read thread to frameProcessor; parseReceivedBytes submits
     * one frameProcessor task per frame added, so each task normally takes exactly one frame.
     */
    public ConcurrentLinkedQueue<byte[]> rawFrameQueue = new ConcurrentLinkedQueue<byte[]>();
    public ConcurrentLinkedQueue<ByteBuffer> byteBufferQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Bytes received since the last 0xFE, always starting with that 0xFE once a delimiter has been
     * seen; touched by the read thread and cleared again by onConnected.
     */
    public List<Byte> frameBuffer = new ArrayList<Byte>();

    /**
     * The command text the module echoes back; handleResponse cuts responseBuffer to start at this
     * echo, and every sender sets it together with an empty responseBuffer, so text from an
     * earlier command cannot match.
     */
    public String lastCommand = "";
    public int modeRetryCount = 0;
    public int stateRetryCount = 0;
    public int joinRetryCount = 0;
    public int ipStateRetryCount = 0;
    public int tcpRetryCount = 0;
    public int sendRetryCount = 0;
    public int modeSetRetryCount = 0;
    public int optRetryCount = 0;
    public int closeRetryCount = 0;
    public int signalRetryCount = 0;
    /**
     * Chooses how parseReceivedBytes reads input: true for AT text, false for binary frames; only
     * the CIPSEND success branch of handleResponse sets it false, and each AT sender sets it back
     * to true.
     */
    public boolean atCommandMode = true;
    public String responseBuffer = "";

    public int heartbeatCount = 0;
    public int connectRetryCount = 0;
    public int attrRetryCount = 0;
    public boolean online = false;

    /**
     * Atomic because the heartbeat thread increments it in sendRealDataReq while frame worker
     * threads reset it on realtime and attribute replies.
     */
    public AtomicInteger missedRealDataCount = new AtomicInteger(0);
    /**
     * Reset for each candidate frame; counts only the escape pairs readHeaderBytes finds in the
     * two length bytes, which the length check then subtracts.
     */
    public int escapeCount = 0;
    /**
     * Taken from the token of a successful connect reply (command 17) and used, index 0 to 3, to
     * unscramble the payload of commands 48 and 64.
     */
    public byte[] keyBytes = new byte[4];

    /**
     * Hex text built by loadModuleSerial and written twice into the connect request; empty when
     * the serial file holds more than 30 bytes.
     */
    public String moduleSerial = "";
    public String serialCache = "";
    public ScheduledExecutorService heartExecutor = null;
    public ScheduledExecutorService offlineExecutor = null;
    public CountDownLatch writeLatch = new CountDownLatch(1);

    /**
     * ssid and password are the network being joined now; savedSsid and savedPassword hold the
     * last confirmed pair, restored when a requested join keeps timing out.
     */
    public String ssid = "";
    public String password = "";
    public String savedSsid = "";
    public String savedPassword = "";
    /**
     * Set when the server pushes a new address (command 128), so a later +CWSTATE:2 goes straight
     * to CIPSTART; cleared by handler message 4 and after connect retries run out.
     */
    public boolean apConfigured = false;
    /**
     * Makes onServerDisconnect set scan options only on its first call and scan directly
     * afterwards; analyseScanAp clears it when a scan result arrives.
     */
    public boolean scanning = false;
    /**
     * Set by configureWifi; while true, a CIPCLOSE reply leads to joinWifi instead of CIPSTATE?,
     * and exhausted join timeouts fall back to the saved network instead of power-cycling.
     */
    public boolean joinRequested = false;

    public PacketCodec protocol = PacketCodec.getInstance();
    /**
     * Counts +CWSTATE replies that are neither 2, 0 nor 4; the fourth such reply in a row triggers
     * joinWifi instead of another state query.
     */
    public int stateCheckCount = 0;

    public File lastConnectFile = null;
    public RandomAccessFile lastConnectAccess = null;

    /**
     * Start time of the history packet being uploaded, or -1 when none; read and written through
     * the private/selfDataFile record.
     */
    public int currentConnectTime = -1;
    /**
     * 500 spaces built on first use and shared by both file writers, so a shorter record written
     * at offset 0 overwrites the tail of a longer old one.
     */
    public String padding;

    /**
     * scanLatch is counted down by analyseScanAp and checked by the 120 s scan watchdog;
     * connectTimeLatch blocks the offline-check thread until a successful command 167 reply.
     */
    public CountDownLatch scanLatch = new CountDownLatch(1);
    public CountDownLatch connectTimeLatch = new CountDownLatch(1);
    /**
     * Counts reuses of an existing TCP link after CIPSTATE?; after five in a row the next
     * CIPSTATE? reply opens a fresh connection with connectTcp and resets it.
     */
    public int reconnectCount = 0;

    /**
     * Runs on cmdExecutor and takes one frame from rawFrameQueue; a frame reaches parseFrame only
     * if it starts and ends with 0xFE, is at least 24 bytes long and its checksum comes out 0.
     */
    public Runnable frameProcessor = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] frame = rawFrameQueue.poll();
                if (frame != null && frame[0] == (byte) 0xFE && frame[frame.length - 1] == (byte) 0xFE) {
                    // 24 is the smallest frame parseReceivedBytes can emit: 23 buffered bytes plus
                    // the closing 0xFE.
                    if (frame.length < 24) {
                        return;
                    }
                    if (PacketUtil.verifyChecksum(frame) == 0) {
                        parseFrame(frame);
                    }
                }
            } catch (Exception ex) {
                // Any exception from parsing is logged here so the pool worker survives and later
                // frames are still handled.
                LogHelper.exception(this.getClass(), "proccessRunable-Exception:", ex);
            }
        }
    };

    public WifiPort(Context context) {
        super(context);
        LogHelper.info(this.getClass(), "WifiPort-构造函数");
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static WifiPort getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiPort.class) {
                if (instance == null) {
                    instance = new WifiPort(context);
                }
            }
        }
        return instance;
    }

    /**
     * Resets the link to a fresh state: pending handler timeouts are removed, both scheduled
     * executors stop and are dropped so startHeartbeat and startOfflineCheck build new ones, and
     * all queues and buffers empty.
     */
    @Override
    public void onConnected() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }

        if (offlineExecutor != null) {
            offlineExecutor.shutdown();
            offlineExecutor = null;
        }

        cmdQueue1.clear();
        cmdQueue2.clear();
        rawFrameQueue.clear();
        byteBufferQueue.clear();
        frameBuffer.clear();
        lastCommand = "";
        extraInfo = null;
        // Going offline here means sendRealDataReq and sendOfflineAttributeData stop sending until
        // command 165 sets online again.
        online = false;
    }

    /**
     * Synchronized with readLastConnectTime because both share lastConnectFile and
     * lastConnectAccess. Returns true only if the record was written; any failure is logged and
     * yields false.
     */
    public final synchronized boolean writeLastConnectTime(int time) {
        boolean success = false;
        try {
            if (lastConnectFile == null) {
                lastConnectFile = new File("private/selfDataFile");
                if (!lastConnectFile.exists()) {
                    lastConnectFile.createNewFile();
                }
            }

            // The RandomAccessFile is opened once and kept open across calls, so each write reuses
            // the same handle.
            if (lastConnectAccess == null) {
                lastConnectAccess = new RandomAccessFile(lastConnectFile, "rw");
            }

            LastConnectRecord record = new LastConnectRecord();
            record.lastConnectTime = time;

            if (padding == null) {
                padding = "";
                for (int j = 0; j < 500; j++) {
                    padding += " ";
                }
            }

            // Writing always starts at offset 0, so the file holds a single record plus padding;
            // readLastConnectTime takes the last non-empty line.
            lastConnectAccess.seek(0);
            lastConnectAccess.writeBytes(record.toString() + padding + "\n");
            success = true;
        } catch (FileNotFoundException ex) {
            LogHelper.exception(this.getClass(), "writeLastConnectTime-FileNotFoundException-Exception:", ex);
        } catch (IOException ex) {
            LogHelper.exception(this.getClass(), "writeLastConnectTime-IOException-Exception:", ex);
        } catch (Exception ex) {
            LogHelper.exception(this.getClass(), "writeLastConnectTime-Exception:", ex);
        }
        return success;
    }

    /**
     * Saves the network name and password as JSON in private/selfApDataFile for initSsidAndPwd to
     * read back; returns false when writing or closing fails.
     */
    public final boolean writeSsidAndPwd(String ssid, String pwd) {
        boolean success = false;
        RandomAccessFile raf = null;
        try {
            File file = new File("private/selfApDataFile");
            if (!file.exists()) {
                file.createNewFile();
            }
            raf = new RandomAccessFile(file, "rw");
            JSONObject obj = new JSONObject();
            obj.put("ssid", ssid);
            obj.put("pwd", pwd);
            raf.seek(0);

            if (padding == null) {
                padding = "";
                for (int j = 0; j < 500; j++) {
                    padding += " ";
                }
            }
            // writeUTF puts a two-byte length before the modified UTF-8 text, which is what
            // readUTF in initSsidAndPwd expects; the padding makes the text at least 500
            // characters long.
            raf.writeUTF(obj.toString() + padding);
            success = true;
        } catch (FileNotFoundException ex) {
            LogHelper.exception(this.getClass(), "writeSsidAndPwd-FileNotFoundException-Exception:", ex);
        } catch (IOException ex) {
            LogHelper.exception(this.getClass(), "writeSsidAndPwd-IOException-Exception:", ex);
        } catch (Exception ex) {
            LogHelper.exception(this.getClass(), "writeSsidAndPwd-Exception:", ex);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ex) {
                    LogHelper.exception(this.getClass(), "writeSsidAndPwd.close-Exception:", ex);
                    // A failed close counts as a failed save even when the write itself went
                    // through.
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Called by ReadThread with each chunk read from the port; a chunk can hold part of a reply or
     * frame, so state carries over between calls in responseBuffer or frameBuffer.
     */
    public final void parseReceivedBytes(byte[] data, int length) {
        if (atCommandMode) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < length; j++) {
                // Each byte is cast to one char, so ASCII replies come through unchanged and
                // handleResponse can search for command echoes.
                sb.append((char) data[j]);
            }
            handleResponse(sb.toString());
        } else {
            // binary mode: frames are delimited by 0xFE, length is checked before queueing
            for (int j = 0; j < length; j++) {
                byte b = data[j];
                // A 0xFE both ends the frame in frameBuffer and, after the clear below, becomes
                // the first byte of the next one.
                if (b == (byte) 0xFE) {
                    // With the leading 0xFE, 23 buffered bytes is the shortest candidate; shorter
                    // runs between delimiters are dropped.
                    if (frameBuffer.size() >= 23) {
                        escapeCount = 0;
                        byte[] header = readHeaderBytes();
                        // The unescaped header length must equal the buffered size minus three
                        // minus header escapes; for example 23 buffered bytes with no escapes need
                        // a length of 20, and 24 with one escape also need 20.
                        if (ByteUtils.bytesToShort(header) == frameBuffer.size() - 3 - escapeCount) {
                            frameBuffer.add((byte) 0xFE);
                            int size = frameBuffer.size();
                            byte[] frame = new byte[size];
                            for (int k = 0; k < size; k++) {
                                frame[k] = frameBuffer.get(k);
                            }
                            rawFrameQueue.add(frame);
                            cmdExecutor.submit(frameProcessor);
                        }
                    }
                    // The buffer is cleared whether or not the frame was accepted, so a bad length
                    // discards everything since the previous 0xFE.
                    frameBuffer.clear();
                }
                // Bytes before the first 0xFE are also added here and only dropped at the next
                // delimiter.
                frameBuffer.add(b);
            }
        }
    }

    /**
     * Full scan results: the same parse as a single-network query, but the whole list is sent on
     * as parameter 0x021A.
     */
    public final void analyseScanApList(String[] lines) {
        analyseScanAp(lines, false);
    }

    public final void analyseScanAp(String[] lines, boolean isSingle) {
        LogHelper.debug(this.getClass(), "analyseScanAp:" + Arrays.toString(lines));
        // Any scan answer ends the scan: the watchdog latch is released and the AT chain restarts
        // from CWMODE=1.
        scanning = false;
        scanLatch.countDown();
        modeRetryCount = 0;
        sendCwMode();

        List<byte[]> apData = new ArrayList<byte[]>();
        // Index 0 holds the echoed command, so entries start at 1.
        for (int i = 1; i < lines.length; ++i) {
            String removed = lines[i].replace("+CWLAP:(", "");
            removed = removed.replace(")", "");
            removed = removed.replace("\"", "");

            String[] parts = removed.split(",");
            // Entries need channel, name, signal and MAC, and a non-empty name of at most 20
            // characters so it fits the entry.
            if (parts != null && parts.length >= 4 && !TextUtils.isEmpty(parts[1]) && parts[1].length() <= 20) {
                try {
                    byte channel = (byte) Integer.parseInt(parts[0]);
                    byte[] ssidBytes = parts[1].getBytes();
                    byte rssi = (byte) Integer.parseInt(parts[2]);
                    // Maps signal to a 0–100 scale: -50 gives (70*100)/91 = 76, -29 gives 100,
                    // -120 gives 0.
                    byte quality = (byte) ((rssi + 120) * 100 / 91);
                    String macStr = parts[3];

                    // Quality of the network being joined is reported on its own as parameter
                    // 0x0106, from either scan type.
                    if (parts[1].equals(ssid)) {
                        HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                        params.put(0x0106, new byte[]{quality});
                        dispatchParams(params);
                    }

                    byte[] macBytes = ByteUtils.hexToBytes(macStr.replace(":", ""));
                    // Entry layout: bytes 0–19 name with zero fill, 20 quality, 21 channel, 22
                    // onward the MAC bytes from the colon-free hex text.
                    byte[] entry = new byte[28];
                    System.arraycopy(ssidBytes, 0, entry, 0, ssidBytes.length);
                    entry[20] = quality;
                    entry[21] = channel;
                    System.arraycopy(macBytes, 0, entry, 22, macBytes.length);
                    apData.add(entry);
                } catch (Exception ex) {
                    LogHelper.exception(this.getClass(), "analyseScanAp-Exception:", ex);
                }
            }
        }

        // The list starts with a count byte, then 28 bytes per network; three networks give 85
        // bytes.
        if (!isSingle && apData.size() > 0) {
            byte[] buffer = new byte[apData.size() * 28 + 1];
            buffer[0] = (byte) apData.size();
            for (int i = 0; i < apData.size(); ++i) {
                System.arraycopy(apData.get(i), 0, buffer, 0 + i * 28 + 1, 28);
            }
            HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
            params.put(0x021A, buffer);
            dispatchParams(params);
        }
    }

    /**
     * Queries the module's Wi-Fi state; handler message 6 fires after 2 s unless the reply cancels
     * it, and three timeouts power-cycle the module.
     */
    public final void sendWifiStateQuery() {
        lastCommand = "AT+CWSTATE?";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CWSTATE?\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(6, 2000);
    }

    /**
     * Asks for TCP link state; message 8 after 2 s retries and, on the third timeout,
     * power-cycles. The reply is matched by handleResponse's CIPSTATE? case.
     */
    public final void sendCipStateQuery() {
        lastCommand = "AT+CIPSTATE?\r\n";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CIPSTATE?\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(8, 2000);
    }

    /**
     * Without a known network name no query is sent and no timeout is armed. Otherwise the echo
     * includes the escaped name, and message 16 fires after 3 s.
     */
    public final void sendWifiSignalQuery() {
        LogHelper.debug(this.getClass(), "checkWifiSignal");
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        lastCommand = "AT+CWLAP=\"" + escapeAt(ssid) + "\"";
        responseBuffer = "";
        atCommandMode = true;
        String cmdStr = "AT+CWLAP=\"" + escapeAt(ssid) + "\"\r\n";
        CanCommand cmd = new CanCommand();
        cmd.setData(cmdStr.getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(16, 3000);
    }

    /**
     * Leaves passthrough with "+++" and waits 2 s before CIPCLOSE, giving the module time to
     * switch back to command mode first.
     */
    public final void exitPassthroughAndReset() {
        sendEscapeSequence();
        handler.postDelayed(new Runnable() {
            public void run() {
                closeRetryCount = 0;
                sendCipClose();
            }
        }, 2000L);
    }

    /**
     * Closes the TCP link; message 13 after 2 s retries, and the reply routes to joinWifi or
     * sendCipStateQuery depending on joinRequested.
     */
    public final void sendCipClose() {
        lastCommand = "AT+CIPCLOSE";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CIPCLOSE\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(13, 2000);
    }

    /**
     * Turns on passthrough mode; message 11 after 2 s retries, and success leads to sendCipSend.
     */
    public final void sendCipMode() {
        lastCommand = "AT+CIPMODE=1\r\n";
        responseBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CIPMODE=1\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(11, 2000);
    }

    /**
     * "+++" is sent without a line ending and arms no timeout; handleResponse reacts to its echo
     * by starting CWMODE=1 unless a signal query is pending.
     */
    public final void sendEscapeSequence() {
        lastCommand = "+++";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("+++".getBytes());
        enqueue(2, cmd);
    }

    /**
     * Enters passthrough send; message 10 after 2 s retries, and its OK switches parsing to binary
     * and starts the connect request.
     */
    public final void sendCipSend() {
        lastCommand = "AT+CIPSEND\r\n";
        responseBuffer = "";
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CIPSEND\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(10, 2000);
    }

    // reads the two length bytes after the frame start, undoing the 0xFD 0x01 escape for 0xFE and 0xFD 0x00 for 0xFD
    public final byte[] readHeaderBytes() {
        List<Byte> headerBytes = new ArrayList<Byte>();
        // Reads from index 1, past the frame start. Bytes FD 01 00 at indices 1–3 give 0xFE and
        // 0x00 with escapeCount 1; a 0xFD followed by anything else stays as 0xFD.
        for (int i = 1; i <= 4; ++i) {
            byte b = frameBuffer.get(i);
            if (b == (byte) 0xFD) {
                if (frameBuffer.get(i + 1) == 1) {
                    headerBytes.add((byte) 0xFE);
                    escapeCount += 1;
                    i += 1;
                } else if (frameBuffer.get(i + 1) == 0) {
                    headerBytes.add((byte) 0xFD);
                    escapeCount += 1;
                    i += 1;
                } else {
                    headerBytes.add((byte) 0xFD);
                }
            } else {
                headerBytes.add(b);
            }
            // Stops as soon as two unescaped bytes are collected, so four raw bytes cover the case
            // where both length bytes are escaped.
            if (headerBytes.size() >= 2) {
                break;
            }
        }
        byte[] result = new byte[2];
        result[0] = headerBytes.get(0);
        result[1] = headerBytes.get(1);
        return result;
    }

    /**
     * Reads /private/serialsFile and hex-encodes each byte of its text, so "AB" becomes "4142";
     * text longer than 30 bytes leaves moduleSerial empty.
     */
    public final void loadModuleSerial() {
        String content = readFileText("/private/serialsFile");
        LogHelper.info(this.getClass(), "getWifiSerial-serial:" + content);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.getBytes().length; ++i) {
            if (content.getBytes().length <= 30) {
                sb.append(ByteUtils.byteToHex(content.getBytes()[i]));
            }
        }
        moduleSerial = sb.toString().trim();
        LogHelper.info(this.getClass(), "getWifiSerial-moduleWifiSerials:" + moduleSerial);
    }

    /**
     * Tells every configured device handler its switch is now 0x00; does nothing when PacketSender
     * or the handler map is not available yet.
     */
    public final void resetDeviceStates() {
        if (PacketSender.getInstance() == null) {
            return;
        }
        HashMap<Short, DeviceStateBase> stateMap = MainService.getInstance().getConfigHandlers();
        if (stateMap == null) {
            return;
        }
        for (Short key : stateMap.keySet()) {
            stateMap.get(key).onSwitchChanged((byte) 0x00);
        }
    }

    /**
     * Marks the port uninitialized and starts handler message 16776960, which retries
     * openSerialPort at most three times at 1 s intervals.
     */
    public void resetConnectionFlags() {
        atCommandMode = true;
        initialized = false;
        lastPos = 0;
        handler.sendEmptyMessage(16776960);
    }

    /**
     * Loads the saved network name and password into both the current and saved fields; a missing
     * file leaves all four untouched, and the trim drops the padding before JSON parsing.
     */
    public final void initSsidAndPwd() {
        File file = new File("private/selfApDataFile");
        if (!file.exists()) {
            LogHelper.info(this.getClass(), "selfApDataFile-文件不存在");
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            String line = raf.readUTF();
            if (!TextUtils.isEmpty(line)) {
                JSONObject obj = new JSONObject(line.trim());
                ssid = obj.getString("ssid");
                password = obj.getString("pwd");
                savedSsid = ssid;
                savedPassword = password;
            }
        } catch (FileNotFoundException ex) {
            LogHelper.exception(this.getClass(), "initSsidAndPwd-FileNotFoundException:", ex);
        } catch (IOException ex) {
            LogHelper.exception(this.getClass(), "initSsidAndPwd-IOException:", ex);
        } catch (JSONException ex) {
            LogHelper.exception(this.getClass(), "initSsidAndPwd-JSONException:", ex);
        }
    }

    /**
     * Queues data only while online, and skips it when cmdQueue2 already holds a command equal to
     * it by CanCommand's equals.
     */
    public void sendIfNotQueued(byte[] data) {
        if (!online) {
            return;
        }
        CanCommand cmd = new CanCommand();
        cmd.setData(data);
        if (!cmdQueue2.contains(cmd)) {
            enqueue(2, cmd);
        }
    }

    /**
     * Opens the port device once and powers the module; later calls reuse the port and only redo
     * setup, threads and the ready sequence.
     */
    public final void openSerialPort() {
        try {
            if (serialPort == null) {
                File portFile = new File("/dev/ttyS1");
                if (!portFile.exists()) {
                    LogHelper.error(this.getClass(), "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(portFile, 1500000, 0, 1);
                serialPort.powerOnOffESP32WIFI(1);
            }

            // Setting initialized lets WriteThread start sending and stops the 16776960 retry
            // loop; every catch below clears it again.
            initialized = true;
            loadModuleSerial();
            resetDeviceStates();

            // Threads are replaced only when missing or finished, so repeated calls never run two
            // readers or writers at once.
            if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
                readThread = new ReadThread();
                readThread.setName("WifiRead");
                readThread.start();
            }

            if (writeThread == null || writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = new WriteThread();
                writeThread.setName("WifiPoolWrite");
                writeThread.start();
            }

            LogHelper.info(this.getClass(), "OpenSerial-Open Success");
            // onModuleReady is delayed 200 ms, after the read thread is running to catch the
            // module's replies.
            handler.postDelayed(new Runnable() {
                public void run() {
                    onModuleReady();
                }
            }, 200L);
        } catch (SecurityException ex) {
            LogHelper.exception(this.getClass(), "OpenSerial-SecurityException:", ex);
            initialized = false;
        } catch (IOException ex) {
            LogHelper.exception(this.getClass(), "OpenSerial-IOException:", ex);
            initialized = false;
        } catch (Exception ex) {
            LogHelper.exception(this.getClass(), "OpenSerial-Exception:", ex);
            initialized = false;
        }
    }

    /**
     * Builds up module text in responseBuffer until a full reply for lastCommand is present, then
     * cancels that command's timeout and sends the next step of the connection chain.
     */
    public final void handleResponse(String data) {
        // Chunks holding the module's busy notice are ignored without changing responseBuffer.
        if (data.contains("busy p...")) {
            return;
        }
        responseBuffer += data;
        int pos;

        // Join errors are checked before the echo match. "+CWJAP:1" to ":4" write 2 to 5 to data
        // item 260, any other code writes 6, and item 302 is cleared with 20 zero bytes.
        if (responseBuffer.contains("+CWJAP") && responseBuffer.contains("ERROR")) {
            if (responseBuffer.contains("+CWJAP:1")) {
                writeDevData(16776960, 260, new byte[]{2});
                writeDevData(16776960, 302, new byte[20]);
            } else if (responseBuffer.contains("+CWJAP:2")) {
                writeDevData(16776960, 260, new byte[]{3});
                writeDevData(16776960, 302, new byte[20]);
            } else if (responseBuffer.contains("+CWJAP:3")) {
                writeDevData(16776960, 260, new byte[]{4});
                writeDevData(16776960, 302, new byte[20]);
            } else if (responseBuffer.contains("+CWJAP:4")) {
                writeDevData(16776960, 260, new byte[]{5});
                writeDevData(16776960, 302, new byte[20]);
            } else if (responseBuffer.contains("+CWJAP:")) {
                writeDevData(16776960, 260, new byte[]{6});
                writeDevData(16776960, 302, new byte[20]);
            }
            return;
        }

        // A "ready" banner means the module restarted, so pending timers and queued AT commands
        // are dropped and the whole sequence starts again.
        if (responseBuffer.contains("ready")) {
            handler.removeCallbacksAndMessages(null);
            cmdQueue2.clear();
            onModuleReady();
            return;
        }

        // Text before the echo of lastCommand is dropped; if no echo is present at all, the whole
        // buffer is discarded.
        pos = responseBuffer.indexOf(lastCommand);
        if (pos < 0) {
            responseBuffer = "";
            return;
        }
        responseBuffer = responseBuffer.substring(pos);

        // The echo of "+++" restarts the chain at CWMODE=1 unless signal query message 16 is still
        // pending.
        if (responseBuffer.contains("+++")) {
            handler.removeMessages(15);
            if (!handler.hasMessages(16)) {
                modeRetryCount = 0;
                sendCwMode();
            }
            return;
        }

        // CIPCLOSE accepts ERROR as well as OK, because both leave the link closed.
        if ((responseBuffer.contains("OK") || responseBuffer.contains("ERROR"))
                && responseBuffer.startsWith("AT+CIPCLOSE")) {
            if (handler.hasMessages(13)) {
                handler.removeMessages(13);
            }
            if (joinRequested) {
                joinRetryCount = 0;
                joinWifi();
                return;
            }
            ipStateRetryCount = 0;
            sendCipStateQuery();
            return;
        }
        // Every other command needs OK and at least an echo line plus one more before it counts as
        // done.
        if (!responseBuffer.contains("OK")) {
            return;
        }

        String[] lines = responseBuffer.split("\r\n");
        if (lines == null || lines.length < 2) {
            return;
        }

        // "CONNECT" in the reply means the link opened and passthrough setup follows; otherwise
        // the default address and port are stored and CIPSTART is tried again.
        if (responseBuffer.startsWith("AT+CIPSTART=\"TCP\"")) {
            if (handler.hasMessages(9)) {
                handler.removeMessages(9);
            }
            if (responseBuffer.contains("CONNECT")) {
                modeSetRetryCount = 0;
                sendCipMode();
            } else {
                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("addr", "equipment.device-gateway.example");
                editor.putString("port", "10001");
                editor.commit();
                tcpRetryCount = 0;
                connectTcp();
            }
            return;
        }

        // "WIFI GOT IP" means success: the name goes out in a 20-byte zero-filled field, the pair
        // is saved as confirmed, and TCP connection starts.
        if (responseBuffer.startsWith("AT+CWJAP=")) {
            joinRequested = false;
            if (handler.hasMessages(7)) {
                handler.removeMessages(7);
            }
            if (responseBuffer.contains("WIFI GOT IP")) {
                HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                params.put(0x0104, new byte[]{1});
                byte[] ssidBytes = ssid.getBytes();
                byte[] ssidArray = new byte[20];
                System.arraycopy(ssidBytes, 0, ssidArray, 0, Math.min(ssidBytes.length, ssidArray.length));
                params.put(0x012E, ssidArray);
                dispatchParams(params);
                tcpRetryCount = 0;
                savedSsid = ssid;
                savedPassword = password;
                connectTcp();
                writeSsidAndPwd(savedSsid, savedPassword);
            } else {
                joinRetryCount = 0;
                joinWifi();
            }
            return;
        }

        // The single-network query is matched by prefix before the switch, since its echo line
        // carries the escaped name and cannot equal a fixed case label.
        if (responseBuffer.startsWith("AT+CWLAP=\"" + escapeAt(ssid) + "\"")) {
            if (responseBuffer.contains("OK\r\n")) {
                if (handler.hasMessages(16)) {
                    handler.removeMessages(16);
                }
                analyseScanAp(lines, true);
            }
        } else {
            // The first line is the echoed command, so replies are routed by which command they
            // answer.
            switch (lines[0]) {
                case "AT+CWMODE=1":
                    if (handler.hasMessages(5)) {
                        handler.removeMessages(5);
                    }
                    stateRetryCount = 0;
                    sendWifiStateQuery();
                    break;
                case "AT+CWSTATE?":
                    if (handler.hasMessages(6)) {
                        handler.removeMessages(6);
                    }
                    if (responseBuffer.contains("+CWSTATE:2") || responseBuffer.contains("+CWSTATE:1")) {
                        String prefix = responseBuffer.contains("+CWSTATE:2") ? "+CWSTATE:2,\"" : "+CWSTATE:1,\"";
                        // The name is lines[1] without prefix and quotes: +CWSTATE:2,"Home" gives
                        // Home. States 1 and 2 report connected with the name, other states report
                        // not connected.
                        ssid = lines[1].replace(prefix, "").replace("\"", "");
                        HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                        params.put(0x0104, new byte[]{1});
                        byte[] ssidBytes = ssid.getBytes();
                        byte[] ssidArray = new byte[20];
                        System.arraycopy(ssidBytes, 0, ssidArray, 0, Math.min(ssidBytes.length, ssidArray.length));
                        params.put(0x012E, ssidArray);
                        dispatchParams(params);
                        savedSsid = ssid;
                        savedPassword = password;
                        writeSsidAndPwd(savedSsid, savedPassword);
                    } else {
                        HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                        params.put(0x0104, new byte[]{0});
                        params.put(0x012E, new byte[20]);
                        dispatchParams(params);
                    }
                    if (responseBuffer.contains("+CWSTATE:2")) {
                        stateCheckCount = 0;
                        if (apConfigured) {
                            tcpRetryCount = 0;
                            connectTcp();
                        } else {
                            // joined the AP: check the state of the TCP link
                            ipStateRetryCount = 0;
                            sendCipStateQuery();
                        }
                    } else if (responseBuffer.contains("+CWSTATE:0") || responseBuffer.contains("+CWSTATE:4") || ++stateCheckCount > 3) {
                        stateCheckCount = 0;
                        joinRetryCount = 0;
                        joinWifi();
                    } else {
                        stateRetryCount = 0;
                        sendWifiStateQuery();
                    }
                    break;
                case "AT+CWLAP":
                    if (responseBuffer.contains("OK\r\n")) {
                        analyseScanApList(lines);
                    }
                    break;
                case "AT+CIPMODE=1":
                    if (handler.hasMessages(11)) {
                        handler.removeMessages(11);
                    }
                    sendRetryCount = 0;
                    sendCipSend();
                    break;
                case "AT+CIPSTATE?":
                    if (handler.hasMessages(8)) {
                        handler.removeMessages(8);
                    }
                    // An existing link is reused through CIPMODE up to five times in a row; after
                    // that, or when no link is listed, connectTcp opens a new one.
                    if (responseBuffer.contains("+CIPSTATE:") && reconnectCount < 5) {
                        modeSetRetryCount = 0;
                        ++reconnectCount;
                        sendCipMode();
                    } else {
                        reconnectCount = 0;
                        tcpRetryCount = 0;
                        connectTcp();
                    }
                    break;
                // Scan options set, so the actual scan follows; its result arrives in the
                // "AT+CWLAP" case.
                case "AT+CWLAPOPT=1,15":
                    if (handler.hasMessages(12)) {
                        handler.removeMessages(12);
                    }
                    sendScanWifi();
                    break;
                case "AT+CIPSEND":
                    if (handler.hasMessages(10)) {
                        handler.removeMessages(10);
                    }
                    // From here bytes are read as frames, so the connect request must go out after
                    // this switch.
                    atCommandMode = false;
                    connectRetryCount = 0;
                    sendConnectRequest();
                    break;
            }
        }
    }

    /**
     * Handles one checked frame by its sequence number: connect, attribute, realtime and history
     * replies move the login state forward, while server commands and queries produce replies
     * queued for the write thread.
     */
    public final void parseFrame(byte[] frame) {
        if (MainService.getInstance() == null) {
            return;
        }
        byte[] token = PacketUtil.getHeaderToken(frame);
        short command = PacketUtil.getSequence(frame);
        byte[] header = PacketUtil.getHeader(frame);
        byte[] data = null;

        // An 18-byte header carries four time bytes at 12–15; the panel clock is synced from them
        // only when bit 0 of config data 25 is set.
        if (header.length == 18) {
            DeviceConfigHandler configHandler = (DeviceConfigHandler)
                    MainService.getInstance().getConfigHandlers().get((short) -1);
            if ((configHandler.getData(16776960, 25)[0] & 1) == 1) {
                configHandler.syncTimeFromPanel(16776960,
                        new byte[]{header[12], header[13], header[14], header[15]});
            }
        }

        int status;
        IntField field;
        CanCommand cmd;

        switch (command) {
            case 17:
                if (handler.hasMessages(2)) {
                    // A reply while connect timeout message 2 is pending cancels it;
                    // connectRetryCount is set to 5 here before the next use.
                    connectRetryCount = 5;
                    handler.removeMessages(2);
                }
                // Status 0 means accepted: the attribute tree is sent unless already online, and
                // the frame token becomes the key for later payloads; any other status repeats the
                // connect request.
                if (PacketUtil.readValue(new IntField(), frame) == 0) {
                    if (!online) {
                        attrRetryCount = 0;
                        sendAttributeData();
                    }
                    keyBytes = PacketUtil.getToken(frame);
                } else {
                    sendConnectRequest();
                }
                break;
            case 128:
                if (handler.hasMessages(2)) {
                    connectRetryCount = 3;
                    handler.removeMessages(2);
                }
                cmd = new CanCommand();
                data = new byte[]{0x00, 0x00};
                // The server's new-address command is acknowledged with sequence 129 and a
                // two-byte zero body before the link is dropped.
                byte[] ackPacket = protocol.buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(), (short) 129, data);
                cmd.setData(ackPacket);
                enqueue(2, cmd);

                byte[] serverData = PacketUtil.getBody(frame);
                // Body bytes 0–3 are read unsigned to form the dotted address, so 0xC0 prints 192;
                // bytes 4–5 form the port, so 0x1F 0x90 gives 8080.
                String ip = (serverData[0] & 0xFF) + "." + (serverData[1] & 0xFF) + "."
                        + (serverData[2] & 0xFF) + "." + (serverData[3] & 0xFF) + "";
                String port = "" + (((serverData[4] & 0xFF) << 8) | (serverData[5] & 0xFF));

                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("addr", ip);
                editor.putString("port", port);
                editor.commit();
                // With apConfigured set, the CWSTATE:2 path goes straight to connectTcp, which
                // then reads the stored address and port.
                apConfigured = true;
                exitPassthroughAndReset();
                break;
            case 33:
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                field = new IntField();
                status = PacketUtil.readValue(field, frame);
                LogHelper.debug(this.getClass(), "ParseNormalCmd-收到实时数据回复-状态:" + status);
                if (status == 0) {
                    // A good realtime reply resets the missed count that sendRealDataReq checks
                    // and reports parameter 0x0105 as 1.
                    missedRealDataCount.set(0);
                    HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                    params.put(0x0105, new byte[]{1});
                    dispatchParams(params);
                }
                break;
            case 35:
                status = PacketUtil.readValue(new IntField(), frame);
                LogHelper.debug(this.getClass(), "离线数据回复指令回复-状态:" + status);
                if (status == 0) {
                    // Each accepted history upload moves to the next pending packet; when none is
                    // left, -1 is kept in memory and in the record file.
                    HistoryPacket packet = pendingPackets.poll();
                    currentPacket = packet;
                    if (packet == null) {
                        currentConnectTime = -1;
                        writeLastConnectTime(-1);
                        break;
                    }
                    currentConnectTime = packet.getStartTime();
                }
                break;
            case 64:
            case 48:
                try {
                    // The escaping is undone between the two delimiters before the body is taken,
                    // so escape pairs never reach the unscrambling step.
                    byte[] decoded = protocol.unescapeRange(frame, 1, frame.length - 1);
                    data = protocol.extractBody(decoded);
                    // payload is scrambled with the key bytes from the connect reply
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) ((((~data[i] ^ keyBytes[3]) + keyBytes[2]) - keyBytes[1]) ^ keyBytes[0]);
                        ByteUtils.byteToHex(data[i]);
                    }
                } catch (Exception ex) {
                    LogHelper.exception(this.getClass(),
                            command == 64 ? "ParseNormalCmd-控制指令-Exception:" : "ParseNormalCmd-Exception:", ex);
                }
                // Device id is body bytes 1–3 with a zero top byte, so 00 12 34 56 in bytes 0–3
                // gives 0x123456.
                int deviceId = ByteUtils.bytesToInt(
                        new byte[]{0x00, data[1], data[2], data[3]});
                byte[] response = MainService.getInstance().handleServerCommand(command, deviceId, data, 3, token);
                if (response != null) {
                    cmd = new CanCommand();
                    cmd.setData(response);
                    enqueue(2, cmd);
                }
                break;
            case 112:
            case 114:
            case 80:
            case 216:
            case 218:
            case 220:
            case 222:
            case 224:
            case 226:
                // Query commands are answered by MainService, and the answer goes to cmdQueue1,
                // which WriteThread drains after cmdQueue2.
                byte[] repData = MainService.getInstance().handleQueryFrame(frame, 3);
                if (repData != null) {
                    cmd = new CanCommand();
                    cmd.setData(repData);
                    cmdQueue1.offer(cmd);
                }
                break;
            case 165:
                if (handler.hasMessages(3)) {
                    attrRetryCount = 3;
                    handler.removeMessages(3);
                }
                status = PacketUtil.readValue(new IntField(), frame);
                // Only the first good attribute reply while offline goes online: the first
                // realtime report goes out, the heartbeat starts, the network name is reported,
                // and the offline attribute tree follows.
                if (!online && status == 0) {
                    online = true;
                    missedRealDataCount.set(0);
                    sendRealDataReq();
                    startHeartbeat();
                    HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                    byte[] ssidBytes = ssid.getBytes();
                    byte[] ssidArray = new byte[20];
                    System.arraycopy(ssidBytes, 0, ssidArray, 0, Math.min(ssidBytes.length, ssidArray.length));
                    params.put(0x012E, ssidArray);
                    dispatchParams(params);
                    sendOfflineAttributeData();
                    MainService.getInstance().setConnectMode(3);
                    MainService.getInstance().setUploadMode(3);
                }
                break;
            case 167:
                if (handler.hasMessages(14)) {
                    handler.removeMessages(14);
                }
                status = PacketUtil.readValue(new IntField(), frame);
                if (status == 0) {
                    // A good offline attribute reply starts the history loop, resumes from the
                    // stored connect time when none is in memory, and releases the offline-check
                    // thread waiting on connectTimeLatch.
                    startOfflineCheck();
                    if (currentConnectTime <= 0) {
                        currentConnectTime = readLastConnectTime();
                    }
                    loadHistorySince(currentConnectTime);
                    connectTimeLatch.countDown();
                }
                break;
            case 177:
                status = PacketUtil.readValue(new IntField(), frame);
                break;
        }
    }

    /**
     * Returns the wifiLastConnectTime value from the last non-empty line of private/selfDataFile,
     * or -1 when the file, the line or the key is missing, or when reading fails.
     */
    public final synchronized int readLastConnectTime() {
        int time = -1;
        try {
            if (lastConnectFile == null) {
                lastConnectFile = new File("private/selfDataFile");
            }
            if (!lastConnectFile.exists()) {
                LogHelper.info(this.getClass(), "readLastConnectTime-文件不存在");
                return -1;
            }
            InputStream is = new FileInputStream(lastConnectFile);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String content = "";
            String line;
            // The last non-empty line wins, and trimming drops the padding written by
            // writeLastConnectTime.
            while ((line = br.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    content = line.trim();
                }
            }
            if (!TextUtils.isEmpty(content)) {
                LogHelper.info(this.getClass(), "mSelfData:" + content);
                JSONObject obj = new JSONObject(content);
                if (obj.has("wifiLastConnectTime")) {
                    time = obj.getInt("wifiLastConnectTime");
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (Exception ex) {
            LogHelper.exception(this.getClass(), "readLastConnectTime-Exception:", ex);
            return time;
        }
        LogHelper.debug(this.getClass(), "lastConnectTime:" + time);
        return time;
    }

    /**
     * Returns the whole file joined with newlines and trimmed; a missing or unreadable file gives
     * an empty string.
     */
    public final String readFileText(String path) {
        String text = "";
        File file = new File(path);
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                text += line + "\n";
            }
            is.close();
        } catch (Exception ex) {
        }
        return text.trim();
    }

    /**
     * Turns the module power off, waits 1 s, turns it on and restarts the ready sequence; this is
     * where most exhausted retry counters end.
     */
    public final void powerCycleModule() {
        serialPort.powerOnOffESP32WIFI(0);
        handler.postDelayed(new Runnable() {
            public void run() {
                serialPort.powerOnOffESP32WIFI(1);
                onModuleReady();
            }
        }, 1000L);
    }

    /**
     * Each scan gets a fresh latch. The watchdog keeps a reference to its own latch, so a later
     * scan's latch never cancels an older watchdog, and after 120 s without a result the sequence
     * restarts.
     */
    public final void sendScanWifi() {
        scanLatch = new CountDownLatch(1);
        lastCommand = "AT+CWLAP";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CWLAP\r\n".getBytes());
        enqueue(2, cmd);
        LogHelper.debug(this.getClass(), "scanWifiAP");
        final CountDownLatch latch = scanLatch;
        handler.postDelayed(new Runnable() {
            public void run() {
                // a scan that ended (analyseScanAp counts its latch down) needs no restart
                if (latch.getCount() > 0) {
                    onModuleReady();
                    latch.countDown();
                }
            }
        }, 120000L);
    }

    /**
     * Creates the heartbeat executor only once until onConnected drops it; every 10 s after a 10 s
     * delay it sends realtime data while online.
     */
    public final void startHeartbeat() {
        if (heartExecutor == null) {
            heartExecutor = new ScheduledThreadPoolExecutor(1,
                    new NamedThreadFactory("ModuleWifiHeart"));
            heartExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    if (online) {
                        sendRealDataReq();
                    }
                }
            }, 10000L, 10000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates the history executor once; every 10 s after a 3 s delay it uploads the current
     * history packet while online, or waits for the next successful command 167 reply when there
     * is none.
     */
    public final void startOfflineCheck() {
        if (offlineExecutor == null) {
            offlineExecutor = new ScheduledThreadPoolExecutor(1,
                    new NamedThreadFactory("ModuleWifiOffLine"));
            offlineExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        if (online) {
                            if (currentPacket == null) {
                                // The scheduler thread blocks in await, so no further ticks run
                                // until case 167 counts this latch down.
                                connectTimeLatch = new CountDownLatch(1);
                                connectTimeLatch.await();
                            } else {
                                sendOfflineData();
                            }
                        }
                    } catch (Exception ex) {
                        LogHelper.exception(this.getClass(), "scheduleTaskOffLine-Exception:", ex);
                    }
                }
            }, 3000L, 10000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends the register layout as sequence 164. Each block gives id, flag, start address and
     * register count, then per attribute type, data type, byte length, scale and, when ranged,
     * max, min and step.
     */
    public final void sendAttributeData() {
        LogHelper.debug(this.getClass(), "sendAttributeDataReq-发送属性树");
        if (PacketSender.getInstance() == null) {
            return;
        }
        List<Byte> data = new ArrayList<Byte>();
        Iterator<Integer> iterator = PacketSender.getInstance().getAttributeMap().keySet().iterator();

        while (iterator.hasNext()) {
            Integer key = iterator.next();
            RegisterBlock block = PacketSender.getInstance().getAttributeMap().get(key);
            byte[] idBytes = ByteUtils.shortToBytes(block.getId());
            data.add(idBytes[0]);
            data.add(idBytes[1]);
            data.add(block.getFlag());
            byte[] startBytes = ByteUtils.shortToBytes(block.getStartAddress());
            data.add(startBytes[0]);
            data.add(startBytes[1]);
            byte[] countBytes = ByteUtils.shortToBytes(block.getRegCount());
            data.add(countBytes[0]);
            data.add(countBytes[1]);

            for (int i = 0; i < block.getAttributes().size(); i++) {
                data.add((byte) block.getAttributes().get(i).getType());
                data.add((byte) block.getAttributes().get(i).getDataType());

                int dataLength = block.getAttributes().get(i).getByteLength();
                data.add((byte) dataLength);

                byte[] multiBytes = ByteUtils.shortToBytes(
                        (short) block.getAttributes().get(i).getScale());
                data.add(multiBytes[0]);
                data.add(multiBytes[1]);

                if (block.getAttributes().get(i).hasRange()) {
                    byte[] maxBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMaxValue());
                    byte[] minBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMinValue());
                    byte[] stepBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getStepValue());

                    // Only the last dataLength bytes of each four-byte value are sent; a length of
                    // 2 takes bytes 2 and 3.
                    for (int j = maxBytes.length - dataLength; j < maxBytes.length; j++) {
                        data.add(maxBytes[j]);
                    }
                    for (int j = minBytes.length - dataLength; j < minBytes.length; j++) {
                        data.add(minBytes[j]);
                    }
                    for (int j = stepBytes.length - dataLength; j < stepBytes.length; j++) {
                        data.add(stepBytes[j]);
                    }
                }
            }
        }

        // Nothing is sent and no timeout is armed when there are no attribute blocks.
        if (data.size() == 0) {
            return;
        }
        byte[] payload = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            payload[i] = data.get(i);
        }
        byte[] packet = protocol.buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(),
                (short) 164, payload);
        CanCommand cmd = new CanCommand();
        cmd.setData(packet);
        enqueue(2, cmd);
        // Message 3 fires after 10 s unless reply 165 cancels it; after five resends the link is
        // dropped and the ready sequence restarts.
        handler.sendEmptyMessageDelayed(3, 10000L);
    }

    /**
     * Builds the connect request (sequence 16) as hex text, then converts it with
     * hexStringToBytes; no request is sent until a device tree exists.
     */
    public final void sendConnectRequest() {
        if (PacketSender.getInstance() == null) {
            return;
        }
        List<int[]> meterIds = MainService.getInstance().getDeviceTree();
        if (meterIds == null) {
            LogHelper.error(this.getClass(), "sendConnectRequest-配置的设备树为空!");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(moduleSerial);
        // The serial is padded to 30 bytes: a 12-character serial is 6 bytes, so 24 zero bytes
        // follow.
        for (int i = 0; i < 30 - moduleSerial.length() / 2; i++) {
            sb.append("00");
        }
        sb.append("FFFF00");
        for (int i = 0; i < 30; i++) {
            sb.append("00");
        }

        sb.append("01");
        sb.append(moduleSerial);
        for (int i = 0; i < 30 - moduleSerial.length() / 2; i++) {
            sb.append("00");
        }
        sb.append("004E00");
        for (int i = 0; i < 30; i++) {
            sb.append("00");
        }

        // A count byte for the device tree, followed by one entry per id across all arrays.
        sb.append(ByteUtils.byteToHex((byte) meterIds.size()));
        for (int i = 0; i < meterIds.size(); i++) {
            int[] ids = meterIds.get(i);
            for (int j = 0; j < ids.length; j++) {
                for (int k = 0; k < 30; k++) {
                    sb.append("00");
                }
                byte[] idBytes = ByteUtils.intToBytes(ids[j]);
                // Each id is written as 30 zero bytes, bytes 1–3 of its int form, 30 zero bytes,
                // then byte 0.
                sb.append(ByteUtils.bytesToHex(idBytes[1], idBytes[2], idBytes[3]));
                for (int k = 0; k < 30; k++) {
                    sb.append("00");
                }
                sb.append(ByteUtils.byteToHex(idBytes[0]));
            }
        }

        String hex = sb.toString();
        if (hex.isEmpty()) {
            return;
        }

        byte[] packet = protocol.buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(),
                (short) 16, hexStringToBytes(hex));
        CanCommand cmd = new CanCommand();
        cmd.setData(packet);
        enqueue(2, cmd);
        // Message 2 resends after 10 s unless reply 17 or 128 cancels it; the fifth timeout stores
        // the default address and restarts.
        handler.sendEmptyMessageDelayed(2, 10000L);
    }

    /**
     * The same layout as sendAttributeData but for history data (sequence 166), sent only while
     * online and queued on cmdQueue1.
     */
    public final void sendOfflineAttributeData() {
        if (!online) {
            return;
        }
        LogHelper.debug(this.getClass(), "sendOffLineAttributeData-发送离线数据属性树");
        if (PacketSender.getInstance() == null) {
            return;
        }
        List<Byte> data = new ArrayList<Byte>();
        Iterator<Integer> iterator = PacketSender.getInstance().getAttributeMap().keySet().iterator();

        while (iterator.hasNext()) {
            Integer key = iterator.next();
            RegisterBlock block = PacketSender.getInstance().getAttributeMap().get(key);
            byte[] idBytes = ByteUtils.shortToBytes(block.getId());
            data.add(idBytes[0]);
            data.add(idBytes[1]);
            data.add(block.getFlag());
            byte[] startBytes = ByteUtils.shortToBytes(block.getStartAddress());
            data.add(startBytes[0]);
            data.add(startBytes[1]);
            byte[] countBytes = ByteUtils.shortToBytes(block.getRegCount());
            data.add(countBytes[0]);
            data.add(countBytes[1]);

            for (int i = 0; i < block.getAttributes().size(); i++) {
                data.add((byte) block.getAttributes().get(i).getType());
                data.add((byte) block.getAttributes().get(i).getDataType());
                data.add((byte) block.getAttributes().get(i).getByteLength());

                byte[] multiBytes = ByteUtils.shortToBytes(
                        (short) block.getAttributes().get(i).getScale());
                data.add(multiBytes[0]);
                data.add(multiBytes[1]);

                if (block.getAttributes().get(i).hasRange()) {
                    int dataLength = block.getAttributes().get(i).getByteLength();
                    byte[] maxBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMaxValue());
                    byte[] minBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getMinValue());
                    byte[] stepBytes = ByteUtils.intToBytes(block.getAttributes().get(i).getStepValue());

                    for (int j = maxBytes.length - dataLength; j < maxBytes.length; j++) {
                        data.add(maxBytes[j]);
                    }
                    for (int j = minBytes.length - dataLength; j < minBytes.length; j++) {
                        data.add(minBytes[j]);
                    }
                    for (int j = stepBytes.length - dataLength; j < stepBytes.length; j++) {
                        data.add(stepBytes[j]);
                    }
                }
            }
        }

        if (data.size() == 0) {
            return;
        }
        byte[] payload = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            payload[i] = data.get(i);
        }
        byte[] packet = protocol.buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(),
                (short) 166, payload);
        CanCommand cmd = new CanCommand();
        cmd.setData(packet);
        cmdQueue1.offer(cmd);
        // Message 14 resends this tree every 10 s until reply 167 cancels it, with no retry limit.
        handler.sendEmptyMessageDelayed(14, 10000L);
    }

    /**
     * Queues the current history packet (sequence 34) on pendingQueue, the lowest-priority queue,
     * so it goes out only when the other queues are empty.
     */
    public final void sendOfflineData() {
        if (currentPacket == null) {
            return;
        }
        byte[] data = currentPacket.getData();
        if (data != null) {
            byte[] packet = PacketCodec.getInstance().buildPacket(
                    (short) 0x0554, MainService.getInstance().getSourceAddress(), (short) 34, data);
            CanCommand cmd = new CanCommand();
            cmd.setData(packet);
            pendingQueue.offer(cmd);
        }
    }

    /**
     * Each call counts as one unanswered report until a realtime reply resets the count. Normally
     * it packs status, parameter and disk register ranges per device into one sequence 32 frame.
     */
    public final void sendRealDataReq() {
        LogHelper.debug(this.getClass(), "sendRealDataReq-发送实时数据");
        if (PacketSender.getInstance() == null) {
            return;
        }
        HashMap<Integer, DeviceStateBase> deviceMap = MainService.getInstance().getDevices();
        if (deviceMap == null) {
            return;
        }

        // The seventh unanswered report in a row takes the link offline, reports 0x0112 as zero
        // and sends message 4 after 1 s to drop and rebuild the connection.
        int retryCount = missedRealDataCount.incrementAndGet();
        if (retryCount > 6) {
            online = false;
            LogHelper.error(this.getClass(), "sendRealDataReq-与服务器通讯中断，间隔1秒上重新建立连接");
            if (MainService.getInstance() != null) {
                MainService.getInstance().setModuleState(0);
            }
            HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
            params.put(0x0112, new byte[]{0x00});
            dispatchParams(params);
            handler.sendEmptyMessageDelayed(4, 1000L);

            int connectTime = currentConnectTime;
            if (connectTime <= 0) {
                DeviceConfigHandler configHandler = (DeviceConfigHandler)
                        MainService.getInstance().getConfigHandlers().get((short) -1);
                if (configHandler != null) {
                    int timeSeconds = configHandler.getTimeSeconds();
                    // Without a history start time, the panel clock rounded down to the minute is
                    // stored: 1000 seconds becomes 960.
                    connectTime = timeSeconds - timeSeconds % 60;
                } else {
                    connectTime = 0;
                }
            }
            writeLastConnectTime(connectTime);
        } else {
            List<Byte> data = new ArrayList<Byte>();

            for (Integer key : deviceMap.keySet()) {
                // The key holds a device id above its low byte, and that low byte plus one is a
                // day threshold; devices whose day counter is still below it are skipped.
                short deviceId = (short) (key.intValue() >> 8);
                int commType = (key.intValue() & 0xFF) + 1;
                DeviceStateBase state = MainService.getInstance().getConfigHandlers().get(deviceId);

                if (state != null && state.getDayCounter() < commType) {
                    continue;
                }
                RealtimeData item = PacketSender.getInstance().getDataItem(key);
                if (item == null) {
                    continue;
                }
                HashMap<Integer, byte[]> dataMap = item.getValueMap();
                if (dataMap == null) {
                    continue;
                }

                // This local keyBytes shadows the field; only its bytes 1–3 go into each range
                // header.
                byte[] keyBytes = ByteUtils.intToBytes(key);
                int startAddr = (short) item.getStatusBase();

                // A base that is negative as a short means the range is absent and is skipped.
                if (startAddr >= 0) {
                    byte[] addrBytes = ByteUtils.shortToBytes((short) startAddr);
                    short readLen = item.getStatusCount();
                    byte[] lenBytes = ByteUtils.shortToBytes(readLen);
                    data.add(keyBytes[1]);
                    data.add(keyBytes[2]);
                    data.add(keyBytes[3]);
                    data.add(addrBytes[0]);
                    data.add(addrBytes[1]);
                    data.add(lenBytes[0]);
                    data.add(lenBytes[1]);

                    // Values for registers base to base+count−1 are appended as stored; base 16
                    // with count 4 takes registers 16 to 19.
                    for (int i = startAddr; i < startAddr + readLen; i++) {
                        byte[] valBytes = dataMap.get(i);
                        for (int j = 0; j < valBytes.length; j++) {
                            data.add(valBytes[j]);
                        }
                    }
                }

                startAddr = (short) item.getParamBase();
                if (startAddr >= 0) {
                    byte[] addrBytes = ByteUtils.shortToBytes((short) startAddr);
                    short readLen = item.getParamCount();
                    byte[] lenBytes = ByteUtils.shortToBytes(readLen);
                    data.add(keyBytes[1]);
                    data.add(keyBytes[2]);
                    data.add(keyBytes[3]);
                    data.add(addrBytes[0]);
                    data.add(addrBytes[1]);
                    data.add(lenBytes[0]);
                    data.add(lenBytes[1]);

                    for (int i = startAddr; i < startAddr + readLen; i++) {
                        byte[] valBytes = dataMap.get(i);
                        for (int j = 0; j < valBytes.length; j++) {
                            data.add(valBytes[j]);
                        }
                    }
                }

                startAddr = (short) item.getDiskBase();
                if (startAddr >= 0) {
                    byte[] addrBytes = ByteUtils.shortToBytes((short) startAddr);
                    short readLen = item.getDiskCount();
                    byte[] lenBytes = ByteUtils.shortToBytes(readLen);
                    data.add(keyBytes[1]);
                    data.add(keyBytes[2]);
                    data.add(keyBytes[3]);
                    data.add(addrBytes[0]);
                    data.add(addrBytes[1]);
                    data.add(lenBytes[0]);
                    data.add(lenBytes[1]);

                    for (int i = startAddr; i < startAddr + readLen; i++) {
                        byte[] valBytes = dataMap.get(i);
                        for (int j = 0; j < valBytes.length; j++) {
                            data.add(valBytes[j]);
                        }
                    }
                }
            }

            if (data.size() == 0) {
                return;
            }
            byte[] payload = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                payload[i] = data.get(i);
            }
            byte[] packet = protocol.buildPacket((short) 0x0554, MainService.getInstance().getSourceAddress(),
                    (short) 32, payload);
            CanCommand cmd = new CanCommand();
            cmd.setData(packet);
            // Reports go on cmdQueue1; the heartbeat sends a new one every 10 s.
            cmdQueue1.offer(cmd);
        }
    }

    /**
     * Sets the scan list options before a full scan; message 12 retries after 2 s, and success
     * leads to sendScanWifi.
     */
    public final void sendScanOptions() {
        lastCommand = "AT+CWLAPOPT=1,15";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CWLAPOPT=1,15\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(12, 2000);
    }

    @Override
    public void onInit() {
        // Each timeout message number belongs to one AT or frame step: its counter goes up, the
        // step is resent below a limit, and past it the module is power-cycled or the connection
        // restarted.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            heartbeatCount++;
                            // Message 1 triggers at most two realtime reports through
                            // heartbeatCount, which nothing here resets.
                            if (heartbeatCount < 3) {
                                sendRealDataReq();
                            }
                            break;
                        case 2:
                            ++connectRetryCount;
                            if (connectRetryCount < 5) {
                                sendConnectRequest();
                            } else {
                                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("addr", "equipment.device-gateway.example");
                                editor.putString("port", "10001");
                                editor.commit();

                                atCommandMode = true;
                                apConfigured = false;
                                online = false;
                                if (MainService.getInstance() != null) {
                                    MainService.getInstance().setModuleState(0);
                                }
                                HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                                params.put(0x0112, new byte[]{0x00});
                                dispatchParams(params);
                                onModuleReady();
                            }
                            break;
                        case 3:
                            ++attrRetryCount;
                            // Attribute tree resends stop after the fifth, and then the link is
                            // reset as on connect failure, but the stored address is kept.
                            if (attrRetryCount < 6) {
                                sendAttributeData();
                            } else {
                                atCommandMode = true;
                                online = false;
                                if (MainService.getInstance() != null) {
                                    MainService.getInstance().setModuleState(0);
                                }
                                HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
                                params.put(0x0112, new byte[]{0x00});
                                dispatchParams(params);
                                onModuleReady();
                            }
                            break;
                        // Message 4 comes from the realtime watchdog; clearing apConfigured makes
                        // the rebuilt link go through the CIPSTATE path again.
                        case 4:
                            apConfigured = false;
                            exitPassthroughAndReset();
                            break;
                        case 5:
                            ++modeRetryCount;
                            if (modeRetryCount < 3) {
                                sendCwMode();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 6:
                            ++stateRetryCount;
                            if (stateRetryCount < 3) {
                                sendWifiStateQuery();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 7:
                            ++joinRetryCount;
                            // The third join timeout power-cycles the module unless the join was
                            // requested, in which case the saved pair is restored and joinWifi
                            // runs again.
                            if (joinRetryCount >= 3) {
                                if (!joinRequested) {
                                    powerCycleModule();
                                    break;
                                }
                                // a user-requested join failed: fall back to the saved AP
                                joinRequested = false;
                                ssid = savedSsid;
                                password = savedPassword;
                                joinRetryCount = 0;
                            }
                            joinWifi();
                            break;
                        case 8:
                            ++ipStateRetryCount;
                            if (ipStateRetryCount < 3) {
                                sendCipStateQuery();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 9:
                            ++tcpRetryCount;
                            // After three CIPSTART timeouts the default address is stored and the
                            // whole sequence restarts.
                            if (tcpRetryCount < 3) {
                                connectTcp();
                            } else {
                                SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("addr", "equipment.device-gateway.example");
                                editor.putString("port", "10001");
                                editor.commit();
                                onModuleReady();
                            }
                            break;
                        case 10:
                            ++sendRetryCount;
                            if (sendRetryCount < 3) {
                                sendCipSend();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 11:
                            ++modeSetRetryCount;
                            if (modeSetRetryCount < 3) {
                                sendCipMode();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 12:
                            ++optRetryCount;
                            if (optRetryCount < 3) {
                                sendScanOptions();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 13:
                            ++closeRetryCount;
                            if (closeRetryCount < 3) {
                                sendCipClose();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 14:
                            // Offline attribute timeouts resend without a limit.
                            sendOfflineAttributeData();
                            break;
                        case 15:
                            modeRetryCount = 0;
                            sendCwMode();
                            break;
                        case 16:
                            // onModuleReady sets the counter to -1, so the first message only
                            // brings it to 0 and three queries go out before a power cycle.
                            ++signalRetryCount;
                            if (signalRetryCount < 3) {
                                sendWifiSignalQuery();
                            } else {
                                powerCycleModule();
                            }
                            break;
                        case 16776960:
                            // Port open retries stop once initialized is true or after three
                            // tries; lastPos is reset by resetConnectionFlags.
                            if (!initialized) {
                                ++lastPos;
                                if (lastPos <= 3) {
                                    openSerialPort();
                                    sendEmptyMessageDelayed(16776960, 1000L);
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.exception(WifiPort.class, "mHandler-handleMessage:", ex);
                }
            }
        };
    }

    /**
     * First step of the chain: station mode; message 5 retries after 2 s, and success leads to the
     * Wi-Fi state query.
     */
    public final void sendCwMode() {
        lastCommand = "AT+CWMODE=1";
        responseBuffer = "";
        atCommandMode = true;
        CanCommand cmd = new CanCommand();
        cmd.setData("AT+CWMODE=1\r\n".getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    /**
     * Both name and password must be non-empty. Pending timers are dropped, and either the live
     * link is closed so the CIPCLOSE reply starts the join, or the join runs 1 s after leaving
     * passthrough.
     */
    public void configureWifi(String newSsid, String newPassword) {
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newSsid)) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        joinRequested = true;
        ssid = newSsid;
        password = newPassword;

        if (online) {
            exitPassthroughAndReset();
            // The link is reported down at once; 0x0104 and 0x0105 go to zero and the name field
            // to 20 zero bytes.
            online = false;
            HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
            params.put(0x0104, new byte[]{0});
            params.put(0x012E, new byte[20]);
            params.put(0x0105, new byte[]{0});
            dispatchParams(params);
        } else {
            writeDevData(16776960, 260, new byte[]{0});
            sendEscapeSequence();
            handler.postDelayed(new Runnable() {
                public void run() {
                    joinRetryCount = 0;
                    joinWifi();
                }
            }, 1000L);
        }
    }

    /**
     * Sends the join with both values escaped and arms message 7 for 15 s, since joining takes
     * longer than other commands.
     */
    public final void joinWifi() {
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            return;
        }
        lastCommand = "AT+CWJAP=\"" + escapeAt(ssid) + "\",\"" + escapeAt(password) + "\"\r\n";
        responseBuffer = "";
        atCommandMode = true;
        String cmdStr = "AT+CWJAP=\"" + escapeAt(ssid) + "\",\"" + escapeAt(password) + "\"\r\n";
        CanCommand cmd = new CanCommand();
        cmd.setData(cmdStr.getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(7, 15000);
    }

    // the module reads a comma, a quote or a backslash inside a quoted parameter only with a backslash before it
    public static String escapeAt(String text) {
        // Backslashes are doubled first, so the backslashes added for quotes and commas are not
        // doubled again: a,b"c becomes a\,b\"c.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace(",", "\\,");
    }

    /**
     * Uses the stored address and port, falling back to the defaults when either is empty; message
     * 9 retries after 10 s.
     */
    public final void connectTcp() {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String addr = sp.getString("addr", "");
        String port = sp.getString("port", "");

        if (TextUtils.isEmpty(addr)) {
            addr = "equipment.device-gateway.example";
        }
        if (TextUtils.isEmpty(port)) {
            port = "10001";
        }

        lastCommand = "AT+CIPSTART=\"TCP\",\"" + addr + "\"," + port + "\r\n";
        responseBuffer = "";
        atCommandMode = true;
        String cmdStr = "AT+CIPSTART=\"TCP\",\"" + addr + "\"," + port + "\r\n";
        CanCommand cmd = new CanCommand();
        cmd.setData(cmdStr.getBytes());
        enqueue(2, cmd);
        handler.sendEmptyMessageDelayed(9, 10000);
    }

    /**
     * The usual restart point: reload credentials, leave passthrough, then after 2 s start the
     * signal query loop through message 16.
     */
    public final void onModuleReady() {
        initSsidAndPwd();
        sendEscapeSequence();
        // Starting at -1 makes the first message 16 count as attempt 0, so three queries are sent
        // before a power cycle.
        signalRetryCount = -1;
        handler.sendEmptyMessageDelayed(16, 2000);
    }

    /**
     * Drops the link, reports 0x0105 as zero and starts a network scan; the scan result restarts
     * the chain at CWMODE=1.
     */
    public void onServerDisconnect() {
        handler.removeCallbacksAndMessages(null);
        cmdQueue2.clear();
        online = false;
        HashMap<Integer, byte[]> params = new HashMap<Integer, byte[]>();
        params.put(0x0105, new byte[]{0});
        dispatchParams(params);

        // The first disconnect leaves passthrough and sets scan options 1 s later; while a scan is
        // running, another disconnect only scans again.
        if (!scanning) {
            scanning = true;
            sendEscapeSequence();
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendScanOptions();
                }
            }, 1000L);
        } else {
            sendScanWifi();
        }
    }

    /**
     * Reads from the port until it becomes null, handing each chunk to parseReceivedBytes;
     * exceptions are logged and the loop goes on.
     */
    public class ReadThread extends Thread {
        public byte[] readBuffer = new byte[1024];

        public ReadThread() {
        }

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    if (serialPort == null) {
                        return;
                    }
                    // The return value is used as a byte count, and only positive counts are
                    // parsed.
                    int length = serialPort.a(readBuffer, readBuffer.length);
                    if (length > 0) {
                        parseReceivedBytes(readBuffer, length);
                    }
                    Thread.sleep(1);
                } catch (Exception ex) {
                    LogHelper.exception(WifiPort.class, "ReadThread-Exception:", ex);
                }
            }
        }
    }

    /**
     * Sends queued commands while the port exists and initialized is true, and pauses 10 ms
     * between polls.
     */
    public class WriteThread extends Thread {
        public WriteThread() {
        }

        @Override
        public void run() {
            super.run();
            while (serialPort != null) {
                try {
                    if (initialized) {
                        // Priority order: cmdQueue2 first, then cmdQueue1, then pendingQueue, so
                        // history data goes out only when nothing else waits.
                        CanCommand cmd = cmdQueue2.poll();
                        if (cmd == null) {
                            cmd = cmdQueue1.poll();
                        }
                        if (cmd == null) {
                            cmd = pendingQueue.poll();
                        }
                        if (cmd != null) {
                            int timeout = cmd.getTimeout();
                            byte[] data = cmd.getData();
                            // A command with no data is dropped, and continue skips the 10 ms
                            // pause.
                            if (data == null) {
                                continue;
                            }
                            serialPort.b(data, data.length);
                            DeviceStateBase dev = cmd.getOwner();
                            if (dev != null) {
                                dev.setIdentifiers(cmd.getAddress(), cmd.getKey());
                            }
                            // After each write the thread waits on a fresh latch for at most the
                            // command's timeout before sending the next command.
                            writeLatch = new CountDownLatch(1);
                            writeLatch.await(timeout, TimeUnit.MILLISECONDS);
                        }
                    }
                    Thread.sleep(10);
                } catch (NullPointerException ex) {
                    LogHelper.exception(WifiPort.class, "CmdPoolWriteThread-NullPointerException:", ex);
                } catch (InterruptedException ex) {
                    LogHelper.exception(WifiPort.class, "CmdPoolWriteThread-InterruptedException:", ex);
                } catch (Exception ex) {
                    LogHelper.exception(WifiPort.class, "CmdPoolWriteThread-Exception:", ex);
                }
            }
        }
    }
}
