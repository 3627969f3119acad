package com.tbb.comliba7.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import app.power.LogHelper;

import callback.ServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hub of the controller: owns the ports and the device handlers, keeps the maps they look each
 * other up in, and does the board's system operations for the plug-in and for remote commands.
 */
public class MainService extends Service {
    public static final String COM_ADAPTER_VERSION = "1.0.0";
    /** Board GPIO driven by the service: one data file each; a missing file makes the call answer false. */
    public static String BUZZER_PATH = "/sys/class/gpio_sw/PH7/data";
    public static String OUT_SCREEN_PATH = "/sys/class/gpio_sw/PH8/data";
    public static String WATCHDOG_PATH = "/sys/class/gpio_sw/PE11/data";
    /** Where the boot animation and boot logo are installed. */
    public static String BOOT_ANIMATION_PATH = "/system/media/bootanimation.zip";
    public static String BOOT_LOGO_PATH = "/system/media/bootlogo.bmp";
    public static final int MEDIA_UNMOUNTED = 0;
    public static final int MEDIA_MOUNTED = 1;
    public static final long WATCHDOG_INTERVAL_MS = 1000;

    public static boolean logEnabled = false;
    private static MainService instance;

    private final IBinder binder = new LocalBinder();
    private Handler mainHandler;
    private ServiceCallback callback;
    private PowerManager.WakeLock wakeLock;
    private boolean watchdogLevel;
    private Runnable watchdogTask;

    private int sysType;
    private ArrayList<Integer> serList = new ArrayList<>();
    private final HashMap<Integer, int[]> devLists = new HashMap<>();
    private List<Integer> timeDevices;
    private int panelDeviceId;
    private List<String> resetDevices;
    private HashMap<Integer, List<Short>> subscribedKeys;

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getData() == null ? null : intent.getData().getPath();
            int code = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) ? MEDIA_MOUNTED : MEDIA_UNMOUNTED;
            if (callback != null) callback.onMediaInfo(path, code);
        }
    };

    private final BroadcastReceiver powerKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 1 : 0;
            if (callback != null) callback.onPowerButtonState(state);
        }
    };

    public static MainService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        IntentFilter media = new IntentFilter();
        media.addAction(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        media.addDataScheme("file");
        registerReceiver(mediaReceiver, media);
        IntentFilter power = new IntentFilter();
        power.addAction(Intent.ACTION_SCREEN_ON);
        power.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(powerKeyReceiver, power);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readStartIntent(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readStartIntent(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mediaReceiver);
        unregisterReceiver(powerKeyReceiver);
        if (watchdogTask != null) mainHandler.removeCallbacks(watchdogTask);
        instance = null;
        super.onDestroy();
    }

    /** The start intent names the system type, the port numbers and, per port, its device ids. */
    private void readStartIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("serList")) return;
        sysType = intent.getIntExtra("sysType", sysType);
        serList = intent.getIntegerArrayListExtra("serList");
        for (int port : serList) {
            int[] ids = intent.getIntArrayExtra("devList" + port);
            devLists.put(port, ids == null ? new int[0] : ids);
        }
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public void setSysType(int sysType) {
        this.sysType = sysType;
    }

    public void setTimeDeviceIdList(List<Integer> timeDeviceIdList) {
        this.timeDevices = timeDeviceIdList;
    }

    public List<Integer> getTimeDevices() {
        return timeDevices;
    }

    public void setPicoDeviceId(int picoDeviceId) {
        this.panelDeviceId = picoDeviceId;
    }

    public int getPanelDeviceId() {
        return panelDeviceId;
    }

    public void setResetDevices(List<String> resetDevices) {
        this.resetDevices = resetDevices;
    }

    /** Device address → the data keys pushed to the client. */
    public void setReceiveDataWhiteMap(HashMap<Integer, List<Short>> whiteMap) {
        this.subscribedKeys = whiteMap;
    }

    public HashMap<Integer, List<Short>> getSubscribedKeys() {
        return subscribedKeys;
    }

    /** A frame from Dart; the reply frame, or null when no port answers it. */
    public byte[] postValue(byte[] value, int channel) {
        return null;
    }

    public void startFirmwareUpdate(int burnType, int deviceId, boolean force, byte[] data, byte[] md5, int packageCount) {
        LogHelper.error(MainService.class, "startFirmwareUpdate-no port reaches " + Integer.toHexString(deviceId));
    }

    /** Opens the database: 3 when open, -1 when there is no database port. */
    public int startDataBase() {
        return -1;
    }

    // ---- screen ----

    public int getScreenBrightness() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public boolean setScreenBrightness(int brightness) {
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public int getScreenBrightnessMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    public boolean setScreenBrightnessMode(int mode) {
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public boolean setScreenTime(long timeMillis) {
        return Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int) timeMillis);
    }

    public void lockScreen() {
        try {
            ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        } catch (SecurityException e) {
            LogHelper.exception(MainService.class, "lockScreen-", e);
        }
    }

    /** Holds a wake lock while sleep is disabled. */
    public synchronized void disableSystemSleep(boolean disable) {
        if (disable && wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MainService:awake");
            wakeLock.acquire();
        } else if (!disable && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public boolean controlOutScreen(boolean turnOn) {
        return writeGpio(OUT_SCREEN_PATH, turnOn);
    }

    public boolean isOutScreenOn() {
        return readGpio(OUT_SCREEN_PATH);
    }

    public void hideSystemDialog(boolean hidden) {
        if (hidden) sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Hides the status and navigation bars of every app through the immersive policy. */
    public void hideSystemUi(boolean hidden) {
        Settings.Global.putString(getContentResolver(), "policy_control", hidden ? "immersive.full=*" : null);
    }

    // ---- buzzer and watchdog ----

    public boolean controlBuzzer(boolean turnOn) {
        return writeGpio(BUZZER_PATH, turnOn);
    }

    public boolean isBuzzerOn() {
        return readGpio(BUZZER_PATH);
    }

    /** Toggles the watchdog's feed line. */
    public synchronized boolean feedDog() {
        watchdogLevel = !watchdogLevel;
        return writeGpio(WATCHDOG_PATH, watchdogLevel);
    }

    /** Feeds the watchdog every WATCHDOG_INTERVAL_MS from now on. */
    public void startWatchDogTask() {
        if (watchdogTask != null) return;
        watchdogTask = new Runnable() {
            @Override
            public void run() {
                feedDog();
                mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        };
        mainHandler.post(watchdogTask);
    }

    private boolean writeGpio(String path, boolean on) {
        File file = new File(path);
        if (!file.exists()) return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(on ? '1' : '0');
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "writeGpio-" + path, e);
            return false;
        }
    }

    private boolean readGpio(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read() == '1';
        } catch (IOException e) {
            return false;
        }
    }

    // ---- power ----

    public void reboot(boolean recovery) {
        ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(recovery ? "recovery" : null);
    }

    public boolean shutdown() {
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    // ---- input method and launcher ----

    public boolean switchInputMethod(String inputMethodId) {
        return Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethodId);
    }

    public String getDefaultInputMethodPkgName() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component == null ? id : component.getPackageName();
    }

    /** Makes the package's HOME activity the preferred launcher; false when it has none. */
    public boolean setDefaultLauncher(String packageName) {
        PackageManager pm = getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homes = pm.queryIntentActivities(home, 0);
        ComponentName[] set = new ComponentName[homes.size()];
        ComponentName preferred = null;
        for (int i = 0; i < homes.size(); i++) {
            set[i] = new ComponentName(homes.get(i).activityInfo.packageName, homes.get(i).activityInfo.name);
            if (set[i].getPackageName().equals(packageName)) preferred = set[i];
        }
        if (preferred == null) return false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, preferred);
        return true;
    }

    // ---- boot files, app install and OTA ----

    public boolean updateBootAnimation(String path) {
        return copyFile(new File(path), new File(BOOT_ANIMATION_PATH));
    }

    public boolean updateBootLogo(String path) {
        return copyFile(new File(path), new File(BOOT_LOGO_PATH));
    }

    private boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "copyFile-" + from, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }

    /** Installs the APK through a PackageInstaller session; false when the file can't be read. */
    public boolean installApp(String path) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int sessionId = -1;
        try {
            sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                File apk = new File(path);
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
                    copy(in, out);
                    session.fsync(out);
                }
                Intent done = new Intent("com.tbb.comliba7.INSTALL_DONE").setPackage(getPackageName());
                session.commit(PendingIntent.getBroadcast(this, sessionId, done, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
            return true;
        } catch (IOException e) {
            LogHelper.exception(MainService.class, "installApp-", e);
            if (sessionId != -1) installer.abandonSession(sessionId);
            return false;
        }
    }

    /** Hands the update package to recovery, which reboots to install it. */
    public boolean otaSystem(File file) {
        try {
            RecoverySystem.installPackage(this, file);
            return true;
        } catch (IOException | RuntimeException e) {
            LogHelper.exception(MainService.class, "otaSystem-", e);
            return false;
        }
    }

    // ---- storage and files ----

    /** Unmounts the volume at the path; false when no mounted volume is there. */
    public boolean unmountPath(String path) {
        if (!getMountPathList().contains(path)) return false;
        try {
            Process process = new ProcessBuilder("umount", path).start();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            LogHelper.exception(MainService.class, "unmountPath-", e);
            return false;
        }
    }

    public List<String> getMountPathList() {
        List<String> paths = new ArrayList<>();
        StorageManager storage = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storage.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) paths.add(dir.getPath());
        }
        return paths;
    }

    /** The paths of the files under filepath whose names end with fileType. */
    public List<String> getFilepathList(String fileType, String filepath) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(filepath).listFiles();
        if (files == null) return paths;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(fileType)) paths.add(file.getPath());
        }
        return paths;
    }

    public boolean isProcessRunning(String processName) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(processName)) return true;
        }
        return false;
    }

    /** Seconds since the epoch. */
    public int getSysTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public String getComAdapterVersion() {
        return COM_ADAPTER_VERSION;
    }
}
