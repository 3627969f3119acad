/*
 * Bridges Flutter Dart code to a locally bound Android service that handles device ports, firmware
 * burns, screen, power, install and shell functions. Two method channels share one onMethodCall
 * switch, which reads an argument map, calls the service and answers each Result on the main
 * thread through replyOnMain; an event channel streams data bytes to Dart. The service reference
 * is set only once the binding made by openComAdapter connects, and registerCallbacks then routes
 * service callbacks into notify methods that invoke Dart methods or send events, again on the main
 * thread. A heartbeat loop on the shared main-looper handler restarts the activity when Dart stops
 * calling sendHeartbeat.
 */
package plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tbb.comliba7.service.MainService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.ServiceCallback;

/**
 * One instance serves both method channels, so a call name is handled the same whichever channel
 * it arrives on; replies and outgoing calls all pass through runOnMainThread because Flutter
 * channels must be used from the platform thread.
 */
public class BmsDevice implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private Activity activity;
    private MethodChannel comChannel;
    private MethodChannel deviceChannel;
    private EventChannel eventChannel;
    private MainService mainService;
    private Context context;
    private Runnable heartbeatRunnable;
    /**
     * Static and written only by eventStreamHandler.onListen, so notifyData reaches whichever sink
     * subscribed last; it stays null until Dart listens and keeps its value after onCancel.
     */
    public static EventChannel.EventSink eventSink = null;
    private MiddleOpenReceiver middleOpenReceiver;
    private final String errorCode = "10086";
    /**
     * Heartbeat flag: each tick of heartbeatRunnable sets it, and only a sendHeartbeat call clears
     * it, so a tick that finds it still true means no heartbeat arrived during the last interval.
     */
    private boolean feedPending = false;
    /**
     * Static and bound to the main looper, so every instance posts Runnables and heartbeat ticks
     * to one queue; handleMessage runs the Runnable carried in msg.obj.
     */
    private static final MainHandler mainHandler = new MainHandler(Looper.getMainLooper());

    /**
     * Shared by every instance and attached to the event channel in setupChannels.
     */
    public static final EventChannel.StreamHandler eventStreamHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            BmsDevice.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object o) {
        }
    };

    static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The heartbeat sends empty messages with this what value and no obj; returning here
            // keeps the null obj from being cast and run.
            if (msg.what == 10086) {
                return;
            }
            Runnable runnable = (Runnable) msg.obj;
            // A Runnable that is also an Activity is skipped once that activity is finishing.
            if (runnable instanceof Activity && ((Activity) runnable).isFinishing()) return;
            // Any Throwable from the Runnable is caught and only its message logged, so one
            // failing reply or invoke cannot stop the main looper.
            try {
                runnable.run();
            } catch (Throwable e) {
                Log.d("COM", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Turns the platform broadcast "action.MIDDLE_OPEN" into a Dart call of "middleOpenAction" on
     * the com channel with state false; exceptions while handling are printed and swallowed.
     */
    private class MiddleOpenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if ("action.MIDDLE_OPEN".equals(intent.getAction())) {
                        Log.d("++Tag++", "middleOpenAction");
                        Map arguments = new HashMap();
                        arguments.put("state", false);
                        postToComChannel("middleOpenAction", arguments);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from setupChannels, so it runs once per engine attach and registers on the
     * application context kept in the context field.
     */
    private void registerMiddleOpenReceiver() {
        middleOpenReceiver = new MiddleOpenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.MIDDLE_OPEN");
        context.registerReceiver(middleOpenReceiver, intentFilter);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The application context, not an activity, is kept, so bindService, startService and the
        // receiver outlive activity restarts done by restartActivity.
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        Context context = flutterPluginBinding.getApplicationContext();
        setupChannels(messenger, context);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        comChannel.setMethodCallHandler(null);
        deviceChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Needed by restartActivity; it stays null until an activity attaches, and the detach
        // callbacks below leave it unchanged.
        activity = binding.getActivity();
    }

    /**
     * A null value, or a service that is not bound, is reported through success with a map of code
     * and message, not through Result.error.
     */
    private void handlePostValue(Map<String, Object> call, MethodChannel.Result result) {
        // The value argument arrives from Dart as a byte array, as the standard codec delivers a
        // Uint8List.
        byte[] value = (byte[]) call.get("value");
        if (value != null) {
            if (mainService != null) {
                // A non-null reply from the service is pushed to Dart on the event stream before
                // the empty-map answer, so the data event is queued on the main thread ahead of
                // the reply.
                byte[] reply = mainService.postValue(value, 0);
                if (reply != null) notifyData(reply);
                Map<String, Object> rtn = new HashMap<>();
                replyOnMain(result, rtn);
            } else {
                replyError(errorCode, "Post value failed", result);
            }
        } else {
            replyError(errorCode, "Post value failed", result);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> arguments;
        // A call without arguments gets an empty map, so the cases that read keys see null values
        // rather than failing on a null map.
        if (call.arguments != null) arguments = (Map<String, Object>) call.arguments;
        else arguments = new HashMap<>();
        switch (call.method) {
            case "setCallback":
                // Re-registers the callback only when the service is already bound; either way
                // Dart gets an empty map.
                if (mainService != null) registerCallbacks();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "controlBuzzer":
                // This case and the others that call mainService without a null check require a
                // prior openComAdapter that has connected. Cases that do check answer a default
                // instead: -2, false, or an error map for postValue.
                boolean state = (boolean) arguments.get("turnOn");
                boolean switched = mainService.controlBuzzer(state);
                replyOnMain(result, switched);
                break;
            case "setReceiveDataWhiteMap":
                // Dart sends ints, which this loop narrows to shorts with shortValue, keeping the
                // low 16 bits: 300 stays 300, while 70000 becomes 4464.
                HashMap<Integer, List<Integer>> whiteListMap = (HashMap<Integer, List<Integer>>) arguments.get("whiteListMap");
                HashMap<Integer, List<Short>> whiteMap = new HashMap<>();
                for (Map.Entry<Integer, List<Integer>> entry : whiteListMap.entrySet()) {
                    List<Short> shortList = new ArrayList<>();
                    for (int i = 0; i < entry.getValue().size(); i++) {
                        shortList.add(entry.getValue().get(i).shortValue());
                    }
                    whiteMap.put(entry.getKey(), shortList);

                }
                mainService.setReceiveDataWhiteMap(whiteMap);
                Map returnMap = new HashMap();
                replyOnMain(result, returnMap);
                break;
            case "openComAdapter":
                // deviceValueList and deviceList are parallel: the i-th port in comList takes its
                // device ids from the i-th inner list, so deviceList needs at least as many
                // entries as comList.
                ArrayList<Integer> comList = (ArrayList<Integer>) arguments.get("deviceValueList");
                List<List<String>> deviceIdList = (List<List<String>>) arguments.get("deviceList");
                List<Integer> timeDeviceIdList = (List<Integer>) arguments.get("timeDeviceIdList");
                List<Integer> picoDeviceIdList = (List<Integer>) arguments.get("picoDeviceIdList");
                int sysType = (int) arguments.get("sysType");
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.putExtra("sysType", sysType);
                serviceIntent.putIntegerArrayListExtra("serList", comList);
                String[] devIdList = null;
                for (int i = 0; i < comList.size(); i++) {
                    devIdList = new String[deviceIdList.get(i).size()];
                    devIdList = deviceIdList.get(i).toArray(devIdList);
                    int[] devList = new int[devIdList.length];
                    for (int j = 0; j < devIdList.length; j++) {
                        // Each id string is parsed as hexadecimal, so with comList [3] and
                        // deviceList [["1A","0F"]] the intent carries extra "devList3" = {26, 15};
                        // a non-hex string throws NumberFormatException.
                        devList[j] = Integer.parseInt(devIdList[j], 16);
                    }
                    serviceIntent.putExtra("devList" + comList.get(i), devList);
                }
                Log.d("openComAdapter", comList.toString());
                Log.d("openComAdapter", deviceIdList.toString());
                // The Dart call is answered from onServiceConnected, not here, so it completes
                // only after mainService is set and callbacks are registered.
                context.bindService(serviceIntent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d("++Tag++", "onServiceConnected");
                        // The binder is cast to the service's LocalBinder, so this binding only
                        // works with that service in the same process.
                        mainService = ((MainService.LocalBinder) service).getService();
                        mainService.setTimeDeviceIdList(timeDeviceIdList);
                        mainService.setSysType(sysType);
                        // Only the first pico device id is passed on; an empty list leaves the
                        // service's pico id unchanged.
                        if (picoDeviceIdList.size() > 0) {
                            mainService.setPicoDeviceId(picoDeviceIdList.get(0));
                        }
                        Log.d("++Tag++", mainService + "");
                        registerCallbacks();
                        Map<String, Object> map = new HashMap<>();
                        replyOnMain(result, map);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d("++Tag++", "onServiceDisconnected");
                        // Clears the reference, so the null-checked cases fall back to their
                        // defaults until a new openComAdapter connects.
                        mainService = null;
                        Map<String, Object> map = new HashMap<>();
                        replyOnMain(result, map);
                    }
                }, Context.BIND_AUTO_CREATE);
                // Starting the service as well as binding it keeps it running independently of
                // this binding, as Android does for started services.
                context.startService(serviceIntent);
                // Returns rather than breaks so nothing after the switch could answer the Result
                // before the connection callback does.
                return;
            case "closeComAdapter":
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "addSubscribeArray":
                int deviceID = (int) arguments.get("deviceID");
                Map map = new HashMap();
                replyOnMain(result, map);
                break;
            case "setResetDevices":
                List<String> resetDeviceList = (List<String>) arguments.get("resetDeviceList");
                mainService.setResetDevices(resetDeviceList);
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "rebootActivity":
                restartActivity();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "startDataBase":
                // Each code is copied into an int array; only the service's startDataBase result
                // is sent back.
                List<Integer> dataBaseFormCodeList = (ArrayList<Integer>) arguments.get("dataBaseFormCode");
                int[] ints = new int[dataBaseFormCodeList.size()];
                for (int i = 0; i < dataBaseFormCodeList.size(); i++) {
                    ints[i] = dataBaseFormCodeList.get(i);
                }
                // -2 is the answer Dart receives when no service is bound.
                int dataBaseFlag = -2;
                if (mainService != null) {
                    dataBaseFlag = mainService.startDataBase();
                }
                replyOnMain(result, dataBaseFlag);
                break;
            case "switchInput":
                boolean flag = false;
                if (mainService != null) {
                    // The service call, and thus a false default, depends on a bound service.
                    String inputMethod = ((String) arguments.get("inputmethod"));
                    flag = mainService.switchInputMethod(inputMethod);
                }
                replyOnMain(result, flag);
                break;
            case "reboot":
                boolean recovery = (boolean) arguments.get("recovery");
                mainService.reboot(recovery);
                replyOnMain(result, true);
                break;
            case "shutdown":
                // Shutdown runs on its own thread and Dart is answered true straight away, so the
                // reply does not report whether shutdown happened.
                new Thread(this::shutdownDevice).start();
                replyOnMain(result, true);
                break;
            case "feedDog":
                mainService.feedDog();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "startWatchDogTask":
                mainService.startWatchDogTask();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "postValue":
                handlePostValue(arguments, result);
                break;
            case "whetherBuzzer":
                boolean buzzerOn = mainService.isBuzzerOn();
                replyOnMain(result, buzzerOn);
                break;
            case "whetherOutScreen":
                boolean outScreenOn = mainService.isOutScreenOn();
                replyOnMain(result, outScreenOn);
                break;
            case "disableSystemSleep":
                boolean disable = (boolean) arguments.get("disable");
                mainService.disableSystemSleep(disable);
                replyOnMain(result, true);
                break;
            case "controlOutScreen":
                boolean turnOn = (boolean) arguments.get("turnOn");
                boolean success = mainService.controlOutScreen(turnOn);
                replyOnMain(result, success);
                break;
            case "hiddenSystemDialog":
                boolean hidden = (boolean) arguments.get("hidden");
                mainService.hideSystemDialog(hidden);
                mainService.hideSystemUi(hidden);
                replyOnMain(result, true);
                break;
            case "updateBootFile":
                List<String> bootFilepathList = (List<String>) arguments.get("filepathList");
                for (String filepath : bootFilepathList) {
                    // Paths are matched by suffix only; a path ending in neither name is skipped
                    // without error.
                    if (filepath.endsWith("bootanimation.zip")) mainService.updateBootAnimation(filepath);
                    else if (filepath.endsWith("bootlogo.bmp")) mainService.updateBootLogo(filepath);
                }
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "setDefaultLauncher":
                String pkgName = (String) arguments.get("packageName");
                mainService.setDefaultLauncher(pkgName);
                replyOnMain(result, true);
                break;
            case "screenBrightness":
                int brightness = mainService.getScreenBrightness();
                replyOnMain(result, brightness);
                break;
            case "screenBrightnessMode":
                int brightnessMode = mainService.getScreenBrightnessMode();
                replyOnMain(result, brightnessMode);
                break;
            case "settingScreenBrightnessMode":
                int mode = (int) arguments.get("brightnessMode");
                mainService.setScreenBrightnessMode(mode);
                replyOnMain(result, true);
                break;
            case "settingScreenBrightness":
                int brightnessValue = (int) arguments.get("brightness");
                mainService.setScreenBrightness(brightnessValue);
                replyOnMain(result, true);
                break;
            case "settingScreenTime":
                // Read as Number because the Flutter codec delivers small Dart ints as Integer and
                // larger ones as Long.
                long longTime = ((Number) arguments.get("timeMillis")).longValue();
                mainService.setScreenTime(longTime);
                replyOnMain(result, true);
                break;
            case "lockScreen":
                // Like shutdown, the lock runs on a new thread and true only means the thread was
                // started.
                new Thread(this::lockDevice).start();
                replyOnMain(result, true);
                break;
            case "enableExitTask":
                boolean enable = (boolean) arguments.get("enable");
                // Enabling runs the first tick after 1000 ms and then every 15 s; disabling
                // removes the pending tick, which stops the loop.
                if (enable) {
                    // An earlier loop is stopped before its Runnable is replaced, so a later
                    // disable finds the only one running.
                    mainHandler.removeCallbacks(heartbeatRunnable);
                    createHeartbeatRunnable();
                    mainHandler.postDelayed(heartbeatRunnable, 1000);
                } else {
                    mainHandler.removeCallbacks(heartbeatRunnable);
                }
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "updateApp":
                String appFilepath = (String) arguments.get("filepath");
                // Install, unmount and OTA each run on a new thread; Dart gets an empty map before
                // the work finishes and is not told its outcome.
                new Thread(() -> installApp(appFilepath)).start();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "unmountPath":
                String mountPath = (String) arguments.get("unmountPath");
                new Thread(() -> unmountPath(mountPath)).start();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "buildDisplay":
                String display = Build.DISPLAY;
                replyOnMain(result, display);
                break;
            case "comAdapterVersion":
                String version = mainService.getComAdapterVersion();
                replyOnMain(result, version);
                break;
            case "getSysTime":
                int time = mainService.getSysTime();
                replyOnMain(result, time);
                break;
            case "sendHeartbeat":
                // Clearing the flag is what keeps the next heartbeat tick from calling
                // restartActivity.
                feedPending = false;
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "mountPathList":
                List<String> mountPaths = mainService.getMountPathList();
                replyOnMain(result, mountPaths);
                break;
            case "getRunningAppProcessInfo":
                String processName = (String) arguments.get("processName");
                boolean isRunning = mainService.isProcessRunning(processName);
                replyOnMain(result, isRunning);
                break;
            case "filepathList":
                String fileType = (String) arguments.get("fileType");
                String filepath = (String) arguments.get("filepath");
                List<String> pathList = mainService.getFilepathList(fileType, filepath);
                replyOnMain(result, pathList);
                break;
            case "adbShell":
                List<String> cmdList = (List<String>) arguments.get("cmdList");
                String[] cmdArr = new String[cmdList.size()];
                cmdArr = cmdList.toArray(cmdArr);
                // With isSync false the command runs on a background thread and runCommand returns
                // null at once, so Dart always receives null here.
                String resultDetail = runCommand(cmdArr, false);
                replyOnMain(result, resultDetail);
                break;
            case "startFirmwareUpdate":
                // The firmware burn is started synchronously on the calling thread; progress and
                // response packets come back later through onFirmProgress and onFirmBurnInfo.
                startFirmwareBurn(arguments);
                replyOnMain(result, new HashMap<String, Object>());
                break;
            case "getDefaultInputMethodPkgName":
                String ime = mainService.getDefaultInputMethodPkgName();
                replyOnMain(result, ime);
                break;
            case "otaSystem":
                String otaFilepath = (String) arguments.get("filepath");
                new Thread(() -> applyOtaFile(otaFilepath)).start();
                replyOnMain(result, new HashMap<String, Object>());
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Reads every key before the null check, so missing or mistyped arguments throw even when no
     * service is bound; with no service the burn is silently skipped.
     */
    private void startFirmwareBurn(Map<String, Object> arguments) {
        int deviceId = (int) arguments.get("deviceID");
        int packageCount = (int) arguments.get("packageCount");
        boolean force = (boolean) arguments.get("isForce");
        byte[] data = (byte[]) arguments.get("firmData");
        byte[] md5 = (byte[]) arguments.get("md5");
        int burnType = (int) arguments.get("burnType");
        if (mainService != null)
            mainService.startFirmwareUpdate(burnType, deviceId, force, data, md5, packageCount);
    }

    /**
     * 上报电源按键状态
     */
    public void notifyPowerButtonState(int state) {
        // Sent on the a7 device channel, unlike 4G, BLE and firmware events, which go to the com
        // channel.
        String name = "powerButtonState";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("state", state);
        postToA7Channel(name, arguments);
    }

    /**
     * 设备 4G 连接状态回调
     */
    public void notifyFourGState(int state) {//device4GConnectState
        String name = "device4GConnectState";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("state", state);
        postToComChannel(name, arguments);
    }

    /**
     * 蓝牙连接状态回调
     */
    public void notifyBleState(int state) {//deviceBleConnectState
        String name = "deviceBleConnectState";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("state", state);
        postToComChannel(name, arguments);
    }

    /**
     * 设备固件升级响应包信息
     */
    public void notifyFirmBurnInfo(int count, byte[] ids) {//deviceFirmBurnInfo
        String name = "deviceFirmBurnInfo";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("count", count);
        arguments.put("bytes", ids);
        postToComChannel(name, arguments);
    }

    /**
     * 设备固件升级信息进度
     */
    public void notifyFirmProgress(int type, byte oneByte, int state, int errorMsg, int value) {//deviceFirmProgress
        String name = "deviceFirmProgress";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("type", type);
        arguments.put("value", value);
        arguments.put("state", state);
        arguments.put("errorCode", errorMsg);
        // Masking turns the signed byte into 0..255 for Dart: a byte of -16 becomes 240.
        arguments.put("oneByte", 0xff & oneByte);
        postToComChannel(name, arguments);
    }

    public void notifyMediaInfo(String path, int code) {//updateMediaInfo
        String name = "updateMediaInfo";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", path);
        arguments.put("code", code);
        postToA7Channel(name, arguments);
    }

    /**
     * Data goes out on the event stream rather than a method channel, wrapped as a map with key
     * value; eventSink must have been set by a Dart listener before the first call.
     */
    public void notifyData(byte[] data) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("value", data);
        // The map is built on the caller's thread and only the sink call is moved to the main
        // thread.
        runOnMainThread(() -> eventSink.success(arguments));
    }

    private void lockDevice() {
        mainService.lockScreen();
    }

    private void shutdownDevice() {
        mainService.shutdown();
    }

    /**
     * Removes any pending heartbeat first, finishes the current activity and starts it again from
     * its own launch intent.
     */
    private void restartActivity() {
        mainHandler.removeCallbacks(heartbeatRunnable);
        activity.finish();
        Intent intent = activity.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
        // A transition of 0, 0 turns off the open and close animation so the restart is not
        // visible as a screen change.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A fresh Runnable is built each time; the caller removes the old one first, because
     * removeCallbacks matches by instance.
     */
    private void createHeartbeatRunnable() {
        heartbeatRunnable = null;
        heartbeatRunnable = new Runnable() {

            @Override
            public void run() {
                // Trace: enabled at t=0, the tick at 1 s sets the flag; if sendHeartbeat arrives
                // before 16 s the next tick sets it again, otherwise the tick at 16 s restarts the
                // activity.
                if (feedPending) {
                    restartActivity();
                } else {
                    feedPending = true;
                }
                // Sends a message with what 10086 that handleMessage drops without running
                // anything.
                mainHandler.sendEmptyMessage(10086);
                // Rescheduled after restartActivity has removed callbacks, so the loop keeps
                // running past a restart and the flag, still true, restarts again at the next tick
                // unless a heartbeat clears it.
                mainHandler.postDelayed(this, 15 * 1000);
            }
        };
    }

    /**
     * Runs the command array through ProcessBuilder, reads standard output to its end and logs it
     * as UTF-8; it returns null on success or the IOException message on failure, never the
     * output.
     */
    private String executeCommand(String[] cmdList) {
        Process ps = null;
        List<String> cmdList1 = Arrays.asList(cmdList);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList1);//执行指定命令
        InputStream is = null;
        String errorMessage = null;
        try {
            ps = processBuilder.start();
            int b;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // One fixed byte is written before any output, so the logged text always starts with
            // it.
            byteArrayOutputStream.write(0x2f);
            is = ps.getInputStream();
            // read blocks until the process writes or closes its output, so this loop ends only
            // when the process closes standard output.
            while ((b = is.read()) != -1) { // 读到的结果 等于-1就是到头了
                byteArrayOutputStream.write(b);
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            String resultString = new String(bytes, "Utf-8");
            Log.i("++Tag++", "resultString-------->>>" + resultString);
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Log.i("++Tag++", "指令无效！！！");
            errorMessage = e.getMessage();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // A return inside finally replaces the normal return, so a close failure yields
                // its message and skips ps.destroy.
                return e.getMessage();
            }
            if (ps != null)
                ps.destroy();
        }
        return errorMessage;
    }

    /**
     * Both method channels get this instance as handler and the event channel the shared static
     * stream handler; context is stored before the receiver is registered because
     * registerMiddleOpenReceiver reads it.
     */
    private void setupChannels(BinaryMessenger messenger, Context ctx) {
        comChannel = new MethodChannel(messenger, "com.tbbpower.plugin.method/com_lib");
        deviceChannel = new MethodChannel(messenger, "com.tbbpower.plugin.method/a7_lib");
        eventChannel = new EventChannel(messenger, "com.tbbpower.plugin.event/com_lib");
        
        context = ctx;
        comChannel.setMethodCallHandler(this);
        deviceChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(eventStreamHandler);
        registerMiddleOpenReceiver();
    }

    private void installApp(String filepath) {
        mainService.installApp(filepath);
    }

    private void applyOtaFile(String filepath) {
        mainService.otaSystem(new File(filepath));
    }

    private void unmountPath(String path) {
        mainService.unmountPath(path);
    }

    /**
     * Replaces whatever callback the service held; both onDataReceived and onRawDataReceived send
     * non-null data down the same event stream, so Dart cannot tell them apart.
     */
    private void registerCallbacks() {
        mainService.setCallback(new ServiceCallback() {
            @Override
            public void onDataReceived(byte[] data) {
                if (data != null) notifyData(data);
            }

            /**
             * 设备蓝牙连接状态回调
             */
            @Override
            public void onBleConnectState(int state) {
                notifyBleState(state);
            }

            @Override
            public void onPowerButtonState(int state) {
                notifyPowerButtonState(state);
            }

            /**
             * 设备固件升级响应包信息
             */
            @Override
            public void onFirmBurnInfo(int count, byte[] ids) {
                notifyFirmBurnInfo(count, ids);
            }

            @Override
            public void onMediaInfo(String path, int code) {
                notifyMediaInfo(path, code);
            }

            @Override
            public void onStatusChanged(boolean status) {

            }

            /**
             * 设备固件升级信息进度
             */
            @Override
            public void onFirmProgress(int type, byte oneByte, int state, int errorMsg, int value) {
                notifyFirmProgress(type, oneByte, state, errorMsg, value);
            }

            @Override
            public void onRawDataReceived(byte[] data) {
                if (data != null) notifyData(data);
            }

            /**
             * 设备 4G 连接状态回调
             */
            @Override
            public void on4GConnectState(int state) {
                notifyFourGState(state);
            }
        });
    }

    /**
     * 统一管理主线程
     */
    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // Message.obtain reuses a pooled message; what stays 0, so handleMessage treats it as
            // a Runnable to run.
            Message msg = Message.obtain();
            msg.obj = r;
            mainHandler.sendMessage(msg);
        }
    }

    private void postToComChannel(String name, Object arguments) {
        runOnMainThread(() -> comChannel.invokeMethod(name, arguments));
    }

    private void postToA7Channel(String name, Object arguments) {
        runOnMainThread(() -> deviceChannel.invokeMethod(name, arguments));
    }

    /**
     * Every success reply in the switch and its callbacks goes through here, so results are
     * delivered on the main thread even when the service answers from another thread.
     */
    private void replyOnMain(MethodChannel.Result result, Object v) {
        runOnMainThread(() -> result.success(v));
    }

    /**
     * Errors are delivered through success as a map of code and message, so Dart has to inspect
     * the map instead of catching a PlatformException.
     */
    private void replyError(String code, String msg, MethodChannel.Result result) {
        Map<String, Object> rtn = new HashMap<>();
        rtn.put("code", code);
        rtn.put("message", msg);
        replyOnMain(result, rtn);
    }

    /**
     * Only the synchronous path returns executeCommand's result; the asynchronous path discards it
     * and returns null.
     */
    private String runCommand(String[] cmdArr, boolean isSync) {
        String resultString = null;
        if (isSync) {
            resultString = executeCommand(cmdArr);
        } else {
            new Thread(() -> executeCommand(cmdArr)).start();
        }
        return resultString;
    }
}
