/*
 * Reads NMEA sentences from a GPS module on a serial device and adds up the distance travelled in
 * stored preferences. startReading sends a message that makes the handler built in onInit try
 * openSerial up to three times. A successful open starts two threads: one copies raw serial chunks
 * into dataQueue, and the other takes them, joins them into CRLF-terminated lines in buffer and
 * passes on GLL, VTG and GGA sentences. Position sentences go through updateLocation, which keeps
 * the previous fix in lastLatitude and lastLongitude and hands each pair of fixes to saveDistance.
 * onConnected cancels pending retries and resets the fix, the queue and the line buffer.
 */
package app.obrotra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.tbb.comliba7.service.MainService;

import app.device.control.BurnPort;
import app.power.ByteUtils;
import app.power.LogHelper;
import app.power.PrefsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

public class GpsReceiver extends BurnPort {
    /**
     * Volatile so that the double-checked locking in getInstance hands a fully constructed object
     * to other threads.
     */
    public static volatile GpsReceiver instance;

    public SerialPort port;
    public SerialReadThread readThread = null;
    /**
     * Set true by openSerial once the port exists and the threads are running, and set back to
     * false when opening throws; while it is false, each retry message makes another attempt.
     */
    public boolean opened = false;
    /**
     * Copied from MainService in startReading when that service exists; otherwise it keeps its
     * last value, which starts at 0.
     */
    public int sysType = 0;

    /**
     * Previous fix in signed decimal degrees; 0.0 in either coordinate means there is no previous
     * fix, so the next fix is only stored and adds no distance.
     */
    public double lastLongitude = 0.0;
    public double lastLatitude = 0.0;

    public GpsPoolReadThread poolReadThread = null;
    /**
     * Raw serial chunks passed from SerialReadThread to GpsPoolReadThread; it holds at most 50
     * chunks.
     */
    public LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<byte[]>(50);

    /**
     * Text after the last CRLF seen so far, waiting for the rest of its sentence; the pool thread
     * writes it and onConnected clears it.
     */
    public String buffer = "";

    public GpsReceiver(Context context) {
        super(context);
        LogHelper.info(getClass(), "GPSPort-构造函数");
    }

    /**
     * Only the first call's context is used; later calls return the same object whatever context
     * they pass.
     */
    public static GpsReceiver getInstance(Context context) {
        if (instance == null) {
            synchronized (GpsReceiver.class) {
                if (instance == null) {
                    instance = new GpsReceiver(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onInit() {
        // The no-argument Handler binds to the Looper of the calling thread, so onInit must run on
        // a thread that has one, and it must run before startReading, which posts to this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Retry opening the serial port up to three times, once per second
                    if (msg.what == 1 && !opened) {
                        // lastPos counts attempts since startReading reset it to 0, so attempts
                        // happen at counts 1, 2 and 3, and the fourth message neither opens nor
                        // reschedules. A message that arrives after a successful open sees opened
                        // as true and ends the chain.
                        lastPos++;
                        if (lastPos <= 3) {
                            openSerial();
                            sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.error(GpsReceiver.class, "mHandler-handleMessage:" + e.getMessage());
                }
            }
        };
    }

    @Override
    public void onConnected() {
        if (handler != null) {
            // Removing every pending message ends the open-retry chain.
            handler.removeCallbacksAndMessages(null);
        }

        // Zeroing the last fix keeps the first fix after connecting from adding a distance
        // measured from a stale position.
        lastLongitude = 0.0;
        lastLatitude = 0.0;
        dataQueue.clear();

        buffer = "";
    }

    public void startReading(int[] devIds) {
        if (MainService.getInstance() != null) {
            this.sysType = MainService.getInstance().getSysType();
        }
        opened = false;
        lastPos = 0;
        // Clearing opened and the attempt count lets a new retry chain start even after an earlier
        // open succeeded; handler is null until onInit has run, and then this call throws.
        handler.sendEmptyMessage(1);
    }

    public void
    openSerial() {
        try {
            // An existing port is reused, and only threads that are missing or finished are
            // created again, so repeated calls do not start duplicate readers.
            if (this.port == null) {
                File device = new File("/dev/ttyS6");
                if (!device.exists()) {
                    LogHelper.error(getClass(), "OpenSerial-文件不存在");
                    return;
                }

                // On a read failure readFile returns whatever it read, often an empty string; only
                // an exact "0" leads to writing "1", and the port is opened either way.
                String value = readFile("/sys/class/gpio_sw/PM24/data");
                if (value.equals("0")) {
                    File gpioFile = new File("/sys/class/gpio_sw/PM24/data");
                    FileOutputStream outStream = new FileOutputStream(gpioFile);
                    outStream.write("1".getBytes());
                    outStream.close();
                }
                // If this throws, port stays null and the catch blocks below clear opened, so the
                // next retry message starts again from the device check.
                this.port = new SerialPort(device, 9600, 0, 0);
            }
            opened = true;
            // A terminated thread cannot be started again, so a new one takes its place.
            if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
                readThread = new SerialReadThread();
                readThread.setName("GPSRead");
                readThread.start();
            }
            if (poolReadThread == null || poolReadThread.getState() == Thread.State.TERMINATED) {
                poolReadThread = new GpsPoolReadThread();
                poolReadThread.setName("GPSPoolRead");
                poolReadThread.start();
            }
            LogHelper.info(getClass(), "OpenSerial-Open Success");
        } catch (SecurityException se) {
            LogHelper.error(getClass(), "OpenSerial-SecurityException:" + se.getMessage());
            this.opened = false;
        } catch (IOException ioe) {
            LogHelper.error(getClass(), "OpenSerial-IOException:" + ioe.getMessage());
            this.opened = false;
        } catch (Exception e) {
            LogHelper.error(getClass(), "OpenSerial-Exception:" + e.getMessage());
            this.opened = false;
        }
    }

    public String readFile(String filePath) {
        // Lines are joined with "\n" and the result is trimmed, so a one-line file compares equal
        // to its bare text; a read error is logged and the partial text is returned.
        String fileContent = "";
        String line;
        File file = new File(filePath);

        try (InputStream instream = new FileInputStream(file)) {
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            while ((line = buffreader.readLine()) != null) {
                fileContent += line + "\n";
            }
        } catch (Exception ex) {
            LogHelper.error(getClass(), "readFile-Exception:" + ex.getMessage());
        }

        return fileContent.trim();
    }

    // NMEA checksum: XOR of all bytes
    public byte checksum(byte[] data) {
        // data must hold at least one byte, or indexing throws. Example: the bytes of "AB" are
        // 0x41 and 0x42, so the result is 0x03.
        byte cs = data[0];
        for (int i = 1; i < data.length; i++) {
            cs ^= data[i];
        }
        return cs;
    }

    public double parseLatitude(String slatitude) {
        // Expects fixed-width ddmm.mmmmm followed by the hemisphere letter, ten characters before
        // the letter. Example: "3030.00000N" gives 30 + 30/60 = 30.5, and "3030.00000S" gives
        // -30.5. Shorter input throws StringIndexOutOfBoundsException, which updateLocation
        // catches.
        double degrees = Double.parseDouble(slatitude.substring(0, 2));
        double minutes = Double.parseDouble(slatitude.substring(2, 10));
        double result = degrees + minutes / 60;
        String flag = slatitude.substring(10);
        if ("S".equalsIgnoreCase(flag)) {
            result = -1 * result;
        }

        // Rounds to six decimal places by formatting and parsing back, with a decimal point
        // whatever the device's locale.
        String temp = String.format(Locale.US, "%.6f", result);

        return Double.parseDouble(temp);
    }

    public double parseLongitude(String slongitude) {
        // Same as parseLatitude but with three degree digits: "12015.00000E" gives 120 + 15/60 =
        // 120.25, and a W suffix makes it -120.25.
        double degrees = Double.parseDouble(slongitude.substring(0, 3));
        double minutes = Double.parseDouble(slongitude.substring(3, 11));
        double result = degrees + minutes / 60;
        String flag = slongitude.substring(11);
        if ("W".equalsIgnoreCase(flag)) {
            result = -1 * result;
        }

        String temp = String.format(Locale.US, "%.6f", result);

        return Double.parseDouble(temp);
    }

    public void parseGga(String str) {
        try {
            // The part after '*' is the transmitted checksum; a sentence without one is ignored.
            String[] cmds = str.split("\\*");
            if (cmds.length < 2) {
                return;
            }
            // substring(1) drops the leading '$', so the XOR covers exactly the characters between
            // '$' and '*', as NMEA defines it.
            byte calculated = checksum(cmds[0].substring(1).getBytes());
            byte received = ByteUtils.hexToByte(cmds[1]);
            if (calculated != received) {
                return;
            }
            //$GPGGA,092452.299,0000.00000,S,00000.00000,E,0,06,99.99,99999.9,M,0.0,M,,*68
            String[] items = cmds[0].split(",");
            // Fields 2 to 5 are latitude, its hemisphere, longitude and its hemisphere; an empty
            // field 9, the altitude in an NMEA GGA sentence, makes the sentence count as having no
            // fix.
            if (items.length >= 10) {
                if (items[9].isEmpty()) {
                    return;
                }
                if (MainService.getInstance() != null) {
                    // Locations are used only while MainService is running and its config handlers
                    // hold key 78.
                    if (MainService.getInstance().getConfigHandlers().containsKey((short) 78)) {
                        updateLocation(items[2], items[3], items[4], items[5]);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.error(getClass(), "parseAGS-Exception:" + e.getMessage());
        }
    }

    public void parseSpeed(String str) {
        try {
            String[] cmds = str.split("\\*");
            if (cmds.length < 2) {
                return;
            }
            byte calculated = checksum(cmds[0].substring(1).getBytes());
            byte received = ByteUtils.hexToByte(cmds[1]);
            if (calculated != received) {
                return;
            }
            //"$GPVTG,0.00,T,0.00,M,0.00,N,0.00,K,A*33\r";
            String[] items = cmds[0].split(",");
            // In VTG, field 7 is the speed in km/h (0.00 in the sample), and the sentence is
            // dropped when that field is empty.
            if (items.length >= 8) {
                if (items[7].isEmpty()) {
                    return;
                }

                if (MainService.getInstance() != null) {
                    MainService.getInstance().getConfigHandlers().containsKey((short) 78);
                }
            }
        } catch (Exception e) {
            LogHelper.error(getClass(), "parseSpeed-Exception:" + e.getMessage());
        }
    }

    public void parseGll(String str) {
        // Unlike the other parsers, this one has no try block, so a malformed sentence throws up
        // to GpsPoolReadThread, which logs it and moves on to the next chunk.
        String[] cmds = str.split("\\*");
        if (cmds.length < 2) {
            return;
        }
        byte calculated = checksum(cmds[0].substring(1).getBytes());
        byte received = ByteUtils.hexToByte(cmds[1]);
        if (calculated != received) {
            return;
        }

        String[] items = cmds[0].split(",");
        // GLL fields 1 to 4 are latitude, its hemisphere, longitude and its hemisphere; no status
        // field is checked here.
        if (items.length >= 5) {
            if (MainService.getInstance() != null) {
                if (MainService.getInstance().getConfigHandlers().containsKey((short) 78)) {
                    updateLocation(items[1], items[2], items[3], items[4]);
                }
            }
        }
    }

    public void updateLocation(String lat, String latDir, String lon, String lonDir) {
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(latDir)
                || TextUtils.isEmpty(lon) || TextUtils.isEmpty(lonDir)) {
            return;
        }
        try {
            // Appending the hemisphere letter puts it where the parse methods read it, right after
            // the fixed-width number.
            lat += latDir;
            lon += lonDir;

            double dlongitude = parseLongitude(lon);
            double dlatitude = parseLatitude(lat);

            // A fix lying exactly on the equator or the prime meridian also counts as no previous
            // fix, because either coordinate being 0.0 skips the distance step.
            if (lastLongitude != 0.0 && lastLatitude != 0.0) {
                saveDistance(lastLongitude, lastLatitude, dlongitude, dlatitude);
            }
            lastLongitude = dlongitude;
            lastLatitude = dlatitude;
        } catch (Exception ex) {
            LogHelper.error(getClass(), "updateLocation-Exception:" + ex.getMessage());
        }
    }

    public void saveDistance(double pre_lon, double pre_lat, double lon, double lat) {
        try {
            GlobalCoordinates source = new GlobalCoordinates(pre_lat, pre_lon);
            GlobalCoordinates target = new GlobalCoordinates(lat, lon);
            // Ellipsoidal distance in metres on WGS84 between the two fixes; each step is cut to
            // whole metres before it is added, so a step of 12.7 m adds 12 and a step under 1 m
            // adds nothing.
            GeodeticCurve geoCurve = new GeodeticCalculator().calculateGeodeticCurve(Ellipsoid.WGS84, source, target);
            // The running total is saved before the day string is examined, so a malformed day
            // string stops only the daily update.
            int total_distance = PrefsHelper.getTotalDistance(context);
            total_distance += (int) geoCurve.getEllipsoidalDistance();
            PrefsHelper.putTotalDistance(context, total_distance);
            String new_day_distance = "";
            // Day distance is stored as "year.dayOfYear_meters"
            if (TextUtils.isEmpty(PrefsHelper.getDayDistance(context))) {
                new_day_distance = Calendar.getInstance().get(Calendar.YEAR) + "."
                        + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "_" + (int) geoCurve.getEllipsoidalDistance();
            } else {
                String old_day_distance = PrefsHelper.getDayDistance(context);
                String[] temp = old_day_distance.split("_");
                // A stored value with no '_', or with no '.' in its date part, is left as it is
                // and never replaced.
                if (temp.length <= 1) {
                    return;
                }

                int old_dis;
                String[] dd = temp[0].split("\\.");
                if (dd.length <= 1) {
                    return;
                }
                // The stored day counts as today when the current year and day of year are both no
                // greater than the stored ones. In that case the step is added to the stored
                // metres, so 300 stored plus a 12 m step saves 312; otherwise the count starts
                // over at the step.
                if (Calendar.getInstance().get(Calendar.YEAR) <= Integer.parseInt(dd[0])
                        && Calendar.getInstance().get(Calendar.DAY_OF_YEAR) <= Integer.parseInt(dd[1])) {
                    old_dis = (int) geoCurve.getEllipsoidalDistance() + Integer.parseInt(temp[1]);
                } else {
                    old_dis = (int) geoCurve.getEllipsoidalDistance();
                }
                new_day_distance = Calendar.getInstance().get(Calendar.YEAR) + "."
                        + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "_" + old_dis;
            }
            PrefsHelper.putDayDistance(context, new_day_distance);

        } catch (Exception e) {
            LogHelper.error(getClass(), "saveDistance-Exception:" + e.getMessage());
        }
    }

    public class SerialReadThread extends Thread {
        /**
         * Reused for every read, which is why each chunk is copied into its own array before it is
         * queued.
         */
        public byte[] readBuffer = new byte[1024];

        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    // The loop ends only when port is null; an interrupt or any other exception is
                    // logged and reading continues.
                    if (port == null) {
                        break;
                    }

                    int size = port.a(readBuffer, readBuffer.length);
                    if (size > 0) {
                        final byte[] dst = new byte[size];
                        for (int i = 0; i < size; i++) {
                            dst[i] = readBuffer[i];
                        }
                        // offer returns false and discards the chunk when 50 chunks are already
                        // waiting, so the reader never blocks on a slow parser.
                        dataQueue.offer(dst);
                    }
                    Thread.sleep(10);
                } catch (InterruptedException se) {
                    LogHelper.error(GpsReceiver.class, "ReadThread-InterruptedException:" + se.getMessage());
                } catch (Exception e) {
                    LogHelper.error(GpsReceiver.class, "ReadThread-Exception:" + e.getMessage());
                }
            }
        }
    }

    public class GpsPoolReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    // take blocks until a chunk arrives, so this thread waits without polling
                    // while the port is quiet.
                    byte[] cmd = dataQueue.take();
                    if (cmd != null) {
                        StringBuilder strCmd = new StringBuilder();
                        for (int i = 0; i < cmd.length; i++) {
                            ByteUtils.byteToHex(cmd[i]);

                            // Each byte becomes one char, which suits the ASCII text of NMEA
                            // sentences.
                            strCmd.append((char) cmd[i]);
                        }

                        buffer += strCmd.toString();

                        // Keep an incomplete trailing line in the buffer for the next chunk
                        String[] temp = buffer.split("\r\n");
                        // split drops trailing empty strings, so "A\r\nB" and "A\r\nB\r\n" both
                        // give ["A","B"], and only the endsWith check tells them apart. In the
                        // first case "B" stays in buffer and only "A" is parsed; in the second,
                        // both are parsed and buffer is emptied.
                        if (temp.length > 0) {
                            int count = temp.length - 1;
                            if (buffer.endsWith("\r\n")) {
                                buffer = "";
                                count = temp.length;
                            } else {
                                buffer = temp[temp.length - 1];
                            }
                            for (int i = 0; i < count; i++) {
                                // A sentence is matched by its text appearing anywhere in the
                                // line, and only with the GN talker, so lines such as $GPGGA are
                                // skipped.
                                if (temp[i].indexOf("$GNGLL") >= 0) {
                                    parseGll(temp[i]);
                                } else if (temp[i].indexOf("$GNVTG") >= 0) {
                                    parseSpeed(temp[i]);
                                } else if (temp[i].indexOf("$GNGGA") >= 0) {
                                    parseGga(temp[i]);
                                }
                            }
                        }
                    }

                    Thread.sleep(10);
                } catch (NullPointerException ne) {
                    LogHelper.error(GpsReceiver.class, "CmdPoolReadThread-NullPointerException:" + ne.getMessage());
                } catch (InterruptedException ie) {
                    LogHelper.error(GpsReceiver.class, "CmdPoolReadThread-InterruptedException:" + ie.getMessage());
                } catch (Exception e) {
                    LogHelper.error(GpsReceiver.class, "CmdPoolReadThread-Exception:" + e.getMessage());
                }
            }
        }
    }
}
