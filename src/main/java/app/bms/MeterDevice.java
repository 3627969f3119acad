/*
 * Polls metering devices with short checksummed frames, decodes their replies into the per-device
 * byte maps of the base class, and turns write requests into write frames. buildPacket and
 * requestPendingCommand build poll frames. handleCommandResult passes each reply to parseFrame,
 * which picks a decoder from the reply's second and third bytes. handleDataSetControl maps a
 * stream id to a register through the table onDeviceChanged installs, then sends the write and
 * arms a timeout; the acknowledgement, via dispatchSettingCode, re-reads the affected group.
 * onSwitchChanged publishes register blocks whose field widths match the fill methods.
 */
package app.bms;

import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.ControlCommand;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;

/**
 * One instance serves every device id. The byte stored at key 258 of a device selects its mode:
 * when it is 0, buildPacket skips the device and analyseCircle1Data forwards its replies to the
 * device registered under 23808 instead of decoding them here.
 */
public class MeterDevice extends DeviceStateBase {
    /**
     * Volatile so the double-checked test in getInstance sees a fully built object; release sets
     * it back to null.
     */
    public static volatile MeterDevice instance;
    /**
     * The seven maps below are scratch buffers, one per reply kind, created on first use and
     * cleared at the start of each decode. Each then holds only what the current frame's swapValue
     * calls put into it before syncChanged receives it, and all devices share them.
     */
    public HashMap<Integer, byte[]> circle1Data;
    public HashMap<Integer, byte[]> circle2Data;
    public HashMap<Integer, byte[]> circle3Data;
    public HashMap<Integer, byte[]> setting1Data;
    public HashMap<Integer, byte[]> setting2Data;
    public HashMap<Integer, byte[]> setting3Data;
    public HashMap<Integer, byte[]> setting4Data;
    /**
     * Register key to attribute name, filled by initAttrMap for keys 4352 to 4375 and copied out
     * by onMapUpdate.
     */
    public HashMap<Integer, String> attrMap = new HashMap();

    public MeterDevice(Context context) {
        super(context);
        // Creates the base-class pendingCommands table and fills attrMap before the constructor
        // returns, so both are ready before getInstance hands the object out.
        pendingCommands = new SparseArray<>();
        initAttrMap();
    }

    /**
     * Only the first caller's context is used; later calls return the same object whatever context
     * they pass, until release clears it.
     */
    public static MeterDevice getInstance(Context context) {
        if (instance == null) {
            synchronized (MeterDevice.class) {
                // The second check under the lock stops two threads that both saw null from
                // building two instances.
                if (instance == null) {
                    instance = new MeterDevice(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the static makes the next getInstance build a fresh device rather than return
        // the released one.
        instance = null;
    }

    @Override
    public Integer getPrimaryKey() {
        // 4096 is also the key that buildPacket and fillTypeZero write for every device.
        return Integer.valueOf(4096);
    }

    // Builds the poll frame when the meter is enabled and its address is within the configured count.
    @Override
    public CanCommand buildPacket(int devId, int type) {
        // The -1 mark is written before the range and mode checks, so it is set even on rounds
        // where the method returns null.
        putData(devId, 4096, new byte[]{(byte) -1});
        // dayCounter is refreshed only when the device at 23808 exists; otherwise the value from
        // an earlier call stays in force. The cast to ControlDevice throws if some other device
        // type sits under that key.
        DeviceStateBase meterHost = (ControlDevice) MainService.getInstance().getDevices().get(23808);
        if (meterHost != null) {
            dayCounter = ByteUtils.bytesToShort(meterHost.getData(23808, 292));
        }
        // The default bus address is devId + 1 in a byte: devId 2 gives address 3, which is polled
        // only while dayCounter is at least 3 and the byte at key 258 is non-zero.
        byte addr = (byte) (devId + 1);
        if (addr <= dayCounter && getData(devId, 258)[0] != (byte) 0) {
            // Byte 0 is the address stored at key 257 unless it still holds the default -1 that
            // fillTypeThree loads, in which case devId + 1 is used. The last two bytes start at
            // zero, and the whole array goes through encodeChecksum before it is wrapped.
            byte[] command = new byte[]{getData(devId, 257)[0] != (byte) -1 ? getData(devId, 257)[0] : addr, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 81, (byte) 0, (byte) 0};
            encodeChecksum(command);
            CanCommand canCommand = new CanCommand();
            canCommand.setData(command);
            canCommand.setTimeout(300);
            return canCommand;
        }
        // Null means no frame for this device on this round, either because its address is above
        // dayCounter or because key 258 is 0.
        return null;
    }

    @Override
    public List<String> getNames() {
        // Keep in step with getStringList, which returns the same list. The attribute names here
        // must match the values in attrMap.
        List<String> list = new ArrayList();
        // id, sub, timestamp and flag are also the only columns getStringMap creates; the 24 names
        // between them match attrMap's values for keys 4352 to 4375 in key order.
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("vol");
        list.add("cur");
        list.add("power");
        list.add("appaPower");
        list.add("inAcPower");
        list.add("powerFactor");
        list.add("l1CurVolAngle");
        list.add("freq");
        list.add("positiveKWH");
        list.add("reversePower");
        list.add("positiveInAcKWH");
        list.add("reverseInAcKWH");
        list.add("totalPowerNeed");
        list.add("maxTotalPowerNeed");
        list.add("positPowerNeed");
        list.add("maxPositPowerNeed");
        list.add("revPowerNeed");
        list.add("maxRevPowerNeed");
        list.add("curNeed");
        list.add("maxCurNeed");
        list.add("totalPowerKWH");
        list.add("totalInAcPowerKWH");
        list.add("cearTotalPowerKWH");
        list.add("clearTotalInAcPowerKWH");
        list.add("flag");
        return list;
    }

    @Override
    public List<String> getStringList() {
        // Same 28 names in the same order as getNames: three bookkeeping columns, the 24 attribute
        // names of attrMap, then flag.
        List<String> list = new ArrayList();
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("vol");
        list.add("cur");
        list.add("power");
        list.add("appaPower");
        list.add("inAcPower");
        list.add("powerFactor");
        list.add("l1CurVolAngle");
        list.add("freq");
        list.add("positiveKWH");
        list.add("reversePower");
        list.add("positiveInAcKWH");
        list.add("reverseInAcKWH");
        list.add("totalPowerNeed");
        list.add("maxTotalPowerNeed");
        list.add("positPowerNeed");
        list.add("maxPositPowerNeed");
        list.add("revPowerNeed");
        list.add("maxRevPowerNeed");
        list.add("curNeed");
        list.add("maxCurNeed");
        list.add("totalPowerKWH");
        list.add("totalInAcPowerKWH");
        list.add("cearTotalPowerKWH");
        list.add("clearTotalInAcPowerKWH");
        list.add("flag");
        return list;
    }

    @Override
    public List<Byte> getByteListFor(int devId) {
        List<Byte> list = new ArrayList();
        // Same address rule as buildPacket: the stored key 257 byte unless it is -1, else devId +
        // 1, returned as a one-element list.
        list.add(Byte.valueOf(getData(devId, 257)[0] != -1 ? getData(devId, 257)[0] : (byte) (devId + 1)));
        return list;
    }

    @Override
    public Integer getDeviceId(int deviceType) {
        return null;
    }

    @Override
    public void onDeviceChanged(int devId) {
        // Stream id to register number for handleDataSetControl. Ids 0 to 2, 4 and 5 map into
        // 12..86, which dispatchSettingCode answers with requestMeasure1. Id 7 maps to the code
        // that triggers requestSettingA, and 8 to 10 fall in the range that triggers
        // requestSettingB.
        HashMap<Integer, Integer> map = new HashMap();
        map.put(Integer.valueOf(0), Integer.valueOf(12));
        map.put(Integer.valueOf(1), Integer.valueOf(18));
        map.put(Integer.valueOf(2), Integer.valueOf(20));
        map.put(Integer.valueOf(4), Integer.valueOf(28));
        map.put(Integer.valueOf(5), Integer.valueOf(86));
        map.put(Integer.valueOf(6), Integer.valueOf(61456));
        map.put(Integer.valueOf(7), Integer.valueOf(62720));
        map.put(Integer.valueOf(8), Integer.valueOf(63760));
        map.put(Integer.valueOf(9), Integer.valueOf(63776));
        map.put(Integer.valueOf(10), Integer.valueOf(63792));
        // Replaces any earlier table for this devId; until this runs, handleDataSetControl answers
        // every stream id from 0 to 255 as unsupported.
        timeTable.put(devId, map);
    }

    @Override
    public void onConnectChanged(int action, int devId, boolean result) {
    }

    @Override
    public void onSwitchChanged(byte data1) {
        // Both calls register blocks under consecutive keys derived from data1: offsets 0 and 1
        // from sendConfigFrame1, offsets 2 and 3 from sendConfigFrame2.
        sendConfigFrame1(data1);
        sendConfigFrame2(data1);
    }

    @Override
    public void fillTypeZero(int devId, HashMap<Integer, byte[]> dest) {
        // -1 matches the value buildPacket writes on every poll.
        dest.put(Integer.valueOf(4096), new byte[]{(byte) -1});
    }

    @Override
    public void fillTypeOne(int devId, HashMap<Integer, byte[]> dest) {
        // Keys 4352 to 4375 get zeroed buffers whose widths follow the second block of
        // sendConfigFrame2: four bytes for the first five, one for 4357, two each for 4358 and
        // 4359, four for the last sixteen.
        int i = 4352;
        while (i <= 4356) {
            dest.put(Integer.valueOf(i), new byte[4]);
            i++;
        }
        dest.put(Integer.valueOf(4357), new byte[1]);
        dest.put(Integer.valueOf(4358), new byte[2]);
        dest.put(Integer.valueOf(4359), new byte[2]);
        for (i = 4360; i <= 4375; i++) {
            dest.put(Integer.valueOf(i), new byte[4]);
        }
    }

    @Override
    public void fillTypeTwo(int devId, HashMap<Integer, byte[]> dest) {
        // Widths for keys 0 to 11 match the first block of sendConfigFrame1 item for item, and
        // match what the setting decoders store: a short at 0, single bytes at 1, 2, 4, 5, 8 and
        // 9, ints at 3, 7, 10 and 11.
        dest.put(Integer.valueOf(0), new byte[2]);
        dest.put(Integer.valueOf(1), new byte[1]);
        dest.put(Integer.valueOf(2), new byte[1]);
        dest.put(Integer.valueOf(3), new byte[4]);
        dest.put(Integer.valueOf(4), new byte[1]);
        dest.put(Integer.valueOf(5), new byte[1]);
        dest.put(Integer.valueOf(6), new byte[1]);
        dest.put(Integer.valueOf(7), new byte[4]);
        dest.put(Integer.valueOf(8), new byte[1]);
        dest.put(Integer.valueOf(9), new byte[1]);
        dest.put(Integer.valueOf(10), new byte[4]);
        dest.put(Integer.valueOf(11), new byte[4]);
    }

    @Override
    public void fillTypeThree(int devId, HashMap<Integer, byte[]> dest) {
        // loadValue supplies each stored value or the given default: 0 for 256 and 258, and -1 for
        // 257, the value that makes the address fall back to devId + 1.
        dest.put(Integer.valueOf(256), loadValue(devId, 256, new byte[1]));
        dest.put(Integer.valueOf(257), loadValue(devId, 257, new byte[]{(byte) -1}));
        dest.put(Integer.valueOf(258), loadValue(devId, 258, new byte[1]));
        // A zero at 258 means forward. The flag is pushed to the device at 23808 when it is
        // present, so its state follows what was loaded here.
        boolean forward = loadValue(devId, 258, new byte[1])[0] == (byte) 0;
        ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(23808);
        if (control != null) {
            control.setMeterForward(forward);
        }
    }

    @Override
    public byte[] handleDataSetControl(int command, int devId, int streamId, byte[] streamType, byte[] streamBytes, HashMap<Integer, byte[]> data) {
        boolean forward = true;
        int leng;
        byte addr;
        byte[] bs;
        // Stream ids 0 to 255 are meter parameters written over the link. 257 and 258 are local
        // settings handled without a frame, and any other id outside 0..255 returns null with
        // nothing done.
        if (streamId < 0 || streamId >= 256) {
            if (streamId != 257) {
                if (streamId == 258) {
                    // Only the first value byte is tested: 0 keeps forward true and any other
                    // value turns it off, the same rule fillTypeThree applies on load.
                    if (streamType[0] != (byte) 0) {
                        forward = false;
                    }
                    ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(23808);
                    if (control != null) {
                        control.setMeterForward(forward);
                    }
                }
            } else {
                // Key 257 holds the address override; the new first byte is handed to this
                // device's burn port, if one is registered, as a one-element list.
                BurnPort burnDevice = (BurnPort) MainService.getInstance().getBurnPorts().get(Integer.valueOf(devId));
                if (burnDevice != null) {
                    List<Byte> extra = new ArrayList();
                    extra.add(Byte.valueOf(streamType[0]));
                    burnDevice.putExtraTreeData(devId, extra);
                }
            }
        } else if (timeTable.get(devId) == null || ((Integer) ((HashMap) timeTable.get(devId)).get(Integer.valueOf(streamId))) == null) {
            // Reached when onDeviceChanged has not yet filled timeTable for this device, or when
            // the stream id has no register there (3 and 11 have none). The sender gets result
            // code 49 with RESULT_UNSUPPORTED.
            sendResponse(command, streamBytes, (short) 49, CommandCodes.RESULT_UNSUPPORTED);
        } else {
            float leng2;
            addr = (byte) (devId + 1);
            // The value bytes become a float by length. One byte is read signed and two go through
            // bytesToShort. Three are padded with a leading zero byte to four for bytesToInt, four
            // or more go straight to bytesToInt, and an empty array gives 0.
            if (streamType.length < 4) {
                if (streamType.length == 1) {
                    leng2 = (float) streamType[0];
                } else if (streamType.length == 2) {
                    leng2 = (float) ByteUtils.bytesToShort(streamType);
                } else if (streamType.length == 3) {
                    leng2 = (float) ByteUtils.bytesToInt(new byte[]{(byte) 0, streamType[0], streamType[1], streamType[2]});
                } else {
                    leng2 = 0.0f;
                }
            } else {
                leng2 = (float) ByteUtils.bytesToInt(streamType);
                // Stream 10 is divided by 60 before sending, and analyseSetting3Data multiplies
                // the value read back by 60, so writing 120 sends 2.0 and the next read stores 120
                // again.
                if (streamId == 10) {
                    leng2 /= 60.0f;
                }
            }
            // leng is the register for this stream id from onDeviceChanged's table; elements 2 and
            // 3 of intToBytes(leng) become frame bytes 2 and 3.
            leng = ((Integer) ((HashMap) timeTable.get(devId)).get(Integer.valueOf(streamId))).intValue();
            bs = ByteUtils.hexToBytes(ByteUtils.floatToHex(leng2));
            // Layout: address, 16, two register bytes, 0, 2, the count of value bytes, the value
            // bytes, then two trailing zero bytes passed to encodeChecksum. A four-byte float
            // encoding gives a 13-byte frame.
            byte[] packet = new byte[7 + bs.length + 2];
            packet[0] = addr;
            packet[1] = (byte) 16;
            packet[2] = ByteUtils.intToBytes(leng)[2];
            packet[3] = ByteUtils.intToBytes(leng)[3];
            packet[4] = (byte) 0;
            packet[5] = (byte) 2;
            packet[6] = (byte) bs.length;
            System.arraycopy(bs, 0, packet, 7, bs.length);
            encodeChecksum(packet);
            // parseFrame sends any reply whose second byte is 16, the function byte used in this
            // frame, to dispatchSettingCode.
            sendRaw(devId, 2, packet, 100);
            // Records the register, the caller's sequence bytes, command 48 and the caller's id,
            // then hands the record to scheduleTimeout.
            ControlCommand command2 = new ControlCommand();
            command2.setAddress(leng);
            command2.setSeq(streamBytes);
            command2.setCommand((short) 48);
            command2.setClientId(command);
            scheduleTimeout(command2);
        }
        // Always null; the unsupported case answers through sendResponse and the write case
        // through the scheduled ControlCommand, never through the return value.
        return null;
    }

    @Override
    public void handleCommandResult(int action, int devId, int type, byte[] payload) {
        // Action 0 is ignored. Any other action marks the device connected before the payload is
        // decoded, so a reply that then throws in parseFrame has still counted as contact.
        if (action != 0) {
            updateConnectState(action, devId, true);
            parseFrame(devId, payload);
        }
    }

    @Override
    public void handleOtherMessage(Message msg) {
        int what = msg.what;
    }

    @Override
    public boolean isDeviceOnline(int devId) {
        return false;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    @Override
    public void onUpdateEvent(int sub, int action) {
    }

    @Override
    public void onMapUpdate(HashMap<Integer, String> attrMap) {
        // The parameter shadows the field: this.attrMap is read and the caller's map is written.
        // Each name is stored under the fixed base that sendConfigFrame1 and sendConfigFrame2 add
        // to data1 << 8, plus the register key.
        for (int i = 4352; i <= 4375; i++) {
            if (this.attrMap.get(Integer.valueOf(i)) != null) {
                attrMap.put(Integer.valueOf(-2146762752 + i), this.attrMap.get(Integer.valueOf(i)));
            }
        }
    }

    public final void sendConfigFrame1(byte data1) {
        List<AttributeItem> list = new ArrayList();
        // Twelve items for keys 0 to 11 with widths 2,1,1,4,1,1,1,4,1,1,4,4, the same as
        // fillTypeTwo; the block's start argument is 0, the first key.
        list.add(new AttributeItem(false, 4, 2, 2, CommandCodes.UNIT_PULSE_WIDTH.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.UNIT_RUN_TIME.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 2, 4, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        RegisterBlock registerBlock = new RegisterBlock((short) -32757, data1, (short) 0, (short) list.size(), list);
        // Block keys are data1 << 8, plus a fixed negative base, plus 0 to 3 for the four blocks.
        // data1 is a signed byte, so a negative data1 shifts to a negative offset. For data1 = 1
        // the keys are base + 256 to base + 259.
        PacketSender.getInstance().putRegisterBlock((data1 << 8) - 2146762752, registerBlock);
        list = new ArrayList();
        // Keys 256 to 258, one byte each, matching fillTypeThree; only the last two items set the
        // true flag and the extra 8,1,1 and 4,1,1 arguments.
        list.add(new AttributeItem(false, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(true, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 8, 1, 1));
        list.add(new AttributeItem(true, 4, 2, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 4, 1, 1));
        registerBlock = new RegisterBlock((short) -32757, data1, (short) 256, (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock((data1 << 8) - 2146762752 + 1, registerBlock);
    }

    public final void sendConfigFrame2(byte data1) {
        List<AttributeItem> list = new ArrayList();
        // One one-byte item at 4096, the key that fillTypeZero and buildPacket use.
        list.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0, 0, 0));
        RegisterBlock registerBlock = new RegisterBlock((short) -32757, data1, (short) 4096, (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock((data1 << 8) - 2146762752 + 2, registerBlock);
        list = new ArrayList();
        // Twenty-four items for keys 4352 to 4375 with the widths fillTypeOne allocates: five of
        // four bytes, one of one byte, two of two bytes, then sixteen of four.
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8001.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8011.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8032.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8045.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_8036.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 1, CommandCodes.CODE_FFF1.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.UNIT_ANGLE.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 2, CommandCodes.UNIT_FREQUENCY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_REACTIVE_ENERGY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_REACTIVE_ENERGY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_POWER_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_CURRENT_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_CURRENT_DEMAND.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_REACTIVE_ENERGY.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.CODE_809B.shortValue(), 0, 0, 0));
        list.add(new AttributeItem(false, 4, 0, 4, CommandCodes.UNIT_REACTIVE_ENERGY.shortValue(), 0, 0, 0));
        registerBlock = new RegisterBlock((short) -32757, data1, (short) 4352, (short) list.size(), list);
        PacketSender.getInstance().putRegisterBlock((data1 << 8) - 2146762752 + 3, registerBlock);
    }

    public final void parseFrame(int devId, byte[] data1) {
        // Byte 1 and byte 2 of the reply select the decoder. The byte 2 constants are signed, so
        // (byte) -94 matches the unsigned value 162. Replies shorter than three bytes throw, and a
        // frame that matches no branch is dropped.
        if (data1[1] == (byte) 4 && data1[2] == (byte) -94) {
            analyseCircle1Data(devId, data1);
        } else if (data1[1] == (byte) 4 && data1[2] == (byte) -80) {
            analyseCircle2Data(devId, data1);
        } else if (data1[1] == (byte) 4 && data1[2] == (byte) 8) {
            analyseCircle3Data(devId, data1);
        } else if (data1[1] == (byte) 3 && data1[2] == (byte) -104) {
            analyseSetting1Data(devId, data1);
        } else if (data1[1] == (byte) 3 && data1[2] == (byte) 4) {
            analyseSetting2Data(devId, data1);
        } else if (data1[1] == (byte) 3 && data1[2] == (byte) 68) {
            analyseSetting3Data(devId, data1);
        } else if (data1[1] == (byte) 3 && data1[2] == (byte) 8) {
            analyseSetting4Data(devId, data1);
        } else if (data1[1] == (byte) 16) {
            dispatchSettingCode(devId, data1);
        }
    }

    // After a write is acknowledged, re-reads the register group that contains the written address.
    public final void dispatchSettingCode(int devId, byte[] data1) {
        // Bytes 2 and 3 of the acknowledgement are read as a signed short, and each constant is
        // cast to short too, so 62720 compares as -2816 and the 63760 to 63792 range as -1776 to
        // -1744. The frame needs at least four bytes.
        short settingCode = ByteUtils.bytesToShort(new byte[]{data1[2], data1[3]});
        if (settingCode < (short) 12 || settingCode > (short) 86) {
            if (settingCode == (short) 62720) {
                requestSettingA(devId);
            }
        } else {
            requestMeasure1(devId);
        }
        // The two tests are independent, but their ranges do not overlap, so one acknowledgement
        // triggers at most one re-read.
        if (settingCode >= (short) 63760 && settingCode <= (short) 63792) {
            requestSettingB(devId);
        } else if (settingCode == (short) 64512) {
            requestSettingC(devId);
        }
    }

    /**
     * The four request methods differ only in bytes 2 to 5 and the timeout; each frame addresses
     * devId + 1 but is passed to sendRaw with device id 8391424 and type 1.
     */
    public final void requestMeasure1(int devId) {
        byte[] measure1 = new byte[]{(byte) (devId + 1), (byte) 3, (byte) 0, (byte) 12, (byte) 0, (byte) 76, (byte) 0, (byte) 0};
        encodeChecksum(measure1);
        sendRaw(8391424, 1, measure1, 200);
    }

    public final void requestSettingA(int devId) {
        byte[] settingA = new byte[]{(byte) (devId + 1), (byte) 3, (byte) -11, (byte) 0, (byte) 0, (byte) 2, (byte) 0, (byte) 0};
        encodeChecksum(settingA);
        sendRaw(8391424, 1, settingA, 50);
    }

    public final void requestSettingB(int devId) {
        byte[] settingB = new byte[]{(byte) (devId + 1), (byte) 3, (byte) -7, (byte) 16, (byte) 0, (byte) 34, (byte) 0, (byte) 0};
        encodeChecksum(settingB);
        sendRaw(8391424, 1, settingB, 120);
    }

    public final void requestSettingC(int devId) {
        byte[] settingC = new byte[]{(byte) (devId + 1), (byte) 3, (byte) -4, (byte) 0, (byte) 0, (byte) 4, (byte) 0, (byte) 0};
        encodeChecksum(settingC);
        sendRaw(8391424, 1, settingC, 60);
    }

    public final void analyseCircle1Data(int deviceId, byte[] payload) {
        String hex;
        if (this.circle1Data == null) {
            this.circle1Data = new HashMap();
        }
        // Cleared before the device check, so an unknown deviceId leaves the scratch map empty.
        this.circle1Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // With key 258 at 0 the whole payload goes to the device at 23808, and nothing is stored
        // for this device here.
        if (getData(deviceId, 258)[0] == (byte) 0) {
            ControlDevice control = (ControlDevice) MainService.getInstance().getDevices().get(23808);
            if (control != null) {
                control.onMeterData(payload);
                return;
            }
            return;
        }
        // Thirty-two consecutive four-byte floats are read from offsets 3 through 130, so the
        // payload must be at least 131 bytes long.
        hex = ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6]);
        float i1Voltage = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[7], payload[8], payload[9], payload[10]);
        float i1Current = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[11], payload[12], payload[13], payload[14]);
        float power = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[15], payload[16], payload[17], payload[18]);
        float appPower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[19], payload[20], payload[21], payload[22]);
        float parentIPower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[23], payload[24], payload[25], payload[26]);
        float lastPower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[27], payload[28], payload[29], payload[30]);
        float lastCurrent = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[31], payload[32], payload[33], payload[34]);
        float maxCurrent = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[35], payload[36], payload[37], payload[38]);
        float instanCurrent = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[39], payload[40], payload[41], payload[42]);
        float instanPower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[43], payload[44], payload[45], payload[46]);
        float currentAngle = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[47], payload[48], payload[49], payload[50]);
        float currentPower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[51], payload[52], payload[53], payload[54]);
        float inactive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[55], payload[56], payload[57], payload[58]);
        float outActive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[59], payload[60], payload[61], payload[62]);
        float activePower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[63], payload[64], payload[65], payload[66]);
        float naActive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[67], payload[68], payload[69], payload[70]);
        float neActive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[71], payload[72], payload[73], payload[74]);
        float iActivePower = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[75], payload[76], payload[77], payload[78]);
        float maxideaActive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[79], payload[80], payload[81], payload[82]);
        float caveatActive = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[83], payload[84], payload[85], payload[86]);
        float naPowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[87], payload[88], payload[89], payload[90]);
        float nePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[91], payload[92], payload[93], payload[94]);
        float nActivePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[95], payload[96], payload[97], payload[98]);
        float neActivePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[99], payload[100], payload[101], payload[102]);
        float activeActivePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[103], payload[104], payload[105], payload[106]);
        float activeActivePowerDiffMax = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[107], payload[108], payload[109], payload[110]);
        float activeActivePowerDiffMin = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[111], payload[112], payload[113], payload[114]);
        float iActivePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[115], payload[116], payload[117], payload[118]);
        float caveatActiveActivePowerDiffMax = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[119], payload[120], payload[121], payload[122]);
        float caveatActiveActivePowerDiffMin = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[123], payload[124], payload[125], payload[126]);
        float maxiActivePowerDiff = ByteUtils.hexToFloat(hex);
        hex = ByteUtils.bytesToHex(payload[127], payload[128], payload[129], payload[130]);
        float caveatActivePower = ByteUtils.hexToFloat(hex);
    }

    public final void analyseCircle2Data(int deviceId, byte[] payload) {
        if (this.circle2Data == null) {
            this.circle2Data = new HashMap();
        }
        // Cleared before the device check, so an unknown deviceId leaves the scratch map empty and
        // skips syncChanged.
        this.circle2Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // Each value is a four-byte float scaled by 100 and truncated to int before storing, so
        // 12.345 becomes 1234. Reads reach offset 178, so the payload must be at least 179 bytes.
        String hex = ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6]);
        int itemA = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle2Data-电流需量:" + itemA);
        // swapValue gets the device map, the scratch map and the key. Keys 4370 to 4373 are
        // curNeed, maxCurNeed, totalPowerKWH and totalInAcPowerKWH in attrMap.
        swapValue(data, this.circle2Data, 4370, ByteUtils.intToBytes((int) itemA));
        hex = ByteUtils.bytesToHex(payload[15], payload[16], payload[17], payload[18]);
        int itemA2 = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle2Data-最大电流需量:" + itemA2);
        swapValue(data, this.circle2Data, 4371, ByteUtils.intToBytes((int) itemA2));
        hex = ByteUtils.bytesToHex(payload[171], payload[172], payload[173], payload[174]);
        int itemA3 = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle2Data-总有功电度:" + itemA3);
        swapValue(data, this.circle2Data, 4372, ByteUtils.intToBytes((int) itemA3));
        hex = ByteUtils.bytesToHex(payload[175], payload[176], payload[177], payload[178]);
        int itemA4 = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle2Data-总无功电度:" + itemA4);
        swapValue(data, this.circle2Data, 4373, ByteUtils.intToBytes((int) itemA4));
        syncChanged(this.circle2Data, deviceId);
    }

    public final void analyseCircle3Data(int deviceId, byte[] payload) {
        if (this.circle3Data == null) {
            this.circle3Data = new HashMap();
        }
        this.circle3Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // Same scaling by 100 as analyseCircle2Data, for keys 4374 and 4375; reads reach offset
        // 10, so the payload needs 11 bytes.
        String hex = ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6]);
        int itemA = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle3Data-可清零总有功电量:" + itemA);
        swapValue(data, this.circle3Data, 4374, ByteUtils.intToBytes((int) itemA));
        hex = ByteUtils.bytesToHex(payload[7], payload[8], payload[9], payload[10]);
        int itemA2 = (int) (ByteUtils.hexToFloat(hex) * 100.0f);
        LogHelper.info(getClass(), "analyseCirCle3Data-可清零总无功电量:" + itemA2);
        swapValue(data, this.circle3Data, 4375, ByteUtils.intToBytes((int) itemA2));
        syncChanged(this.circle3Data, deviceId);
    }

    public final void analyseSetting1Data(int deviceId, byte[] payload) {
        if (this.setting1Data == null) {
            this.setting1Data = new HashMap();
        }
        this.setting1Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // Each setting is read as a four-byte float. The cast chain from float to int to short
        // keeps the integer part for key 0, two bytes wide as fillTypeTwo allocates.
        short itemA3 = (short) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6])));
        LogHelper.info(getClass(), "analyseSetting1Data-脉冲1的脉冲宽度:" + itemA3);
        swapValue(data, this.setting1Data, 0, ByteUtils.shortToBytes(itemA3));
        // Keys 1, 2, 4 and 5 narrow through a byte cast, so values above 127 wrap: 200 is stored
        // as -56.
        short itemA4 = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[15], payload[16], payload[17], payload[18])));
        LogHelper.info(getClass(), "analyseSetting1Data-通讯校验位和停止位:" + itemA4);
        swapValue(data, this.setting1Data, 1, new byte[]{(byte) itemA4});
        short itemA5 = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[19], payload[20], payload[21], payload[22])));
        LogHelper.info(getClass(), "analyseSetting1Data-电表通讯地址:" + itemA5);
        swapValue(data, this.setting1Data, 2, new byte[]{(byte) itemA5});
        float itemA6 = ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[27], payload[28], payload[29], payload[30]));
        // This log line prints a fixed mask instead of the key 3 value, which is still stored as a
        // four-byte int.
        LogHelper.info(getClass(), "analyseSetting1Data-密码:******");
        swapValue(data, this.setting1Data, 3, ByteUtils.intToBytes((int) itemA6));
        short itemA7 = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[35], payload[36], payload[37], payload[38])));
        LogHelper.info(getClass(), "analyseSetting1Data-通讯波特率:" + itemA7);
        swapValue(data, this.setting1Data, 4, new byte[]{(byte) itemA7});
        // Offset 154 is the highest read, so the payload must be at least 155 bytes.
        short itemA8 = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[151], payload[152], payload[153], payload[154])));
        LogHelper.info(getClass(), "analyseSetting1Data-脉冲1模式:" + itemA8);
        swapValue(data, this.setting1Data, 5, new byte[]{(byte) itemA8});
        syncChanged(this.setting1Data, deviceId);
    }

    public final void analyseSetting2Data(int deviceId, byte[] payload) {
        if (this.setting2Data == null) {
            this.setting2Data = new HashMap();
        }
        this.setting2Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // A single float truncated to an int fills the four-byte key 7.
        int itemA4 = (int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6]));
        LogHelper.info(getClass(), "analyseSetting2Data-需量周期，滑差时间，液晶显示轮显时间，背光点亮时间:" + itemA4);
        swapValue(data, this.setting2Data, 7, ByteUtils.intToBytes((int) itemA4));
        syncChanged(this.setting2Data, deviceId);
    }

    public final void analyseSetting3Data(int deviceId, byte[] payload) {
        if (this.setting3Data == null) {
            this.setting3Data = new HashMap();
        }
        this.setting3Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        short itemA3 = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6])));
        LogHelper.info(getClass(), "analyseSetting3Data-脉冲1输出:" + itemA3);
        swapValue(data, this.setting3Data, 8, new byte[]{(byte) itemA3});
        // Key 9 keeps only the low byte of the truncated value, the same narrowing as the one-byte
        // keys in analyseSetting1Data.
        byte it = (byte) ((int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[35], payload[36], payload[37], payload[38])));
        LogHelper.info(getClass(), "analyseSetting3Data-计量模式:" + it);
        swapValue(data, this.setting3Data, 9, new byte[]{it});
        // Multiplied by 60 before truncation, the inverse of the division in handleDataSetControl
        // for stream 10. Reads reach offset 70, so the payload needs 71 bytes.
        float runTime = ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[67], payload[68], payload[69], payload[70])) * 60.0f;
        LogHelper.info(getClass(), "analyseSetting3Data-运行时间:" + ((int) runTime));
        swapValue(data, this.setting3Data, 10, ByteUtils.intToBytes((int) runTime));
        syncChanged(this.setting3Data, deviceId);
    }

    public final void analyseSetting4Data(int deviceId, byte[] payload) {
        if (this.setting4Data == null) {
            this.setting4Data = new HashMap();
        }
        this.setting4Data.clear();
        HashMap<Integer, byte[]> data = (HashMap) this.dataByDevice.get(Integer.valueOf(deviceId));
        if (data == null) {
            return;
        }
        // Key 11 gets the truncated float as a four-byte int; as in the other decoders, any
        // fractional part is dropped.
        int itemA4 = (int) ByteUtils.hexToFloat(ByteUtils.bytesToHex(payload[3], payload[4], payload[5], payload[6]));
        LogHelper.info(getClass(), "analyseSetting4Data-序列号:" + itemA4);
        swapValue(data, this.setting4Data, 11, ByteUtils.intToBytes(itemA4));
        syncChanged(this.setting4Data, deviceId);
    }

    public final void initAttrMap() {
        // Keys 4352 to 4375, in order, carry the same 24 names that getNames lists between
        // timestamp and flag; onMapUpdate skips any key without an entry.
        this.attrMap.put(Integer.valueOf(4352), "vol");
        this.attrMap.put(Integer.valueOf(4353), "cur");
        this.attrMap.put(Integer.valueOf(4354), "power");
        this.attrMap.put(Integer.valueOf(4355), "appaPower");
        this.attrMap.put(Integer.valueOf(4356), "inAcPower");
        this.attrMap.put(Integer.valueOf(4357), "powerFactor");
        this.attrMap.put(Integer.valueOf(4358), "l1CurVolAngle");
        this.attrMap.put(Integer.valueOf(4359), "freq");
        this.attrMap.put(Integer.valueOf(4360), "positiveKWH");
        this.attrMap.put(Integer.valueOf(4361), "reversePower");
        this.attrMap.put(Integer.valueOf(4362), "positiveInAcKWH");
        this.attrMap.put(Integer.valueOf(4363), "reverseInAcKWH");
        this.attrMap.put(Integer.valueOf(4364), "totalPowerNeed");
        this.attrMap.put(Integer.valueOf(4365), "maxTotalPowerNeed");
        this.attrMap.put(Integer.valueOf(4366), "positPowerNeed");
        this.attrMap.put(Integer.valueOf(4367), "maxPositPowerNeed");
        this.attrMap.put(Integer.valueOf(4368), "revPowerNeed");
        this.attrMap.put(Integer.valueOf(4369), "maxRevPowerNeed");
        this.attrMap.put(Integer.valueOf(4370), "curNeed");
        this.attrMap.put(Integer.valueOf(4371), "maxCurNeed");
        this.attrMap.put(Integer.valueOf(4372), "totalPowerKWH");
        this.attrMap.put(Integer.valueOf(4373), "totalInAcPowerKWH");
        this.attrMap.put(Integer.valueOf(4374), "cearTotalPowerKWH");
        this.attrMap.put(Integer.valueOf(4375), "clearTotalInAcPowerKWH");
    }

    @Override
    public String getStringValue() {
        // Both table names are keys of getStringMap and getIntMap.
        return "meter_day";
    }

    @Override
    public String getTextValue() {
        return "meter_minute";
    }

    @Override
    public HashMap<String, String> getStringMap() {
        HashMap<String, String> map = new HashMap();
        // Both tables get the same four columns; the measurement names from getNames are not
        // columns here.
        map.put("meter_day", "CREATE TABLE IF NOT EXISTS meter_day (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        map.put("meter_minute", "CREATE TABLE IF NOT EXISTS meter_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,flag integer  default 1);");
        return map;
    }

    @Override
    public HashMap<String, Integer> getIntMap() {
        HashMap<String, Integer> map = new HashMap();
        // Both limits scale with the base-class seqCounter, for example 1460 and 2102400 when
        // seqCounter is 2. The int product for meter_minute wraps once seqCounter exceeds 2042.
        map.put("meter_day", Integer.valueOf(730 * seqCounter));
        map.put("meter_minute", Integer.valueOf(1051200 * seqCounter));
        return map;
    }

    /**
     * Sends at most one frame per call. The first index below dayCounter whose device has key 258
     * at 0 gets a poll and the method returns; if none qualifies, nothing is sent.
     */
    public void requestPendingCommand() {
        int i = 0;
        while (i < dayCounter) {
            if (getData(8391424 + i, 258)[0] == (byte) 0) {
                // The address is the key 257 byte of device 8391424 unless it is -1. The fallback
                // (byte) 8391425 keeps only the low eight bits, which is 1.
                byte[] command = new byte[]{getData(8391424, 257)[0] != (byte) -1 ? getData(8391424, 257)[0] : (byte) 8391425, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 81, (byte) 0, (byte) 0};
                encodeChecksum(command);
                // Type 0 here, against type 1 for the request frames and type 2 for writes.
                sendRaw(8391424, 0, command, 300);
                return;
            }
            i++;
        }
    }
}
