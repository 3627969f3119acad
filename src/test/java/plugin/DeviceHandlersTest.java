/*
 * Feeds hand-built device frames to the handlers MainService creates for the PCS, PV, BMS, diesel,
 * meter and EPM ids, and checks what comes out: poll frames, stored values, pushes to Dart, write
 * frames and database rows. startDevices registers every handler against one shared Bus and one
 * Db, through MainService's private createHandler and registerDevice. As a result, every frame a
 * handler queues and every database operation it posts lands in those two fakes. reply() builds
 * device answers with a computed checksum, and receive() passes them to handleCommandResult as a
 * port would. releaseDevices then releases every handler the setup touched.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bms.BmsHighRecorder;
import app.bms.ControlDevice;
import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.obrotra.DataBasePort;
import app.packet.ChecksumUtil;
import app.packet.PacketCodec;
import app.power.ByteUtils;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.DbOperation;
import app.protocol.PacketSender;

import com.tbb.comliba7.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The PCS, PV, BMS, diesel, meter and EMS statistics handlers as MainService starts them, driven by their devices' frames. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHandlersTest extends DartSide {
    /**
     * These are the ids under which the service keys handlers, ports and packet types. The last
     * test registers PV + 1 for a second PV device, and the first test shows buildPacket returning
     * nothing for PCS + 1.
     */
    static final int CONTROL = 0x5D00, PCS = 0x5E00, PV = 0x5F00, BMS = 0x6D00, DIESEL = 0x800A00, METER = 0x800B00, EPM = 0x800D00;
    /**
     * These are the ids that startDevices creates and registers and that releaseDevices releases.
     * CONTROL is not in the list: its handler is read from the device map after open() and is only
     * given the bus.
     */
    static final int[] IDS = {PCS, PV, BMS, DIESEL, METER, EPM};

    /** Plays the RS485 port that reaches the devices: keeps the frames the handlers queue on it. */
    static class Bus extends BurnPort {
        Bus(Context context) {
            super(context);
        }

        /**
         * The body is empty, so nothing runs when this port is told it is connected. The tests
         * only read the frames left in its inherited cmdQueue1 and cmdQueue2.
         */
        @Override
        public void onConnected() {
        }
    }

    /** Plays the database port: keeps the operations posted to it. */
    static class Db extends DataBasePort {
        /**
         * Holds every operation in posting order. recorded() and the fault counts scan this list,
         * so when a table appears more than once, the first matching row wins.
         */
        final List<DbOperation> ops = new ArrayList<>();

        Db(Context context) {
            super(context);
        }

        /**
         * Keeps the operation instead of queueing it, so the assertions can read every row a
         * handler posted.
         */
        @Override
        public void enqueueTask(DbOperation op) {
            ops.add(op);
        }
    }

    Bus bus;
    Db db;
    /**
     * This is the control device's handler, into which the PCS, PV and BMS handlers report alarms,
     * SOC and the control lock checked in alarmBitsReachTheControlDevice.
     */
    ControlDevice control;
    /**
     * Holds the configuration handler stored under -1, which is written to as device 0xFFFF00.
     */
    DeviceStateBase config;

    @Before
    public void startDevices() {
        // open() runs first because the fakes below are built on app and the loop works on
        // service.
        open();
        bus = new Bus(app);
        db = new Db(app);
        // Stored under PORT_DATABASE, so every operation the handlers post ends up in db.ops.
        service.getPortMap().put(MainService.PORT_DATABASE, db);
        // What startPorts does for each id of a port's device list, the test's bus being that port.
        for (int id : IDS) {
            service.getBurnPorts().put(id, bus);
            // createHandler and registerDevice are private, so they are reached by reflection. The
            // int.class and DeviceStateBase.class parameter types must match the declared
            // signatures, or the lookup fails.
            DeviceStateBase handler = ReflectionHelpers.callInstanceMethod(service, "createHandler", ClassParameter.from(int.class, id));
            ReflectionHelpers.callInstanceMethod(service, "registerDevice", ClassParameter.from(DeviceStateBase.class, handler), ClassParameter.from(int.class, id));
        }
        service.getBurnPorts().put(CONTROL, bus);
        // One device of each kind, as the client sets the counts on the control device.
        control = (ControlDevice) service.getDevices().get(CONTROL);
        control.putData(CONTROL, 300, new byte[]{1});
        // Each count is written as the two bytes {0, 1}, which is 1 read high byte first.
        for (int count : new int[]{51, 52, 292, 293}) control.putData(CONTROL, count, new byte[]{0, 1});
        // Statistics on, and the database knows the tables.
        config = service.getConfigHandlers().get((short) -1);
        config.putData(0xFFFF00, 31, new byte[]{1});
        db.loadConnections();
        // The list covers every table the assertions read back: the day and minute table of each
        // kind, plus fault_warn_table.
        db.tableNames.addAll(Arrays.asList("pcs_day", "pcs_minute", "photovoltaic_day", "photovoltaic_minute", "bmshigh_day",
                "bmshigh_minute", "diesel_day", "diesel_minute", "epm_day", "epm_minute", "fault_warn_table"));
    }

    /** The handlers are singletons: released, the next service starts with fresh ones. */
    @After
    public void releaseDevices() {
        // control and config are released as well, since startDevices wrote into both of them with
        // putData.
        for (int id : IDS) service.getDevices().get(id).release();
        control.release();
        config.release();
    }

    static byte[] hex(String s) {
        return ByteUtils.hexToBytes(s);
    }

    /** A device's read reply: address, function, byte count, the data with 16-bit words set at their offsets, checksum. */
    static byte[] reply(int addr, int fn, int count, int... offsetAndWord) {
        // The length is count plus five bytes: address, function, count byte and two checksum
        // bytes. For example, reply(1, 3, 0xAE, ...) builds 179 bytes, with data at offsets 3 to
        // 176 and the checksum at 177 and 178.
        byte[] f = new byte[count + 5];
        f[0] = (byte) addr;
        f[1] = (byte) fn;
        f[2] = (byte) count;
        // Arguments come in (offset, word) pairs, and offsets count from the start of the frame,
        // so offset 3 is the first data byte. Each word is written high byte first and cut to 16
        // bits, so -950 becomes FC 4A.
        for (int i = 0; i < offsetAndWord.length; i += 2) {
            f[offsetAndWord[i]] = (byte) (offsetAndWord[i + 1] >> 8);
            f[offsetAndWord[i] + 1] = (byte) offsetAndWord[i + 1];
        }
        // The checksum covers everything except its own two bytes and is stored in the order
        // shortToBytes returns.
        byte[] crc = ByteUtils.shortToBytes(ChecksumUtil.computeChecksum(f, f.length - 2));
        f[f.length - 2] = crc[0];
        f[f.length - 1] = crc[1];
        return f;
    }

    /** A frame reaching its handler the way an RS485 port hands it over. */
    void receive(int id, byte[] frame) {
        // The 2 and the 0 are passed unchanged for every frame. The frame goes straight to the
        // handler registered for id, with no port thread in between.
        service.getDevices().get(id).handleCommandResult(2, id, 0, frame);
    }

    /** The poll a port sends for a device: the handler's packet under the id's packet type. */
    byte[] poll(int id) {
        // The packet type comes from the service's map for this id. A handler with nothing to send
        // returns no command, and poll then returns null.
        CanCommand cmd = service.getDevices().get(id).buildPacket(id, service.getPacketTypeMap().get(id));
        return cmd == null ? null : cmd.getData();
    }

    static byte[] sent(Iterable<CanCommand> queue) {
        // Walks the whole queue and keeps the last data, so it returns the most recently queued
        // frame, or null when the queue is empty.
        byte[] last = null;
        for (CanCommand cmd : queue) last = cmd.getData();
        return last;
    }

    List<byte[]> pushes() {
        List<byte[]> values = new ArrayList<>();
        // Each event is a map, and only its value bytes are kept, in the order they were pushed.
        for (Object event : events) values.add((byte[]) ((Map<?, ?>) event).get("value"));
        return values;
    }

    /** A set command (48) from the plug-in's channel for one value of a device. */
    void set(int id, int index, byte[] token, byte... value) {
        // Asserting null makes the test fail at once if handleServerCommand returns anything for
        // the set. The answer itself is read later from the pushes by assertAnswered.
        assertNull(service.handleServerCommand((short) 48, id, body(id, index, value), 0, token));
    }

    /** The last answer to the plug-in: its command and body, checked against the request's token. */
    void assertAnswered(byte[] token, int cmd, byte[] body) {
        List<byte[]> all = pushes();
        PacketCodec codec = PacketCodec.getInstance();
        byte[] packet = all.get(all.size() - 1);
        // Only bytes 1 to length - 2 are unescaped, so the first and last bytes of the packet are
        // left as they are.
        packet = codec.unescapeRange(packet, 1, packet.length - 2);
        byte[] header = codec.extractHeader(packet);
        // The token is read from header bytes 2 to 5 and the command from bytes 16 and 17.
        assertArrayEquals(token, Arrays.copyOfRange(header, 2, 6));
        assertEquals(cmd, ByteUtils.bytesToShort(Arrays.copyOfRange(header, 16, 18)));
        assertArrayEquals(body, codec.extractBody(packet));
    }

    Integer recorded(String table, String column) {
        // Returns the column of the first operation on the table, or null if none was posted.
        // Callers unbox the result with (int), so a missing row fails with a NullPointerException
        // rather than an assertion message.
        for (DbOperation op : db.ops) if (op.getTableName().equals(table)) return op.getValues().getAsInteger(column);
        return null;
    }

    @Test
    public void eachStartedIdIsPolledWithTheFrameItsRegistersCallFor() {
        assertArrayEquals(hex("010301F40057443A"), poll(PCS));
        assertArrayEquals(hex("5A03000000404911"), poll(PV));
        assertArrayEquals(hex("32030000003441DE"), poll(DIESEL));
        assertArrayEquals(hex("01048CA0003B9B6B"), poll(EPM));
        assertNull(poll(BMS));
        // buildPacket also returns null for PCS + 1, an id that no handler was registered under,
        // even when a packet type is given.
        assertNull(service.getDevices().get(PCS).buildPacket(PCS + 1, CONTROL));
        // The meter starts in forward mode, polled through the control device, until the client turns that off.
        assertNull(poll(METER));
        set(METER, 258, new byte[]{1, 2, 3, 4}, (byte) 1);
        // Setting index 258 to 1 clears meterForward, and after that the meter handler builds its
        // own poll.
        assertFalse(control.meterForward);
        assertArrayEquals(hex("01040000005131F6"), poll(METER));
    }

    @Test
    public void aReplyUpdatesValuesAndOnlineStateAndPushesTheSubscribedKeys() {
        // Only keys in the white map are pushed: 0x1000 for each device, plus one data key each,
        // 0x1105 for the PCS and 0x1116 for the meter.
        HashMap<Integer, List<Integer>> white = new HashMap<>();
        white.put(PCS, Arrays.asList(0x1000, 0x1105));
        white.put(METER, Arrays.asList(0x1000, 0x1116));
        call("setReceiveDataWhiteMap", "whiteListMap", white);
        // Data words map to keys from 0x1100 upward: offset 3 is 0x1100, and offset 13 is (13 - 3)
        // / 2 = 5 words on, so 0x1105. The word written as -950 reads back under that key as 950.
        receive(PCS, reply(1, 3, 0xAE, 3, 1200, 13, -950));
        receive(METER, hex("010408402000000000000001FF"));
        DeviceStateBase pcs = service.getDevices().get(PCS);
        assertEquals(1200, ByteUtils.bytesToShort(pcs.getData(PCS, 0x1100)));
        assertEquals(950, ByteUtils.bytesToShort(pcs.getData(PCS, 0x1105)));
        assertEquals(250, ByteUtils.bytesToInt(service.getDevices().get(METER).getData(METER, 0x1116)));
        List<byte[]> pushed = pushes();
        // Four pushes are expected: the online key and the whitelisted data key for each of the
        // two devices. The other values the replies changed are not pushed.
        assertEquals(4, pushed.size());
        assertArrayEquals(hex("0000005E0000011000" + "0101"), pushed.get(0));
        assertArrayEquals(hex("0000005E000001110502" + "03B6"), pushed.get(1));
        assertArrayEquals(hex("0000800B0000011000" + "0101"), pushed.get(2));
        assertArrayEquals(hex("0000800B000001111604" + "000000FA"), pushed.get(3));
    }

    @Test
    public void clientSetsGoToTheMeterAndTheEpmAsWriteFramesAndAreAnswered() {
        byte[] token = {1, 2, 3, 4};
        set(METER, 7, token, (byte) 0, (byte) 0, (byte) 0, (byte) 15);
        // The answer carries command 49, one more than the set's 48, with a two-byte zero body.
        assertAnswered(token, 49, new byte[]{0, 0});
        // The write frame is on cmdQueue2, while the read-back that follows the echo shows up on
        // cmdQueue1. sent() takes the last frame of each queue.
        assertArrayEquals(hex("0110F50000020441700000DD1C"), sent(bus.cmdQueue2));
        // The meter echoes the write; the setting is read back and its reply stored.
        receive(METER, hex("0110F50000027204"));
        assertArrayEquals(hex("0103F5000002F7C7"), sent(bus.cmdQueue1));
        receive(METER, hex("01030441700000EFD4"));
        // After the echo and the read-back reply, the four bytes stored under index 7 read as 15,
        // and the online key 0x1000 reads as 1.
        assertEquals(15, ByteUtils.bytesToInt(service.getDevices().get(METER).getData(METER, 7)));
        assertEquals(1, service.getDevices().get(METER).getData(METER, 0x1000)[0]);

        set(EPM, 1, token, (byte) 0, (byte) 2);
        assertAnswered(token, 49, new byte[]{0, 0});
        assertArrayEquals(hex("01068E9D0002B2CD"), sent(bus.cmdQueue2));
    }

    @Test
    public void dayAndMinuteStatisticsReachTheDatabase() {
        receive(PCS, reply(1, 3, 0xAE, 3, 1200));
        // The PV words at offsets 11 and 13, 0x0003 and 0xD090, come to 250000 when read together
        // high word first. The assertions expect 2500 as totalPower.
        receive(PV, reply(1, 4, 78, 11, 0x0003, 13, 0xD090));
        receive(DIESEL, reply(0x32, 3, 104, 3, 500));
        receive(EPM, reply(1, 4, 0x76, 25, 1234));
        // The BMS handler's only entry for a cluster frame is parseCells: no port or handler hands it on yet.
        ((BmsHighRecorder) service.getDevices().get(BMS)).parseCells(reply(1, 3, 40, 3, 7500));
        // Each value must appear in both the _day and the _minute table, so a single reply feeds
        // both statistics.
        for (String period : new String[]{"_day", "_minute"}) {
            assertEquals(1200, (int) recorded("pcs" + period, "totalPower"));
            assertEquals(2500, (int) recorded("photovoltaic" + period, "totalPower"));
            assertEquals(500, (int) recorded("diesel" + period, "ratePower"));
            assertEquals(1234, (int) recorded("epm" + period, "invTotalPower"));
            assertEquals(7500, (int) recorded("bmshigh" + period, "vol"));
        }
    }

    @Test
    public void alarmBitsReachTheControlDevice() {
        // PCS status: group O bit 10 is the PCS alarm, group Q bit 5 the fault that locks control; SOC 87.
        receive(PCS, reply(1, 3, 0x6C, 29, 1 << 10, 35, 1 << 5, 77, 87));
        assertTrue(control.pcsAlarm);
        assertTrue(control.isControlLocked());
        assertEquals(87, control.soc);
        // 0x5E is the PCS id shifted right by 8. The first reply left two pending entries under
        // it, and the second reply, which no longer sets the group Q bit, leaves one.
        assertEquals(2, control.pendingByType.get(0x5E).size());
        receive(PCS, reply(1, 3, 0x6C, 29, 1 << 10));
        assertFalse(control.isControlLocked());
        assertEquals(1, control.pendingByType.get(0x5E).size());
        int records = 0;
        for (DbOperation op : db.ops) if (op.getTableName().equals("fault_warn_table") && op.getCmdId() == CONTROL) records++;
        // Three fault_warn_table rows under the CONTROL id are expected across the two PCS
        // replies.
        assertEquals(3, records);
        // A BMS cluster's status bit, and a PV inverter's alarm bit.
        ((BmsHighRecorder) service.getDevices().get(BMS)).parseCells(reply(1, 3, 40, 27, 1));
        assertTrue(control.bmsAlarms.get(0));
        receive(PV, reply(1, 4, 60, 51, 1));
        assertEquals(1, control.pendingByType.get(0x5F).size());
    }

    @Test
    public void thePcsRegisterBlockDescribesEachValueAtItsWidth() {
        DeviceStateBase pcs = service.getDevices().get(PCS);
        pcs.onSwitchChanged((byte) 0);
        HashMap<Integer, byte[]> values = new HashMap<>();
        // fillTypeOne fills keys from 0x1100 upward. The loop requires key 0x1100 + i to be
        // exactly as wide as attribute i, and the counts must match, so a register added on only
        // one side fails here.
        pcs.fillTypeOne(PCS, values);
        List<AttributeItem> items = PacketSender.getInstance().getAttributeMap().get(0x5E0001).getAttributes();
        assertEquals(values.size(), items.size());
        for (int i = 0; i < items.size(); i++) assertEquals(values.get(0x1100 + i).length, items.get(i).getByteLength());
    }

    /** The PV status registers (17500 to 17599) of the fault records written. */
    List<Integer> pvFaultRegisters() {
        List<Integer> registers = new ArrayList<>();
        for (DbOperation op : db.ops) {
            // The first four characters of the code column are read as hex, so a code starting
            // 445C gives 17500. Rows from other tables count as 0 and are dropped by the range
            // check.
            int register = op.getTableName().equals("fault_warn_table") ? Integer.parseInt(op.getValues().getAsString("code").substring(0, 4), 16) : 0;
            if (register >= 17500 && register < 17600) registers.add(register);
        }
        return registers;
    }

    @Test
    public void pvStatusBitsAreRecordedOnceUnderTheirOwnRegisters() {
        // Inverter bit 10 and booster bits 9 and 10 have no register pair: nothing recorded.
        receive(PV, reply(1, 4, 60, 51, 1 << 10, 53, 3 << 9));
        assertEquals(Arrays.asList(), pvFaultRegisters());
        // Line state bit 3 sets 17574, bit 8 sets 17578.
        receive(PV, reply(1, 4, 60, 61, 1 << 3 | 1 << 8));
        // The list covers both replies. The first reply added nothing, so only 17574 and 17578
        // (hex 44A6 and 44AA) are present.
        assertEquals(Arrays.asList(17574, 17578), pvFaultRegisters());
    }

    @Test
    public void aSecondPvDevicesRunFrameIsSavedUnderItsOwnAddress() {
        service.getBurnPorts().put(PV + 1, bus);
        // The same PV handler object is registered again under PV + 1, so one handler serves two
        // ids.
        ReflectionHelpers.callInstanceMethod(service, "registerDevice", ClassParameter.from(DeviceStateBase.class, service.getDevices().get(PV)),
                ClassParameter.from(int.class, PV + 1));
        receive(PV + 1, reply(1, 4, 60, 5, 3));
        receive(PV + 1, reply(91, 3, 0x80, 59, 700));
        int rows = 0;
        for (DbOperation op : db.ops) {
            if (op.getTableName().startsWith("photovoltaic")) {
                // Every photovoltaic row, from the function 4 reply and from the address 91 reply,
                // must carry PV + 1 as its command id, not PV.
                assertEquals(PV + 1, op.getCmdId());
                rows++;
            }
        }
        assertEquals(2, rows);
    }
}
