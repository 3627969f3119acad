/*
 * Drives MainService's configuration and information handlers directly, as a port hands commands
 * over. Set (0x30) and control (0x40) commands go through handleServerCommand, and queries go
 * through handleQueryFrame. Replies are read from the return value or from the last matching
 * packet on Dart's event stream. Every test opens the adapter first. Afterwards the boot animation
 * path and the ObroTra instance are put back, since tests change both. The checks cover the
 * Android settings parameters map to, file queries, parameter files, updates, MCU version frames,
 * app names, device-tree nodes and error replies.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.tbb.comliba7.service.MainService;

import app.bms.DeviceInfoCache;
import app.bms.DisplayInfoCache;
import app.bms.McuVersionController;
import app.obrotra.ObroTra;
import app.packet.ChecksumUtil;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Client commands for the system parameters (DeviceConfigHandler) and the info handlers, handed to
 * MainService as a port hands them over, on channel 0 so that the replies come back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest extends DartSide {
    private static final byte[] TOKEN = {1, 2, 3, 4};
    private static final int CONFIG = MainService.CONFIG_ADDRESS;
    /**
     * Kept so that restore can undo the temporary path updateCommandHandsItsPathToTheUpdate sets.
     */
    private final String animationPath = MainService.BOOT_ANIMATION_PATH;

    @Before
    public void bind() {
        open();
    }

    @After
    public void restore() {
        MainService.BOOT_ANIMATION_PATH = animationPath;
        // Clearing the instance keeps an ObroTra built on this test's service from carrying over
        // to the next test.
        ObroTra.instance = null;
    }

    /** A set (0x30) or control (0x40) command for the system parameters; the reply Dart got. */
    private byte[] command(int cmd, int index, byte... value) {
        // events is emptied first, so reply can only find this command's answer.
        events.clear();
        // The set and control path returns null and answers on Dart's stream. The answer's command
        // is the command plus one, so 0x30 is answered with 0x31 and 0x40 with 0x41.
        assertNull(service.handleServerCommand((short) cmd, CONFIG, body(CONFIG, index, value), 0, TOKEN));
        return reply(cmd + 1);
    }

    /** A query frame as the client sends it; the reply returned, or else the one Dart got. */
    private byte[] query(int cmd, byte[] body) {
        events.clear();
        // The frame carries TOKEN, so answer can check that the reply echoes it.
        byte[] frame = PacketCodec.getInstance().buildPacketWithKey((short) 1364, 0, TOKEN, (short) cmd, body);
        byte[] reply = service.handleQueryFrame(frame, 0);
        // handleQueryFrame either returns the reply or sends it to Dart; the test accepts both.
        return reply != null ? reply : reply(cmd + 1);
    }

    private byte[] get(int address, int index, byte... param) {
        return query(0x50, body(address, index, param));
    }

    /** The last reply packet with this command among the events Dart got. */
    private byte[] reply(int cmd) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = events.size() - 1; i >= 0; i--) {
            byte[] value = (byte[]) ((Map<?, ?>) events.get(i)).get("value");
            // Only packets starting with 0xFE are matched. Data frames Dart also receives are
            // skipped, such as the display frame beginning with 0 in
            // controlCommandsRunTheSystemOperations.
            if (value[0] == (byte) 0xFE && PacketUtil.getSequence(value) == cmd) return value;
        }
        throw new AssertionError("no reply " + Integer.toHexString(cmd));
    }

    private static void answer(byte[] reply, int cmd, byte[] code) {
        assertEquals(cmd, PacketUtil.getSequence(reply));
        assertArrayEquals(TOKEN, PacketUtil.getHeaderToken(reply));
        assertArrayEquals(code, PacketUtil.getBody(reply));
    }

    /** The value a 0x51 reply carries after status, address, index and count. */
    private static byte[] value(byte[] reply) {
        assertEquals(0x51, PacketUtil.getSequence(reply));
        byte[] body = PacketUtil.getBody(reply);
        // The first five body bytes must be 0, 0, FF, FF, 0, and the value starts at byte 9. For
        // example, after index 23 is set to 12 34, value(get(CONFIG, 23)) returns {0x12, 0x34}.
        assertArrayEquals(new byte[]{0, 0, -1, -1, 0}, Arrays.copyOf(body, 5));
        return Arrays.copyOfRange(body, 9, body.length);
    }

    /** A path parameter as the file commands carry it: 0, then the path. */
    private static byte[] path(String path) {
        // One leading 0 byte, then the path's bytes in the platform charset. For example, "/a"
        // gives {0, '/', 'a'}.
        byte[] bytes = path.getBytes();
        byte[] param = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, param, 1, bytes.length);
        return param;
    }

    @Test
    public void setCommandsOfEachGroupChangeTheSettingAndGetCommandsReadItBack() {
        // Index 23 stores its bytes as given, so the get returns exactly the two bytes set.
        answer(command(0x30, 23, (byte) 0x12, (byte) 0x34), 0x31, CommandCodes.SEQ_0);
        assertArrayEquals(new byte[]{0x12, 0x34}, value(get(CONFIG, 23)));
        // Index 43 sets the music stream volume from its second byte: {0, 7} gives volume 7, read
        // back as {0, 7}.
        answer(command(0x30, 43, (byte) 0, (byte) 7), 0x31, CommandCodes.SEQ_0);
        assertEquals(7, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertArrayEquals(new byte[]{0, 7}, value(get(CONFIG, 43)));
        // Index 44 is the screen brightness in one byte; 200 must show up in Settings and in the
        // get.
        answer(command(0x30, 44, (byte) 200), 0x31, CommandCodes.SEQ_0);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertArrayEquals(new byte[]{(byte) 200}, value(get(CONFIG, 44)));
        answer(command(0x30, 52, (byte) 1, (byte) 2), 0x31, CommandCodes.SEQ_0);
        assertArrayEquals(new byte[]{1, 2}, value(get(CONFIG, 52)));
        answer(command(0x30, 539, (byte) 9, (byte) 8, (byte) 7), 0x31, CommandCodes.SEQ_0);
        assertArrayEquals(new byte[]{9, 8, 7}, value(get(CONFIG, 539)));
        // The value sent to index 536 leaves the service subscribed to key 0x0101 of device
        // 0x5D00, and nothing else.
        answer(command(0x30, 536, (byte) 1, (byte) 0, (byte) 0, (byte) 0x5D, (byte) 0, (byte) 1, (byte) 1, (byte) 1),
                0x31, CommandCodes.SEQ_0);
        assertEquals(Collections.singletonMap(0x5D00, Arrays.asList((short) 0x0101)), service.getSubscribedKeys());
    }

    @Test
    public void controlCommandsRunTheSystemOperations() {
        // Index 4105 mutes music, 4106 turns WiFi off and 4113 takes a wake lock. Each is answered
        // by a 0x41 reply carrying SEQ_0.
        answer(command(0x40, 4105, (byte) 0), 0x41, CommandCodes.SEQ_0);
        assertTrue(app.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        answer(command(0x40, 4106, (byte) 0), 0x41, CommandCodes.SEQ_0);
        assertEquals(false, app.getSystemService(WifiManager.class).isWifiEnabled());
        answer(command(0x40, 4113, (byte) 0), 0x41, CommandCodes.SEQ_0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A control frame for the display goes to Dart as a data frame of the system parameters.
        answer(command(0x40, 0xF000, (byte) 0x55), 0x41, CommandCodes.SEQ_0);
        // The expected data frame ends with index F0 00, count 1 and the value 0x55.
        assertTrue(events.stream().anyMatch(e -> Arrays.equals((byte[]) ((Map<?, ?>) e).get("value"),
                new byte[]{0, 0, -1, -1, 0, 0, 1, (byte) 0xF0, 0, 1, 0x55})));
    }

    @Test
    public void fileQueriesAnswerForAFileThatIsThereAndOneThatIsNot() throws IOException {
        File made = file("media/a.mp4", "hello");
        String missing = new File(tmp.getRoot(), "none.mp4").getPath();
        // Index 530 answers 1 for an existing file and 0 for a missing one. Its path carries the
        // leading 0.
        assertArrayEquals(new byte[]{1}, value(get(CONFIG, 530, path(made.getPath()))));
        assertArrayEquals(new byte[]{0}, value(get(CONFIG, 530, path(missing))));
        // Index 532 takes the path without the leading 0 and answers the size as four bytes: 5 for
        // "hello". A missing file gets RESULT_UNSUPPORTED instead.
        assertArrayEquals(ByteUtils.intToBytes(5), value(get(CONFIG, 532, made.getPath().getBytes())));
        answer(get(CONFIG, 532, missing.getBytes()), 0x51, CommandCodes.RESULT_UNSUPPORTED);
        // Index 529 answers the two-byte checksum of the file's 5 bytes.
        assertArrayEquals(ByteUtils.shortToBytes(ChecksumUtil.computeChecksum("hello".getBytes(), 5)),
                value(get(CONFIG, 529, path(made.getPath()))));
        // For index 531 the parameter is 0, the folder length, the folder, 4 and ".mp4", so it is
        // 7 bytes longer than the folder. The reply {0, 1, 5, 'a', '.', 'm', 'p', '4'} lists the
        // one match, a.mp4, after its length 5.
        byte[] dir = made.getParent().getBytes();
        byte[] param = new byte[dir.length + 7];
        param[1] = (byte) dir.length;
        System.arraycopy(dir, 0, param, 2, dir.length);
        param[dir.length + 2] = 4;
        System.arraycopy(".mp4".getBytes(), 0, param, dir.length + 3, 4);
        assertArrayEquals(new byte[]{0, 1, 5, 'a', '.', 'm', 'p', '4'}, value(get(CONFIG, 531, param)));
    }

    @Test
    public void paramFileIsReadAppliedAndImported() throws IOException {
        // Index 528 reads the file back as entries of length-prefixed text. "23=0a0b" gives {1, 2,
        // '2', '3', 4, '0', 'a', '0', 'b'}: one entry, a key of 2 bytes and a value of 4.
        File params = file("params.properties", "23=0a0b\n");
        assertArrayEquals(new byte[]{1, 2, '2', '3', 4, '0', 'a', '0', 'b'},
                value(get(CONFIG, 528, params.getPath().getBytes())));
        // Index 533 applies the file. Its value is read as hex, so 0a0b makes index 23 read back
        // {10, 11}.
        answer(command(0x30, 533, path(params.getPath())), 0x31, CommandCodes.SEQ_0);
        assertArrayEquals(new byte[]{10, 11}, value(get(CONFIG, 23)));
        File other = file("usb/param.properties", "23=0c0d\n");
        // Control 4098 applies another file (index 23 becomes {12, 13}) and copies it over
        // PARAM_FILE in the app's files folder.
        answer(command(0x40, 4098, path(other.getPath())), 0x41, CommandCodes.SEQ_0);
        assertArrayEquals(new byte[]{12, 13}, value(get(CONFIG, 23)));
        assertEquals("23=0c0d\n", new String(Files.readAllBytes(new File(app.getFilesDir(), MainService.PARAM_FILE).toPath())));
    }

    @Test
    public void updateCommandHandsItsPathToTheUpdate() throws IOException {
        // The update target is pointed into the temporary folder, so the copied animation can be
        // read back there; restore puts the path back.
        MainService.BOOT_ANIMATION_PATH = new File(tmp.getRoot(), "bootanimation.zip").getPath();
        answer(command(0x40, 4100, path(file("usb/anim.zip", "anim").getPath())), 0x41, CommandCodes.SEQ_0);
        assertEquals("anim", new String(Files.readAllBytes(new File(MainService.BOOT_ANIMATION_PATH).toPath())));
        // An update from a file that does not exist is answered with RESULT_CTRL_FAIL.
        answer(command(0x40, 4100, path(new File(tmp.getRoot(), "none.zip").getPath())), 0x41, CommandCodes.RESULT_CTRL_FAIL);
    }

    /** The MCU's version reply as the MCU port hands it to its handler. */
    private static byte[] versionFrame(byte[] version) {
        // The frame is 7 header bytes, the version and 2 trailing zero bytes. Byte 6 holds the
        // version length. For "MCU 1.3.0" the frame is 18 bytes with 9 at byte 6.
        byte[] frame = new byte[9 + version.length];
        frame[0] = (byte) 0xF6;
        frame[1] = 1;
        frame[2] = 3;
        frame[6] = (byte) version.length;
        System.arraycopy(version, 0, frame, 7, version.length);
        return frame;
    }

    @Test
    public void mcuVersionFrameStoresTheVersionAndItsDeviceTreeNode() {
        // The node is removed first, so the check below shows that this frame created it.
        PacketSender.getInstance().getNodes().remove(MainService.MCU_ADDRESS);
        byte[] version = "MCU 1.2.2 v230426".getBytes();
        ObroTra.getInstance(service).dispatchSysFrame(versionFrame(version));
        McuVersionController mcu = (McuVersionController) service.getConfigHandlers().get((short) 71);
        assertEquals("MCU 1.2.2 v230426", mcu.mcuProcessId.trim());
        // The node holds the version zero-padded to 30 bytes.
        assertArrayEquals(Arrays.copyOf(version, 30), PacketSender.getInstance().getNodes().get(MainService.MCU_ADDRESS).getVersionBytes());
    }

    @Test
    public void aVersionNumberEndingTheReplyIsReadWithoutThePadding() {
        // Version 1.3.x: the MCU is asked to turn its periodic CAN data on, and the request is retried until it answers.
        ObroTra.getInstance(service).dispatchSysFrame(versionFrame("MCU 1.3.0".getBytes()));
        McuVersionController mcu = (McuVersionController) service.getConfigHandlers().get((short) 71);
        // Exact equality: the zero bytes after the version in the frame must not end up in
        // mcuProcessId.
        assertEquals("MCU 1.3.0", mcu.mcuProcessId);
        // Message 6 pending on the handler is the retried request the comment describes.
        assertTrue(mcu.handler.hasMessages(6));
    }

    @Test
    public void appNamesAreSentAsTheirUtf8Bytes() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.settings";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "设置";
        shadowOf(app.getPackageManager()).installPackage(info);
        // An entry is a length byte followed by UTF-8 bytes. 设置 is 6 bytes in UTF-8, so the entry
        // is 7 bytes starting with 6.
        byte[] name = "设置".getBytes(StandardCharsets.UTF_8);
        byte[] entry = new byte[name.length + 1];
        entry[0] = (byte) name.length;
        System.arraycopy(name, 0, entry, 1, name.length);
        // Index 526 lists the installed apps' names; this entry only has to appear somewhere in
        // the value.
        assertTrue(PortSide.contains(value(get(CONFIG, 526)), entry));
    }

    @Test
    public void deviceAndDisplayInfoReachTheDeviceTreeWhenTheServiceStarts() {
        Map<Integer, DeviceVersionNode> nodes = PacketSender.getInstance().getNodes();
        // With both nodes removed, rebuilding the service must fill them again while it is
        // created.
        nodes.remove(MainService.INFO_ADDRESS);
        nodes.remove(MainService.DISPLAY_ADDRESS);
        // controller is reassigned, so destroyService after the test destroys the rebuilt service.
        controller.destroy();
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
        assertTrue(service.getConfigHandlers().get((short) 78) instanceof DeviceInfoCache);
        assertTrue(service.getDevices().get(MainService.DISPLAY_ADDRESS) instanceof DisplayInfoCache);
        byte[] display = Arrays.copyOf(Build.DISPLAY.getBytes(), 30);
        assertArrayEquals(display, nodes.get(MainService.INFO_ADDRESS).getVersionBytes());
        assertArrayEquals(display, nodes.get(MainService.DISPLAY_ADDRESS).getVersionBytes());
    }

    @Test
    public void commandsNothingAnswersGetTheErrorReply() {
        // No handler serves address 0x123400, so both the set and the get are answered with
        // ERR_NO_DEVICE. Unknown index 4000 on the config address gets RESULT_UNSUPPORTED.
        answer(service.handleServerCommand((short) 0x30, 0x123400, body(0x123400, 1, (byte) 1), 0, TOKEN),
                0x31, CommandCodes.ERR_NO_DEVICE);
        answer(get(0x123400, 1), 0x51, CommandCodes.ERR_NO_DEVICE);
        answer(get(CONFIG, 4000), 0x51, CommandCodes.RESULT_UNSUPPORTED);
        // A 0xD8 search for device FF FF 00 is answered in 0xD9 with ERR_NO_DEVICE. 0xDC with a
        // one-byte body is answered in 0xDD with SEQ_30.
        byte[] search = new byte[11];
        System.arraycopy(new byte[]{-1, -1, 0}, 0, search, 1, 3);
        answer(query(0xD8, search), 0xD9, CommandCodes.ERR_NO_DEVICE);
        answer(query(0xDC, new byte[1]), 0xDD, CommandCodes.SEQ_30);
    }
}
