/*
 * Drives a BLE module over a serial device. openSerial opens the port and starts two threads:
 * ReadThread copies raw bytes into the bounded rxQueue, and CmdPoolReadThread hex-encodes them and
 * splits them into CR LF lines. Lines starting with "AT" go to parseAtResponse and the rest go to
 * notifyScanService. Outgoing commands pass through sendAtCommand, which records lastCommand so
 * that parseAtResponse can send the next setup command when an AT+OK or AT+ERR arrives.
 * startSession posts to the handler that onInit creates, and that handler calls openSerial up to
 * three times. Connection events update MainService devices found through macToIndex.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.device.control.BurnPort;

import app.power.ByteUtils;
import app.power.LogHelper;

import com.tbb.comliba7.service.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class BleMasterPort extends BurnPort {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully
     * constructed object.
     */
    public static volatile BleMasterPort instance;
    public ReadThread readThread;
    public CmdPoolReadThread cmdPoolThread;
    public String currentMac;
    public InputStream inputStream;
    public OutputStream outputStream;
    public int[] scanFilter = null;
    /**
     * The last string sent by sendAtCommand; parseAtResponse matches acknowledgments against it,
     * so bytes written through sendBytes directly do not move the setup chain.
     */
    public String lastCommand = "";
    /**
     * Holds at most 50 chunks; ReadThread uses offer, which drops a chunk instead of blocking when
     * the queue is full.
     */
    public LinkedBlockingQueue<byte[]> rxQueue = new LinkedBlockingQueue<>(50);
    /**
     * Hex text of received bytes not yet ended by CR LF, carried from one chunk to the next by
     * CmdPoolReadThread.
     */
    public String rxBuffer = "";
    public String pendingScanMac = "";
    /**
     * The command sent once AT+START_SCAN is acknowledged; startScan sets it.
     */
    public String scanCommand = "";
    /**
     * Read by parseAtResponse to find which MainService device index a connection event belongs
     * to.
     */
    public HashMap<String, Integer> macToIndex = new HashMap<>();
    /**
     * Maps a device index to the first value of the latest AT+N_DCH line for that device; a new
     * line overwrites the old value.
     */
    public HashMap<Integer, String> indexToMac = new HashMap<>();
    public List<String> macList = new ArrayList<>();

    /**
     * The unlocked check skips locking once the instance exists; the second check inside the lock
     * stops two threads from both constructing it. Only the context of the first call is used.
     */
    public static BleMasterPort getInstance(Context context) {
        if (instance == null) {
            synchronized (BleMasterPort.class) {
                if (instance == null) {
                    instance = new BleMasterPort(context);
                }
            }
        }
        return instance;
    }

    public BleMasterPort(Context context) {
        super(context);
        LogHelper.info(getClass(), "BleMasterPort-构造函数");
        this.context = context;
    }

    @Override
    public void onConnected() {
        // Drops pending handler messages, including the open retry and the delayed filter command,
        // then clears buffered input and the MAC tables so that nothing from the earlier link
        // carries over.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.rxQueue.clear();
        this.rxBuffer = "";
        this.pendingScanMac = "";
        this.macToIndex.clear();
        this.indexToMac.clear();
        this.macList.clear();
    }

    public final void notifyScanService(String hexLine) {
        MainService.getInstance();
    }

    public void sendAtCommand(String command) {
        this.lastCommand = command;
        // getBytes uses the platform default charset; the AT commands here are ASCII.
        sendBytes(command.getBytes());
    }

    /**
     * Returns false without writing when openSerial has not set initialized, when no stream is
     * open, or when the write throws; the lock on this keeps writes from different threads from
     * interleaving.
     */
    public final boolean sendBytes(byte[] data) {
        if (!this.initialized) {
            return false;
        }
        // A local copy, so a concurrent change of the field between the null check and the write
        // cannot cause a NullPointerException.
        OutputStream outputStream = this.outputStream;
        if (outputStream == null) {
            return false;
        }
        synchronized (this) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                LogHelper.error(getClass(), "sendCmd-IOException:" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public void startScan(String mac) {
        // An empty mac keeps the MAC that was already pending.
        if (!mac.isEmpty()) {
            this.pendingScanMac = mac;
        }
        this.scanCommand = "AT+SCAN_RES=1\r\n";
        sendAtCommand("AT+START_SCAN=1\r\n");
    }

    public final void openSerial() {
        try {
            // A port that is already open is kept; only initialized is set again, and threads are
            // restarted where needed.
            if (this.serialPort == null) {
                File file = new File("/dev/ttyS7");
                // Returns without setting initialized, so the retry message in onInit tries again.
                if (!file.exists()) {
                    LogHelper.error(getClass(), "OpenSerial-文件不存在");
                    return;
                } else {
                    this.serialPort = new SerialPort(file, 115200, 0, 1);
                    File streamFile = new File("/dev/stble0");
                    this.inputStream = new FileInputStream(streamFile);
                    this.outputStream = new FileOutputStream(streamFile);
                }
            }
            this.initialized = true;
            // A terminated thread cannot be started again, so a new one takes its place.
            if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
                this.readThread = new ReadThread();
                this.readThread.setName("BleMasterRead");
                this.readThread.start();
            }
            if (cmdPoolThread == null || cmdPoolThread.getState() == Thread.State.TERMINATED) {
                this.cmdPoolThread = new CmdPoolReadThread();
                this.cmdPoolThread.setName("BleMasterPoolRead");
                this.cmdPoolThread.start();
            }
            LogHelper.info(getClass(), "OpenSerial-Open Success");
            // After 100 ms, message 14 sends AT+ADVFLITER_ENABLE=0; its acknowledgment then makes
            // parseAtResponse send AT+SCAN_PERIOD=1000.
            this.handler.sendEmptyMessageDelayed(14, 100L);
        } catch (SecurityException e) {
            // Each failure clears initialized and serialPort, so the next openSerial call opens
            // the port from scratch.
            this.initialized = false;
            this.serialPort = null;
            LogHelper.error(getClass(), "OpenSerial-SecurityException:" + e.getMessage());
        } catch (IOException e2) {
            this.initialized = false;
            this.serialPort = null;
            LogHelper.error(getClass(), "OpenSerial-IOException:" + e2.getMessage());
        } catch (Exception e3) {
            this.initialized = false;
            this.serialPort = null;
            LogHelper.error(getClass(), "OpenSerial-Exception:" + e3.getMessage());
        }
    }

    @Override
    public void onInit() {
        // A Handler built with no arguments delivers messages on the looper of the thread that
        // calls onInit.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    if (message.what == 14) {
                        BleMasterPort.this.sendAtCommand("AT+ADVFLITER_ENABLE=0\r\n");
                    } else if (message.what == 16776960) {
                        // Retry opening the serial port, at most three attempts
                        if (!BleMasterPort.this.initialized) {
                            // startSession resets lastPos to 0. Messages 1, 2 and 3 call
                            // openSerial, and each reschedules this message after 1 s. The fourth
                            // message, or the first one after a success, does nothing, which ends
                            // the loop.
                            BleMasterPort.this.lastPos++;
                            if (BleMasterPort.this.lastPos <= 3) {
                                BleMasterPort.this.openSerial();
                                sendEmptyMessageDelayed(16776960, 1000L);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogHelper.error(BleMasterPort.class, "mHandler-handleMessage:" + e.getMessage());
                }
            }
        };
    }

    public final void onBoardInfo(String line, String hexLine) {
    }

    public void startSession(int[] devIds) {
        this.scanFilter = devIds;
        // Clearing initialized makes sendBytes refuse writes and lets the retry message run
        // openSerial even when the port is already open.
        this.initialized = false;
        this.lastPos = 0;
        this.handler.sendEmptyMessage(16776960);
    }

    public final void parseAtResponse(String str, String hexLine) {
        // Lines without AT+OK or AT+ERR are events; acknowledgments go to the else branch.
        if (str.indexOf("AT+ERR") < 0 && str.indexOf("AT+OK") < 0) {
            // The leading space keeps this test from matching DISCON_SUCCESS, where DIS rather
            // than a space comes before CON_SUCCESS.
            if (str.trim().indexOf(" CON_SUCCESS") >= 0) {
                LogHelper.info(getClass(), "parseAtCmd-CON_SUCCESS-AtStr:" + str);
                String[] split = str.split(" ");
                if (split.length >= 2 && split[0].length() > 5) {
                    // The MAC is the first space-separated token without its first five
                    // characters; it is kept in currentMac for later AT+N_DCH lines.
                    this.currentMac = split[0].substring(5);
                    LogHelper.info(getClass(), "parseAtCmd-CON_SUCCESS-mac:" + this.currentMac);
                    if (this.macToIndex.get(this.currentMac) != null && MainService.getInstance().getDevices().get(this.macToIndex.get(this.currentMac)) != null) {
                        // State 6 with true marks the device at that index connected; the DISCON
                        // branch passes false.
                        MainService.getInstance().getDevices().get(this.macToIndex.get(this.currentMac)).updateConnectState(6, this.macToIndex.get(this.currentMac).intValue(), true);
                    }
                }
            } else if (str.trim().indexOf("CON_FAIL") >= 0) {
                LogHelper.info(getClass(), "parseAtCmd-CON_FAIL-AtStr:" + str);
            } else if (str.trim().indexOf(" DISCON_SUCCESS") >= 0) {
                LogHelper.info(getClass(), "parseAtCmd-DISCON_SUCCESS-AtStr:" + str);
                String[] split = str.split(" ");
                if (split.length >= 2 && split[0].length() > 5) {
                    String mac = split[0].substring(5);
                    LogHelper.info(getClass(), "parseAtCmd-DISCON_SUCCESS-mac:" + mac);
                    if (this.macToIndex.get(mac) != null && MainService.getInstance().getDevices().get(this.macToIndex.get(mac)) != null) {
                        MainService.getInstance().getDevices().get(this.macToIndex.get(mac)).updateConnectState(6, this.macToIndex.get(mac).intValue(), false);
                    }
                }
            } else if (str.trim().indexOf("AT+N_DCH") >= 0) {
                LogHelper.info(getClass(), "parseAtCmd-N_DCH-AtStr:" + str);
                LogHelper.info(getClass(), "parseAtCmd-N_DCH-curMac:" + this.currentMac);
                // For "AT+N_DCH=a,b", values is [a, b] and a is stored under the index of
                // currentMac; a line with fewer than two comma-separated values is ignored.
                String[] split = str.split("=");
                if (split.length >= 2) {
                    String[] values = split[1].split(",");
                    if (values.length >= 2 && this.macToIndex.get(this.currentMac) != null) {
                        this.indexToMac.put(this.macToIndex.get(this.currentMac), values[0]);
                    }
                }
            } else if (str.trim().indexOf("AT+BOARD") >= 0) {
                onBoardInfo(str, hexLine);
            }
        } else {
            LogHelper.info(getClass(), "parseAtCmd-AtStr:" + str);
            // Continue the setup sequence depending on the command just acknowledged
            if (this.lastCommand.indexOf("AT+DISCON=") < 0) {
                if (this.lastCommand.indexOf("AT+START_SCAN") >= 0) {
                    sendAtCommand(this.scanCommand);
                } else if (this.lastCommand.indexOf("AT+SCAN_RES") < 0 && this.lastCommand.indexOf("AT+SCAN_PERIOD") < 0 && this.lastCommand.indexOf("AT+ADVFLITER_ENABLE") >= 0) {
                    sendAtCommand("AT+SCAN_PERIOD=1000\r\n");
                }
            }
        }
    }

    public class ReadThread extends Thread {
        /**
         * Reused for every read; only the bytes just read are copied out, so the queue never holds
         * this array.
         */
        public byte[] buffer = new byte[1024];

        public ReadThread() {
        }

        @Override
        public void run() {
            super.run();
            while (true) {
                StringBuilder sb;
                String message;
                try {
                    // The loop ends, and the thread returns, once inputStream is null. Any
                    // exception, interrupts included, is logged, and reading resumes after a
                    // pause.
                    while (BleMasterPort.this.inputStream != null) {
                        int read = BleMasterPort.this.inputStream.read(this.buffer);
                        if (BleMasterPort.this.inputStream == null) {
                            return;
                        }
                        // A read of -1 at end of stream, or of 0, queues nothing, and polling
                        // continues every 10 ms.
                        if (read > 0) {
                            byte[] chunk = new byte[read];
                            for (int i = 0; i < read; i++) {
                                chunk[i] = this.buffer[i];
                            }
                            BleMasterPort.this.rxQueue.offer(chunk);
                        }
                        Thread.sleep(10L);
                    }
                    return;
                } catch (IOException e) {
                    sb = new StringBuilder();
                    sb.append("ReadThread-IOException:");
                    message = e.getMessage();
                } catch (InterruptedException e2) {
                    sb = new StringBuilder();
                    sb.append("ReadThread-InterruptedException:");
                    message = e2.getMessage();
                } catch (Exception e3) {
                    sb = new StringBuilder();
                    sb.append("ReadThread-Exception:");
                    message = e3.getMessage();
                }
                sb.append(message);
                LogHelper.error(BleMasterPort.class, sb.toString());
                // A pause before the next try, so a read that keeps failing does not spin.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public class CmdPoolReadThread extends Thread {
        public CmdPoolReadThread() {
        }

        @Override
        public void run() {
            StringBuilder sb;
            String str;
            super.run();
            while (true) {
                try {
                    while (true) {
                        // take blocks until ReadThread queues a chunk, so this thread waits
                        // without polling.
                        byte[] chunk = BleMasterPort.this.rxQueue.take();
                        if (chunk != null) {
                            StringBuilder hex = new StringBuilder();
                            for (int i = 0; i < chunk.length; i++) {
                                hex.append(ByteUtils.byteToHex(chunk[i]));
                            }
                            // Example, assuming byteToHex writes two uppercase digits per byte:
                            // the bytes "AT+OK\r\nAT" append "41542B4F4B0D0A4154".
                            BleMasterPort.this.rxBuffer = BleMasterPort.this.rxBuffer + hex;
                            // Lines are terminated by CR LF, which is "0D0A" in hex
                            String[] split = BleMasterPort.this.rxBuffer.split("0D0A");
                            // split drops trailing empty parts, so the example yields "41542B4F4B"
                            // and "4154". A buffer made only of terminators yields no parts; it
                            // goes to the else branch and is not cleared.
                            if (split.length > 0) {
                                int length = split.length;
                                // When the buffer ends in a terminator, every part is a whole
                                // line.
                                if (BleMasterPort.this.rxBuffer.endsWith("0D0A")) {
                                    BleMasterPort.this.rxBuffer = "";
                                } else {
                                    // Otherwise the last part is unfinished. If its text starts
                                    // with "A", it stays in rxBuffer to join the next chunk, as
                                    // "4154" does in the example; any other fragment is passed on
                                    // at once.
                                    length--;
                                    byte[] bytes = BleMasterPort.this.hexStringToBytes(split[split.length - 1]);
                                    StringBuilder text = new StringBuilder();
                                    for (int i = 0; i < bytes.length; i++) {
                                        text.append((char) bytes[i]);
                                    }
                                    if (text.indexOf("AT") == 0 || text.indexOf("A") == 0) {
                                        BleMasterPort.this.rxBuffer = split[split.length - 1];
                                    } else {
                                        BleMasterPort.this.rxBuffer = "";
                                        BleMasterPort.this.notifyScanService(split[split.length - 1]);
                                    }
                                }
                                for (int i = 0; i < length; i++) {
                                    byte[] bytes = BleMasterPort.this.hexStringToBytes(split[i]);
                                    StringBuilder text = new StringBuilder();
                                    for (int j = 0; j < bytes.length; j++) {
                                        text.append((char) bytes[j]);
                                    }
                                    // Only whole lines starting with "AT" are parsed as responses,
                                    // so the example's "AT+OK" reaches parseAtResponse together
                                    // with its hex form.
                                    if (text.indexOf("AT") == 0) {
                                        BleMasterPort.this.parseAtResponse(text.toString(), split[i]);
                                    } else {
                                        BleMasterPort.this.notifyScanService(split[i]);
                                    }
                                }
                            } else {
                                BleMasterPort.this.notifyScanService(BleMasterPort.this.rxBuffer);
                            }
                        }
                        Thread.sleep(10L);
                    }
                } catch (NullPointerException e) {
                    sb = new StringBuilder();
                    sb.append("CmdPoolReadThread-NullPointerException:");
                    str = e.getMessage();
                } catch (InterruptedException e2) {
                    sb = new StringBuilder();
                    sb.append("CmdPoolReadThread-InterruptedException:");
                    str = e2.getMessage();
                } catch (Exception e3) {
                    sb = new StringBuilder();
                    sb.append("CmdPoolReadThread-Exception:");
                    str = e3.getMessage();
                }
                sb.append(str);
                LogHelper.error(BleMasterPort.class, sb.toString());
            }
        }
    }
}
