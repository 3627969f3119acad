package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tbb.comliba7.service.MainService;

import app.obrotra.WifiPort;
import app.packet.PacketUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** The cloud link from Dart's openComAdapter: the WiFi or 4G module on /dev/ttyS1, the server behind it. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest extends ModuleSide {
    private static final byte[] KEY = {0x11, 0x22, 0x33, 0x44};
    private static final String FOUR_G_STATE = "device4GConnectState";

    /** The server's host and port, where the ports read them. */
    @Before
    public void server() {
        app.getSharedPreferences("config", 0).edit().putString("addr", "127.0.0.1").putString("port", "7000").commit();
    }

    private byte[] connectRequest;
    /** The network the module reports it joined. */
    private String ap = "plant-ap";

    /** The WiFi module is woken, reports the network it joined and opens the server link; the port asks to connect. */
    private Line wifiUp(String... ids) throws Exception {
        Line line = new Line("/dev/ttyS1");
        start(Collections.singletonList(MainService.PORT_WIFI), Collections.singletonList(Arrays.asList(ids)));
        idleFor(200);
        line.expect("+++");
        idleFor(2000);
        line.send("+++");
        connectRequest = join(line);
        return line;
    }

    /** The module's answers from the mode set to the passthrough send; the port then asks the server to connect. */
    private byte[] join(Line line) throws Exception {
        String[][] module = {
                {"AT+CWMODE=1\r\n", "\r\nOK\r\n"},
                {"AT+CWSTATE?\r\n", "+CWSTATE:2,\"" + ap + "\"\r\n\r\nOK\r\n"},
                {"AT+CIPSTATE?\r\n", "\r\nOK\r\n"},
                {"AT+CIPSTART=\"TCP\",\"127.0.0.1\",7000\r\n", "CONNECT\r\n\r\nOK\r\n"},
                {"AT+CIPMODE=1\r\n", "\r\nOK\r\n"},
                {"AT+CIPSEND\r\n", "\r\nOK\r\n\r\n>"}};
        for (String[] step : module) {
            line.expect(step[0]);
            line.send(step[0] + step[1]);
        }
        return line.frame(0x10);
    }

    /** The link up and logged in: the connect reply gives the key, the attribute tree is acknowledged. */
    private Line online() throws Exception {
        Line line = wifiUp();
        logIn(line);
        return line;
    }

    /** The server answers the connect request and the attribute tree; the port then sends the offline one. */
    private void logIn(Line line) throws Exception {
        line.send(packet(0x11, new byte[]{0, 0, KEY[0], KEY[1], KEY[2], KEY[3]}));
        line.frame(0xA4);
        line.send(packet(0xA5, new byte[]{0, 0}));
        line.frame(0xA6);
    }

    @Test
    public void wifiModuleJoinsLogsInUploadsAndCarriesOutAServerSet() throws Exception {
        Line line = wifiUp();
        line.send(packet(0x11, new byte[]{0, 0, KEY[0], KEY[1], KEY[2], KEY[3]}));
        line.frame(0xA4);
        line.send(packet(0xA5, new byte[]{0, 0}));
        // The real data carries a section per registered device, the system parameters' among them.
        byte[] data = PacketUtil.getBody(line.frame(0x20));
        assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains("\u00ff\u00ff\u0000"));
        line.send(packet(0x21, new byte[]{0, 0}));
        line.send(command(0x30, KEY, setBrightness((byte) 77)));
        assertEquals(0, value(line.frame(0x31)));
        assertEquals(77, service.getScreenBrightness());
    }

    @Test
    public void wifiConnectRequestListsThePortsDevices() throws Exception {
        wifiUp("4700", "6600");
        // After the system parameters' and the info unit's entries: the count, then 64 bytes a device, its id at 30.
        byte[] body = PacketUtil.getBody(connectRequest);
        assertEquals(2, body[127]);
        assertArrayEquals(new byte[]{0, 0x47, 0}, Arrays.copyOfRange(body, 158, 161));
        assertArrayEquals(new byte[]{0, 0x66, 0}, Arrays.copyOfRange(body, 222, 225));
    }

    @Test
    public void wifiServerThatStopsAnsweringIsReportedLost() throws Exception {
        Line line = wifiUp();
        for (int i = 0; i < 4; i++) {
            idleFor(10000);
            line.frame(0x10);
        }
        idleFor(10000);
        awaitState(FOUR_G_STATE, 0);
    }

    @Test
    public void wifiNetworkNamedLongerThanTwentyBytesIsJoinedAndLoggedInto() throws Exception {
        ap = "north-plant-access-point";
        online();
    }

    @Test
    public void wifiOfflineAttributeTreeCarriesTheSameRangesAsTheAttributeTree() throws Exception {
        Line line = wifiUp("800B00");
        line.send(packet(0x11, new byte[]{0, 0, KEY[0], KEY[1], KEY[2], KEY[3]}));
        byte[] tree = PacketUtil.getBody(line.frame(0xA4));
        line.send(packet(0xA5, new byte[]{0, 0}));
        assertArrayEquals(tree, PacketUtil.getBody(line.frame(0xA6)));
    }

    @Test
    public void wifiScanThatEndsInARejoinLeavesTheNewLinkInPassthrough() throws Exception {
        Line line = online();
        // Set register 49 of the system parameters: drop the link and scan for networks.
        line.send(command(0x30, KEY, new byte[]{5, (byte) 0xFF, (byte) 0xFF, 0, 0, 49, 1, 0}));
        line.expect("+++");
        line.expect("AT+CWLAPOPT=1,15\r\n", 100);
        line.send("AT+CWLAPOPT=1,15\r\n\r\nOK\r\n");
        line.expect("AT+CWLAP\r\n");
        line.send("AT+CWLAP\r\n+CWLAP:(3,\"plant-ap\",-60,\"aa:bb:cc:dd:ee:ff\",1)\r\n\r\nOK\r\n");
        join(line);
        logIn(line);
        idleFor(120000);
        assertFalse(WifiPort.instance.atCommandMode);
    }

    @Test
    public void wifiNetworkNameAndPasswordFromTheServerAreEscapedInTheJoinCommand() throws Exception {
        Line line = online();
        // Set register 11: the network name and the password, 20 bytes each, '&' between them.
        byte[] set = new byte[48];
        System.arraycopy(new byte[]{5, (byte) 0xFF, (byte) 0xFF, 0, 0, 11, 41}, 0, set, 0, 7);
        System.arraycopy("plant,ap".getBytes(StandardCharsets.US_ASCII), 0, set, 7, 8);
        set[27] = '&';
        System.arraycopy("pa\"ss\\word".getBytes(StandardCharsets.US_ASCII), 0, set, 28, 10);
        line.send(command(0x30, KEY, set));
        line.expect("+++");
        line.expect("AT+CIPCLOSE\r\n", 100);
        line.send("AT+CIPCLOSE\r\n\r\nOK\r\n");
        line.expect("AT+CWJAP=\"plant\\,ap\",\"pa\\\"ss\\\\word\"\r\n");
    }

    @Test
    public void wifiCredentialsSavedAtAJoinAreReadBackForTheNextOne() {
        File dir = new File("private");
        assertTrue(dir.mkdir());
        try {
            WifiPort port = new WifiPort(app);
            assertTrue(port.writeSsidAndPwd("north-plant-ap", "correct-horse-battery"));
            port.initSsidAndPwd();
            assertEquals("north-plant-ap", port.savedSsid);
            assertEquals("correct-horse-battery", port.savedPassword);
        } finally {
            new File(dir, "selfApDataFile").delete();
            dir.delete();
        }
    }

    @Test
    public void fourGModuleRegistersLogsInUploadsCarriesOutAServerSetAndReportsALostLink() throws Exception {
        Line line = new Line("/dev/ttyS1");
        start(Collections.singletonList(MainService.PORT_4G), Collections.singletonList(Arrays.asList("4700", "800B00")));
        line.expect("+++");
        idleFor(2000);
        line.expect("+++");
        idleFor(2000);
        String[][] modem = {
                {"AT+QISTATE=1,0\r\n", "\r\nOK\r\n"},
                {"AT+CSQ\r\n", "+CSQ: 23,99\r\n\r\nOK\r\n"},
                {"AT+CPIN?\r\n", "+CPIN: READY\r\n\r\nOK\r\n"},
                {"AT+CEREG?\r\n", "+CEREG: 0,1\r\n\r\nOK\r\n"},
                {"AT+QIACT=1\r\n", "\r\nOK\r\n"},
                {"AT+QIOPEN=1,0,\"TCP\",\"127.0.0.1\",7000,0,2\r\n", "CONNECT\r\n"}};
        for (String[] step : modem) {
            line.expect(step[0]);
            line.send(step[0] + step[1]);
        }
        line.frame(0x10);
        line.send(packet(0x11, new byte[]{0, 0, KEY[0], KEY[1], KEY[2], KEY[3]}));
        // The meter's attribute with a range, one byte long: the low byte of its maximum 8, minimum 1, step 1.
        byte[] tree = PacketUtil.getBody(line.frame(0xA4));
        assertTrue(new String(tree, StandardCharsets.ISO_8859_1).contains("\u0004\u0002\u0001\u00ff\u00ff\u0008\u0001\u0001"));
        line.send(packet(0xA5, new byte[]{0, 0}));
        line.frame(0x20);
        line.send(packet(0x21, new byte[]{0, 0}));
        awaitState(FOUR_G_STATE, 1);
        line.send(command(0x30, KEY, setBrightness((byte) 66)));
        assertEquals(0, value(line.frame(0x31)));
        assertEquals(66, service.getScreenBrightness());
        for (int i = 0; i < 6; i++) line.send(packet(0xB1, new byte[]{0, 0}));
        awaitState(FOUR_G_STATE, 0);
        assertEquals(1, (int) states(FOUR_G_STATE).get(0));
    }
}
