/*
 * Tests the history database the service keeps under a card folder. A card folder is made before
 * each test and removed after, with the service's database closed first. Each test opens ports or
 * an adapter through PortSide and starts the database with startDataBase. Most turn statistics on
 * through system parameter 31. The tests then check what the 0xDA history query and the 0xD8
 * search put on Dart's event stream, including refusals and the record counts the control device
 * keeps across wrapping, clearing and reopening.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bms.ControlDevice;
import app.bms.DeviceConfigHandler;
import app.obrotra.DataBasePort;
import app.packet.PacketCodec;
import app.packet.PacketUtil;
import app.power.ByteUtils;
import app.power.CommandCodes;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The history database under /storage/card: opened by Dart's startDataBase, written by the handlers, read by queries. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends PortSide {
    private static final File CARD = new File("/storage/card");
    private File made;

    @Before
    public void insertCard() {
        // When /storage is missing, mkdirs below creates the whole tree and all of /storage is
        // deleted afterwards. Otherwise only the card folder is removed and the existing /storage
        // stays.
        made = new File("/storage").exists() ? CARD : new File("/storage");
        // mkdirs returns false when the card folder already exists, so setup fails if one is
        // present.
        assertTrue(CARD.mkdirs());
    }

    @After
    public void removeCard() {
        // The database is closed before its files are deleted, so no open database still holds
        // them.
        service.closeDatabase();
        delete(made);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty folder. listFiles
     * returns null for a plain file, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) delete(f);
        file.delete();
    }

    @Test
    public void statisticsAreWrittenAndAHistoryQueryIsAnsweredFromThem() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        open(1, "800D00");
        // Form code list [0] must be answered with 3, and the statistics file must exist as soon
        // as the call returns.
        assertEquals(3, call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0))).value);
        assertTrue(new File(CARD, "database/EpmStatsDevice.db").exists());
        // Statistics on (system parameter 31).
        postSet(0xFFFF00, 31, 1);

        // The meter's status reply is written only after the service has sent its request on the
        // bus.
        bus1.read(3000, 30);
        bus1.write(SerialBusTest.epmStatus());
        int now = (int) (System.currentTimeMillis() / 1000);
        // Dart asks for the inverter power (0x1100) the meter recorded in the last two days.
        byte[] query = {0, 0, 0, 0, 0, 0, 0, 0, 4, 0, (byte) 0x80, 0x0D, 0, 0x11, 0};
        // Bytes 0–3 hold the start time and bytes 4–7 the end time, in epoch seconds. They are
        // followed by 4, 0, the meter address 80 0D 00, the code 11 00 and a final 0. With now =
        // 1,000,000 the window runs from 827,200 to 1,086,400.
        System.arraycopy(ByteUtils.intToBytes(now - 2 * 86400), 0, query, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(now + 86400), 0, query, 4, 4);
        byte[] answer = null;
        // The record is written off the main thread, so the query is resent every 50 ms, at most
        // 100 times (about five seconds). It stops once the newest event is a 0xDB reply whose
        // body is longer than 2 bytes. If none comes, answer stays null and the copy below fails.
        for (int i = 0; i < 100 && answer == null; i++) {
            Thread.sleep(50);
            call("postValue", "value", PacketCodec.getInstance().buildPacketWithKey((short) 1364, 0, TOKEN, (short) 0xDA, query));
            byte[] reply = (byte[]) ((Map<?, ?>) events.get(events.size() - 1)).get("value");
            if (PacketUtil.getSequence(reply) == 0xDB && PacketUtil.getBody(reply).length > 2) answer = PacketUtil.getBody(reply);
        }
        // Status 0, then the meter's address, the code, 4 bytes a value, 1 record: its day and the power.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x0D, 0, 0x11, 0, 4, 0, 1}, Arrays.copyOf(answer, 10));
        // A multiple of 86400 is a whole day in epoch seconds: the record is stored against its
        // day.
        assertEquals(0, ByteUtils.bytesToInt(Arrays.copyOfRange(answer, 10, 14)) % 86400);
        assertArrayEquals(new byte[]{0, 0, 0x12, 0x34}, Arrays.copyOfRange(answer, 14, 18));
    }

    /** A history search (0xD8) of the control device's records: mode, device, search mode 1, first record, count. */
    private static byte[] search(int mode, int searchMode, int first, int count) {
        // Example: search(3, 1, 1, 1) gives {3, 0, 0x5D, 0, 1, 0, 0, 0, 1, 0, 1}. Only the low
        // byte of first and count is written, so values above 255 do not fit.
        byte[] body = {(byte) mode, 0, 0x5D, 0, (byte) searchMode, 0, 0, 0, (byte) first, 0, (byte) count};
        return PacketCodec.getInstance().buildPacketWithKey((short) 1364, 0, TOKEN, (short) 0xD8, body);
    }

    /** The body of the last 0xD9 reply on Dart's event stream. */
    private byte[] lastSearchReply() {
        // The scan runs from the newest event back, so the latest 0xD9 reply is the one returned.
        for (int i = events.size() - 1; i >= 0; i--) {
            byte[] reply = (byte[]) ((Map<?, ?>) events.get(i)).get("value");
            if (PacketUtil.getSequence(reply) == 0xD9) return PacketUtil.getBody(reply);
        }
        return null;
    }

    @Test
    public void historySearchAnswersTheOperationLogAndTheFaultRecords() throws Exception {
        Pty bus1 = plug("/dev/ttyS4");
        open(1, "800D00");
        call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0)));
        postSet(0xFFFF00, 31, 1);
        // A system parameter set goes in the operation log (event 21500); the meter's first reply, its
        // connect record (20601, level 1), in the fault records.
        postSet(0xFFFF00, 28, 0, 1);
        bus1.read(3000, 30);
        bus1.write(SerialBusTest.epmStatus());
        ControlDevice control = (ControlDevice) service.getDevices().get(0x5D00);
        // Both records are written off the main thread. The searches are sent only once the
        // control device has counted one log record and one fault record.
        await(() -> control.logLimit == 1 && control.mode0Limit == 1);

        call("postValue", "value", search(3, 1, 1, 1));
        byte[] log = lastSearchReply();
        // 0x53FC is 21500, the operation-log event of the parameter set, followed by 3.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x53, (byte) 0xFC, 3}, Arrays.copyOf(log, 7));
        call("postValue", "value", search(0, 1, 1, 1));
        byte[] faults = lastSearchReply();
        // 0x5079 is 20601, the meter's connect record, followed by its level 1.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x50, 0x79, 1}, Arrays.copyOf(faults, 7));
        assertEquals(0x4E01, ByteUtils.bytesToInt(Arrays.copyOfRange(faults, 11, 15)));
    }

    /** Statistics on, then a system parameter set: one record in the operation log, which the control device counts. */
    private void logOneSet() throws InterruptedException {
        postSet(0xFFFF00, 31, 1);
        postSet(0xFFFF00, 28, 0, 1);
        ControlDevice control = (ControlDevice) service.getDevices().get(0x5D00);
        await(() -> control.logLimit == 1);
    }

    @Test
    public void theOperationLogIsReadAfterTheEmptyFaultTableWasCounted() throws Exception {
        adapter(new int[0]);
        call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0)));
        logOneSet();
        // The config handler under key -1 counts no fault records. The log search below must still
        // be answered although the fault table it was counted after is empty.
        assertEquals(0, ((DeviceConfigHandler) service.getConfigHandlers().get((short) -1)).getMaxRecordCount("fault_warn_table"));

        call("postValue", "value", search(3, 1, 1, 1));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x53, (byte) 0xFC, 3}, Arrays.copyOf(lastSearchReply(), 7));
    }

    @Test
    public void aWrappedTableThatIsClearedTakesTheNextRecord() throws Exception {
        adapter(new int[0]);
        call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0)));
        DataBasePort database = (DataBasePort) service.getPortMap().get(9);
        // The operation log has gone round its 10000 records once; then it is cleared.
        database.tableInfos.get("user_log_table").setWrapped(true);
        database.clearTable((short) -1, "user_log_table");
        // logOneSet waits for logLimit to reach 1, so the new record must be counted as the first
        // of the cleared table even though the table was marked wrapped.
        logOneSet();
    }

    @Test
    public void aDatabaseClosedAndOpenedAgainStillCountsItsRecords() throws Exception {
        adapter(new int[0]);
        call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0)));
        // After closing and reopening, the set in logOneSet must still be counted, raising
        // logLimit to 1.
        service.closeDatabase();
        call("startDataBase", "dataBaseFormCode", new ArrayList<>(Arrays.asList(0)));
        logOneSet();
    }

    @Test
    public void aSearchWithAnUnknownModeOrWhileAnotherRunsIsRefused() {
        adapter(new int[0]);
        // A search from the WiFi client first: the refusals below still go to Dart, which asked.
        service.postValue(search(0, 1, 1, 1), 3);
        // Search mode 3 is not accepted, so the reply body is SEQ_29.
        call("postValue", "value", search(0, 3, 1, 1));
        assertArrayEquals(CommandCodes.SEQ_29, lastSearchReply());
        // Before the database holds records, the counts are 0: no records.
        call("postValue", "value", search(0, 1, 1, 1));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, lastSearchReply());
        // Two searches of each kind before the first is answered: the second is refused.
        ControlDevice control = (ControlDevice) service.getDevices().get(0x5D00);
        // With these two calls made, a search is still running when the next one arrives instead
        // of being answered at once as empty.
        control.onCodeReceived((short) 5);
        control.onRecordLimit((short) 5);
        for (int mode : new int[]{0, 3}) {
            for (int i = 0; i < 2; i++) {
                // Both calls go straight to the messenger without idling the looper in between, so
                // the second finds the first still running and is refused with SEQ_29.
                messenger.invokeFromDart(COM, new MethodCall("postValue", Collections.singletonMap("value", search(mode, 1, 1, 2))), new Reply());
            }
            assertArrayEquals(CommandCodes.SEQ_29, lastSearchReply());
            // Idling lets the running search finish before the next mode is tried.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLogSearchFromAnotherClientWhileASearchRunsLeavesThatSearchItsAnswer() {
        adapter(new int[0]);
        ControlDevice control = (ControlDevice) service.getDevices().get(0x5D00);
        control.onCodeReceived((short) 5);
        control.onRecordLimit((short) 5);
        messenger.invokeFromDart(COM, new MethodCall("postValue", Collections.singletonMap("value", search(0, 1, 1, 2))), new Reply());
        // The WiFi client's log search arrives while Dart's fault search is running. After idling,
        // Dart must still get the empty answer to its own search.
        service.postValue(search(3, 1, 1, 2), 3);
        shadowOf(Looper.getMainLooper()).idle();
        // No records in the database: Dart's search is answered with none.
        assertArrayEquals(new byte[]{0, 0, 0, 0}, lastSearchReply());
    }
}
