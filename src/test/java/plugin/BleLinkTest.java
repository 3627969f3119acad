package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tbb.comliba7.service.MainService;

import app.packet.PacketUtil;
import app.power.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The BLE links from Dart's openComAdapter: the phone app over the BLE slave module or the ESP32, and the BLE master. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest extends ModuleSide {
    private static final String BLE_STATE = "deviceBleConnectState";

    /** Control command 0x40 with a login: 0x29, user (20), 0x26, password (20). */
    private static byte[] login() {
        byte[] body = new byte[48];
        body[6] = 0x29;
        System.arraycopy("admin".getBytes(), 0, body, 7, 5);
        body[27] = 0x26;
        System.arraycopy("123456".getBytes(), 0, body, 28, 6);
        return body;
    }

    /** The phone's key exchange and login; the key the port chose. */
    private static byte[] logIn(Line line) throws Exception {
        line.send(packet(0x10, new byte[]{0, 0}));
        byte[] body = PacketUtil.getBody(line.frame(0x11));
        byte[] key = Arrays.copyOfRange(body, 2, 6);
        line.send(command(0x40, key, login()));
        assertEquals(0, value(line.frame(0x41)));
        return key;
    }

    private static byte[] firmwareFrame(int start, int count, String md5) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(start);
        body.write(0);
        body.write(new byte[]{0, 0, 0, (byte) count}, 0, 4);
        body.write(md5.getBytes(), 0, 32);
        body.write(new byte[]{0, 0x47, 0, 0}, 0, 4);
        return packet(0x70, body.toByteArray());
    }

    @Test
    public void phoneLogsInOverTheBleSlaveIsAnsweredAndItsFirmwareStartsABurn() throws Exception {
        new Line("/dev/ttyS2");
        Line ble = new Line("/dev/stble1");
        List<List<String>> ids = Arrays.asList(Collections.singletonList("4700"), Collections.<String>emptyList());
        start(Arrays.asList(MainService.PORT_MCU, MainService.PORT_BLE_SLAVE), ids);
        ble.send("AT+CON=SUCCESS\r\n");
        awaitState(BLE_STATE, 1);
        byte[] key = logIn(ble);
        awaitState(BLE_STATE, 2);
        ble.send(command(0x30, key, setBrightness((byte) 55)));
        assertEquals(0, value(ble.frame(0x31)));
        assertEquals(55, service.getScreenBrightness());

        byte[] firmware = new byte[80];
        String md5 = Md5Util.md5(firmware);
        ble.send(firmwareFrame(2, 1, md5));
        ble.frame(0x71);
        byte[] data = new byte[4 + firmware.length];
        data[3] = 1;
        ble.send(packet(0x72, data));
        ble.frame(0x73);
        ble.send(firmwareFrame(1, 1, md5));
        ble.frame(0x71);
        assertTrue(service.getPortMap().get(MainService.PORT_MCU).isFirmUpdating);
        await(() -> comCalls.stream().anyMatch(call -> call.method.equals("deviceFirmProgress")));

        ble.send("AT+CON=STOP\r\n");
        await(() -> states(BLE_STATE).size() == 3);
        assertEquals(Arrays.asList(1, 2, 0), states(BLE_STATE));
    }

    @Test
    public void bleMasterModuleIsSetUpToScan() throws Exception {
        new Line("/dev/ttyS7");
        Line master = new Line("/dev/stble0");
        start(Collections.singletonList(MainService.PORT_BLE_MASTER), Collections.singletonList(Collections.<String>emptyList()));
        idleFor(100);
        master.expect("AT+ADVFLITER_ENABLE=0\r\n");
        master.send("AT+OK\r\n");
        master.expect("AT+SCAN_PERIOD=1000\r\n");
    }

    @Test
    public void esp32BleLinkComesUpAndThePhoneLogsIn() throws Exception {
        // Nothing in the code sets the BLE mode: the test sets MainService's field.
        ReflectionHelpers.setField(service, "bleMode", 1);
        Line esp = new Line("/dev/ttyS3");
        start(Collections.singletonList(MainService.PORT_BLE_SLAVE), Collections.singletonList(Collections.<String>emptyList()));
        idleFor(100);
        esp.expect("AT+RST\r\n");
        esp.send("\r\nOK\r\n");
        Thread.sleep(50);
        // The module's boot text and its ready banner, the banner split across two reads.
        esp.send("rst:0x1 (POWERON_RESET),boot:0x13\r\n\r\nrea");
        Thread.sleep(50);
        esp.send("dy\r\n");
        String[][] module = {
                {"ATE0\r\n", "\r\nOK\r\n"},
                {"AT+CWMODE=0\r\n", "\r\nOK\r\n"},
                {"AT+BLEINIT=2\r\n", "\r\nOK\r\n"},
                {"AT+BLEGATTSSRVCRE\r\n", "\r\nOK\r\n"},
                {"AT+BLEGATTSSRVSTART\r\n", "\r\nOK\r\n"},
                {"AT+BLEADDR?\r\n", "+BLEADDR:\"24:0a:c4:12:34:56\"\r\nOK\r\n"},
                {"AT+SYSMSG=5\r\n", "\r\nOK\r\n"},
                {"AT+BLESPPCFG=1,1,6,1,5,0\r\n", "\r\nOK\r\n"},
                {"AT+BLENAME?\r\n", "+BLENAME:BMS-ESP\r\nOK\r\n"},
                {"AT+BLEADVDATA=\"", "\r\nOK\r\n"},
                {"AT+BLEADVSTART\r\n", "\r\nOK\r\n"}};
        for (String[] step : module) {
            if (step[0].startsWith("AT+BLEGATTSSRVSTART") || step[0].startsWith("AT+BLEADVSTART")) {
                Thread.sleep(100);
                idleFor(200);
            }
            esp.expect(step[0]);
            esp.send(step[1]);
        }
        esp.send("+BLECONN:0,\"aa:bb:cc:dd:ee:ff\"\r\n");
        awaitState(BLE_STATE, 1);
        esp.send("+WRITE:0,1,6,1,2,\u0001\u0000\r\n");
        esp.expect("AT+BLESPP\r\n");
        esp.send("\r\nOK\r\n\r\n>");
        Thread.sleep(100);
        logIn(esp);
        awaitState(BLE_STATE, 2);
    }
}
