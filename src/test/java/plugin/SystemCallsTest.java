/*
 * Checks that each of MainService's board operations, called the way Dart calls it, changes what
 * Robolectric's shadows or the file system report: settings, power manager, keyguard, package
 * manager, storage, package installer and recovery. Tests that touch MainService's static file
 * paths point them at files made under tmp, and restorePaths puts them back after every test.
 * Operations that take effect later, on the main looper or elsewhere, are checked with await.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.tbb.comliba7.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The board's system operations Dart asks of MainService through the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemCallsTest extends DartSide {
    /**
     * The field is read when JUnit builds the test instance, before any test changes the static
     * paths, so restorePaths can put back the values they had.
     */
    private final String[] paths = {MainService.BUZZER_PATH, MainService.OUT_SCREEN_PATH, MainService.WATCHDOG_PATH,
            MainService.BOOT_ANIMATION_PATH, MainService.BOOT_LOGO_PATH};

    @Before
    public void bind() {
        open();
    }

    @After
    public void restorePaths() {
        // The paths are static, so without this, one test's temporary files would stay in use by
        // the next test after its folder is gone.
        MainService.BUZZER_PATH = paths[0];
        MainService.OUT_SCREEN_PATH = paths[1];
        MainService.WATCHDOG_PATH = paths[2];
        MainService.BOOT_ANIMATION_PATH = paths[3];
        MainService.BOOT_LOGO_PATH = paths[4];
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void screen() throws Exception {
        assertEquals(true, call("settingScreenBrightness", "brightness", 120).value);
        // Each setter answers true, and the matching getter reads back the value: brightness 120,
        // mode 1.
        assertEquals(120, call("screenBrightness").value);
        assertEquals(true, call("settingScreenBrightnessMode", "brightnessMode", 1).value);
        assertEquals(1, call("screenBrightnessMode").value);
        assertEquals(true, call("settingScreenTime", "timeMillis", 60000).value);
        // No getter is called for the timeout; it is read straight from Settings.System.
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(true, call("lockScreen").value);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Locking takes effect later, so the test waits for the keyguard to report the device
        // locked.
        await(keyguard::isDeviceLocked);
    }

    @Test
    public void power() throws Exception {
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        assertEquals(true, call("reboot", "recovery", true).value);
        // reboot with recovery set to true reboots with the single reason "recovery".
        assertEquals(Arrays.asList("recovery"), power.getRebootReasons());
        assertEquals(true, call("shutdown").value);
        // The shutdown activity starts later, so the test waits until one has started and then
        // reads its action.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(true, call("disableSystemSleep", "disable", true).value);
        // disableSystemSleep with true holds the latest wake lock; with false, that lock is no
        // longer held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        call("disableSystemSleep", "disable", false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gpio() throws Exception {
        // Each path now points at a file under the temporary folder holding "0".
        MainService.BUZZER_PATH = file("buzzer", "0").getPath();
        MainService.OUT_SCREEN_PATH = file("screen", "0").getPath();
        MainService.WATCHDOG_PATH = file("dog", "0").getPath();
        assertEquals(true, call("controlBuzzer", "turnOn", true).value);
        assertEquals(true, call("whetherBuzzer").value);
        assertEquals(true, call("controlOutScreen", "turnOn", true).value);
        assertEquals(true, call("whetherOutScreen").value);
        call("feedDog");
        // feedDog writes "1" to the watchdog file.
        assertEquals("1", read(MainService.WATCHDOG_PATH));
        call("startWatchDogTask");
        assertEquals("0", read(MainService.WATCHDOG_PATH));
        // startWatchDogTask first writes "0"; after WATCHDOG_INTERVAL_MS on the main looper, the
        // file holds "1" again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainService.WATCHDOG_INTERVAL_MS));
        assertEquals("1", read(MainService.WATCHDOG_PATH));
        // When the buzzer file does not exist, both the setter and the getter answer false.
        MainService.BUZZER_PATH = new File(tmp.getRoot(), "missing").getPath();
        assertEquals(false, call("controlBuzzer", "turnOn", true).value);
        assertEquals(false, call("whetherBuzzer").value);
    }

    @Test
    public void inputMethodAndLauncher() {
        assertEquals(true, call("switchInput", "inputmethod", "com.example.ime/.Ime").value);
        // The id has the form package/class, and the default input method's package is the part
        // before '/'.
        assertEquals("com.example.ime", call("getDefaultInputMethodPkgName").value);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        // A HOME activity in the launcher package is registered, so the package manager has one to
        // resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        assertEquals(true, call("setDefaultLauncher", "packageName", "com.example.launcher").value);
        List<ComponentName> preferred = new ArrayList<>();
        // Filtered by package, the preferred activities hold exactly the Home component that
        // setDefaultLauncher set.
        app.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, "com.example.launcher");
        assertEquals(Arrays.asList(new ComponentName("com.example.launcher", "com.example.launcher.Home")), preferred);
    }

    @Test
    public void filesAndProcesses() throws Exception {
        File video = file("media/a.mp4", "");
        file("media/b.txt", "");
        // Only the .mp4 file is listed, by its full path; b.txt in the same folder is left out.
        assertEquals(Arrays.asList(video.getPath()),
                call("filepathList", "fileType", ".mp4", "filepath", video.getParent()).value);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.ems";
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        assertEquals(true, call("getRunningAppProcessInfo", "processName", "com.example.ems").value);
        // The process list holds one name, and only that exact name answers true.
        assertEquals(false, call("getRunningAppProcessInfo", "processName", "com.example.other").value);
    }

    private static boolean mounted(File dir) {
        try {
            // /proc/self/mounts separates its fields with spaces, so " path " matches only a mount
            // point of exactly that path; this check works only on Linux.
            return new String(Files.readAllBytes(new File("/proc/self/mounts").toPath())).contains(" " + dir.getPath() + " ");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void mountedVolumesAreListedAndUnmounted() throws Exception {
        // A real mount (a tmpfs, which needs root) for the USB stick, and a volume that is not mounted.
        File usb = tmp.newFolder("usb");
        // The assert fails the test when mount exits non-zero, as it does without root.
        assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "tmpfs", usb.getPath()).start().waitFor());
        try {
            StorageManager storage = app.getSystemService(StorageManager.class);
            // Both volumes belong to user 0; mountPathList lists only the MEDIA_MOUNTED one.
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", usb, "USB",
                    UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd0"), "SD",
                    UserHandle.getUserHandleForUid(0), Environment.MEDIA_UNMOUNTED).build());
            assertEquals(Arrays.asList(usb.getPath()), call("mountPathList").value);
            // unmountPath answers an empty map, and the mount goes away later, hence the wait on
            // /proc/self/mounts.
            assertEquals(Collections.emptyMap(), call("unmountPath", "unmountPath", usb.getPath()).value);
            await(() -> !mounted(usb));
        } finally {
            // This removes the tmpfs when the test stopped before unmounting it, so the temporary
            // folder can be deleted.
            if (mounted(usb)) new ProcessBuilder("umount", usb.getPath()).start().waitFor();
        }
    }

    @Test
    public void bootFiles() throws Exception {
        MainService.BOOT_ANIMATION_PATH = new File(tmp.getRoot(), "system/bootanimation.zip").getPath();
        MainService.BOOT_LOGO_PATH = new File(tmp.getRoot(), "system/bootlogo.bmp").getPath();
        // Creates the folder that both boot file targets sit in.
        new File(tmp.getRoot(), "system").mkdir();
        // The three files under usb are the two boot files, by their names, and a readme; only the
        // two targets are checked below.
        List<String> files = Arrays.asList(file("usb/bootanimation.zip", "anim").getPath(),
                file("usb/bootlogo.bmp", "logo").getPath(), file("usb/readme.txt", "text").getPath());
        assertEquals(Collections.emptyMap(), call("updateBootFile", "filepathList", files).value);
        // Each boot file's content lands at its target path.
        assertEquals("anim", read(MainService.BOOT_ANIMATION_PATH));
        assertEquals("logo", read(MainService.BOOT_LOGO_PATH));
    }

    @Test
    public void updateAppInstallsThroughAPackageInstallerSession() throws Exception {
        // Filled by onFinished, with one success flag per finished session.
        List<Boolean> finished = new ArrayList<>();
        // The callback is registered before updateApp so the session's end is not missed;
        // SessionCallback's methods are abstract, hence the empty ones.
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                finished.add(success);
            }
        });
        assertEquals(Collections.emptyMap(), call("updateApp", "filepath", file("app.apk", "apk").getPath()).value);
        // The session finishes later, so the test waits for it and then expects exactly one
        // success.
        await(() -> !finished.isEmpty());
        assertEquals(Arrays.asList(true), finished);
    }

    @Test
    public void otaSystemSetsUpRecoveryAndReboots() throws Exception {
        // Robolectric publishes no recovery service: this one plays it and keeps the bootloader command.
        List<Object> bcb = new ArrayList<>();
        // A dynamic proxy implements IRecoverySystem: setupBcb records its first argument, methods
        // returning boolean answer true, and all others return null.
        IRecoverySystem recovery = (IRecoverySystem) Proxy.newProxyInstance(IRecoverySystem.class.getClassLoader(),
                new Class<?>[]{IRecoverySystem.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setupBcb")) bcb.add(args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                });
        // The RecoverySystem wrapping the proxy is registered as the recovery service, so the
        // service's recovery calls reach the proxy.
        shadowOf(app).setSystemService(Context.RECOVERY_SERVICE, new RecoverySystem(recovery));
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        File update = file("update.zip", "ota");
        assertEquals(Collections.emptyMap(), call("otaSystem", "filepath", update.getPath()).value);
        // The reboot happens later, so the test waits until the power manager has counted one.
        await(() -> power.getTimesRebooted() > 0);
        // The bootloader command starts with --update_package= and the canonical path, with
        // symlinks resolved, followed by a newline.
        assertTrue(((String) bcb.get(0)).startsWith("--update_package=" + update.getCanonicalPath() + "\n"));
        // The single reboot carries PowerManager.REBOOT_RECOVERY_UPDATE as its reason.
        assertEquals(Arrays.asList(PowerManager.REBOOT_RECOVERY_UPDATE), power.getRebootReasons());
    }
}
