/*
 * Turns response frames from devices polled at one-based addresses into register values, table
 * rows and fault records. handleCommandResult hands each nonzero result to dispatchFrame, which
 * picks parseSummaryFrame or parseStatusFrame by bytes 1 and 2. The summary parser writes
 * registers 0x1100-0x1135 into the device's map from dataByDevice. The status parser compares nine
 * status words with the last ones kept per device and reports changed bits, and both parsers end
 * in saveRecord. buildPacket and onUpdateEvent build the read frames, stopping once the address
 * passes dayCounter, which they re-read from the control device at key 0x5D00.
 */
package app.bms;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.device.control.DeviceStateBase;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.DataItem;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;
import app.power.ByteUtils;
import app.power.CommandCodes;

public class PcsDevice extends DeviceStateBase {
    /**
     * Set by getInstance and cleared by release. It is volatile so that the unlocked read in
     * getInstance sees a fully built object when another thread created it.
     */
    public static volatile PcsDevice instance;

    /**
     * Scratch map created on the first summary frame and cleared at the start of each one. After
     * parseSummaryFrame it holds only that frame's values, keyed by the decimal register ids
     * 4352-4405 (0x1100-0x1135).
     */
    public HashMap<Integer, byte[]> registerValues;
    /**
     * Maps register ids 0x1100-0x1137 to column names, filled once by initRegisterNames in the
     * constructor. saveRecord and onMapUpdate act only on ids that have a name here, so removing a
     * name drops that register from both the rows and the service map.
     */
    public HashMap<Integer, String> registerNames = new HashMap<>();

    public ConcurrentHashMap<Integer, Short> lastGroupIBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupJBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupKBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupLBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupMBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupNBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupOBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupPBits = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Short> lastGroupQBits = new ConcurrentHashMap<>();

    public short[] registerCodesI = new short[]{
            0x2D50, 0x2D51, 0x2D62, 0x2D63,
            0x2D64, 0x2D65, 0x2D66, 0x2D67,
            0x2D52, 0x2D53, 0x2D54, 0x2D55,
            0x2D6C, 0x2D6D, 0x2D6E, 0x2D6F,
            0x2D70, 0x2D71, 0x2D72, 0x2D73,
            0x2D74, 0x2D75, 0x2D76, 0x2D77,
            0x2D78, 0x2D79, 0x2D7A, 0x2D7B,
            0x2D7C, 0x2D7D, 0x2D7E, 0x2D7F
    };

    /**
     * In group J the last row is zero, so bits 14 and 15 never report and bits 0-13 do. Bit 7 uses
     * 0x2D56/0x2D57, which getRegisterGroup places in group 1 rather than 0.
     */
    public short[] registerCodesJ = new short[]{
            0x2D80, 0x2D81, 0x2D82, 0x2D83,
            0x2D84, 0x2D85, 0x2D86, 0x2D87,
            0x2D88, 0x2D89, 0x2D8A, 0x2D8B,
            0x2D8C, 0x2D8D, 0x2D56, 0x2D57,
            0x2D90, 0x2D91, 0x2D92, 0x2D93,
            0x2D94, 0x2D95, 0x2D96, 0x2D97,
            0x2D98, 0x2D99, 0x2D9A, 0x2D9B,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * In group K, bits 0-4, 6-8 and 10 have codes. Bits 5, 9, 11 and 12-15 have zero pairs, so
     * their changes are stored in lastGroupKBits without a record.
     */
    public short[] registerCodesK = new short[]{
            0x2D9C, 0x2D9D, 0x2D9E, 0x2D9F,
            0x2DA0, 0x2DA1, 0x2DA2, 0x2DA3,
            0x2DA4, 0x2DA5, 0x0000, 0x0000,
            0x2DA6, 0x2DA7, 0x2DA8, 0x2DA9,
            0x2DAA, 0x2DAB, 0x0000, 0x0000,
            0x2DAC, 0x2DAD, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * In group L only bits 0-4 have codes (0x2DB0-0x2DB9). A change in bits 5-15 is stored in
     * lastGroupLBits but records nothing.
     */
    public short[] registerCodesL = new short[]{
            0x2DB0, 0x2DB1, 0x2DB2, 0x2DB3,
            0x2DB4, 0x2DB5, 0x2DB6, 0x2DB7,
            0x2DB8, 0x2DB9, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * In group M only bits 0-3 have codes, 0x2DBA-0x2DC1; the other twelve bits are skipped.
     */
    public short[] registerCodesM = new short[]{
            0x2DBA, 0x2DBB, 0x2DBC, 0x2DBD,
            0x2DBE, 0x2DBF, 0x2DC0, 0x2DC1,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * In group N every bit except bit 10 reports. Bits 14 and 15 use 0x2D58-0x2D5B, which fall
     * below 0x2D62 and so get register group 1.
     */
    public short[] registerCodesN = new short[]{
            0x2DC2, 0x2DC3, 0x2DC4, 0x2DC5,
            0x2DC6, 0x2DC7, 0x2DC8, 0x2DC9,
            0x2DCA, 0x2DCB, 0x2DCC, 0x2DCD,
            0x2DCE, 0x2DCF, 0x2DD0, 0x2DD1,
            0x2DD2, 0x2DD3, 0x2DD4, 0x2DD5,
            0x0000, 0x0000, 0x2DD8, 0x2DD9,
            0x2DDA, 0x2DDB, 0x2DDC, 0x2DDD,
            0x2D58, 0x2D59, 0x2D5A, 0x2D5B
    };

    /**
     * In group O, bits 0, 1 and 7 have zero pairs and are skipped. Bit 10 (0x2DF6/0x2DF7) also
     * triggers handlePcsAlarm on the control device when it rises.
     */
    public short[] registerCodesO = new short[]{
            0x0000, 0x0000, 0x0000, 0x0000,
            0x2DE6, 0x2DE7, 0x2DE8, 0x2DE9,
            0x2DEA, 0x2DEB, 0x2DEC, 0x2DED,
            0x2DEE, 0x2DEF, 0x0000, 0x0000,
            0x2DF2, 0x2DF3, 0x2DF4, 0x2DF5,
            0x2DF6, 0x2DF7, 0x2DF8, 0x2DF9,
            0x2DFA, 0x2DFB, 0x2DFC, 0x2DFD,
            0x2DFE, 0x2DFF, 0x2E00, 0x2E01
    };

    /**
     * In group P only bits 0-3 have codes, 0x2E02-0x2E09.
     */
    public short[] registerCodesP = new short[]{
            0x2E02, 0x2E03, 0x2E04, 0x2E05,
            0x2E06, 0x2E07, 0x2E08, 0x2E09,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * In group Q, bits 0, 3 and 5-11 report, and bits 1, 2, 4 and 12-15 are skipped. Bit 5 uses
     * 0x2D5C/0x2D5D (group 1) and also drives setPcsFaultState on the control device.
     */
    public short[] registerCodesQ = new short[]{
            0x2E0A, 0x2E0B, 0x0000, 0x0000,
            0x0000, 0x0000, 0x2E0C, 0x2E0D,
            0x0000, 0x0000, 0x2D5C, 0x2D5D,
            0x2E10, 0x2E11, 0x2E12, 0x2E13,
            0x2E14, 0x2E15, 0x2E16, 0x2E17,
            0x2E18, 0x2E19, 0x2E1A, 0x2E1B,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };

    /**
     * 单例模式
     */
    public static PcsDevice getInstance(Context context) {
        // This is double-checked locking. The unlocked check keeps later calls free of the lock,
        // and the check inside the lock stops two threads that both saw null from building two
        // objects. The context is used only by the call that creates the instance; later calls
        // ignore their argument.
        if (instance == null) {
            synchronized (PcsDevice.class) {
                if (instance == null) {
                    instance = new PcsDevice(context);
                }
            }
        }
        return instance;
    }

    public PcsDevice(Context context) {
        super(context);
        // syncPendingCommands is handed this same object from parseStatusFrame and saveFiles.
        pendingCommands = new SparseArray<>();
        // registerNames gets its empty map from the field initializer, which Java runs after
        // super(context) returns and before this body, so it exists by the time it is filled here.
        initRegisterNames();
    }

    // -------------------- 设备参数生成方法 --------------------
    @Override
    public void fillTypeZero(int addr, HashMap<Integer, byte[]> params) {
        // 0x1000 starts at 0xFF here. buildPacket writes 0xFF again on each poll, and
        // onConnectChanged writes 0x00 on disconnect.
        params.put(0x1000, new byte[]{(byte) 0xFF});
        // 0x1001 starts as two zero bytes. Its width matches the second item (fourth argument 2)
        // of the 0x1000 block in sendRegisterRequest, whose first item has width 1 like 0x1000.
        params.put(0x1001, new byte[2]);
    }

    /**
     * Creates the per-device register set that parseSummaryFrame fills and saveRecord reads: 37
     * two-byte entries, 17 four-byte entries and two one-byte entries, 56 in all. This matches
     * getIdList's count and the widths listed in sendRegisterRequest's 0x1100 block. saveRecord
     * picks its decoding by these lengths, so changing a width changes how that column is read.
     */
    @Override
    public void fillTypeOne(int addr, HashMap<Integer, byte[]> params) {
        // 0x1100 - 0x1124 (4352-4388): 2 字节寄存器
        for (int id = 0x1100; id <= 0x1124; id++) {
            params.put(id, new byte[2]);
        }
        // 0x1125 - 0x1135 (4389-4405): 4 字节寄存器
        for (int id = 0x1125; id <= 0x1135; id++) {
            params.put(id, new byte[4]);
        }
        // 额外的 1 字节寄存器
        params.put(0x1136, new byte[1]);  // State
        params.put(0x1137, new byte[1]);  // workMode
    }

    @Override
    public void fillTypeTwo(int deviceAddr, HashMap<Integer, byte[]> params) {
        // 空实现
    }

    @Override
    public void fillTypeThree(int groupId, HashMap<Integer, byte[]> params) {
        // The loop body runs once, for n = 0, so only 0x0100 gets a two-byte entry, and groupId is
        // not used. 0x0100 is also the start register of the block sendHeartbeat queues.
        for (int n = 0; n <= 0; ++n) {
            params.put(0x0100 + n, new byte[2]);
        }
    }

    // -------------------- onSwitchChanged --------------------
    @Override
    public void onSwitchChanged(byte deviceAddr) {
        // Queues the heartbeat block first and then both request blocks. All three are stored
        // under keys built from the same address, which differ only in their low byte (see
        // sendHeartbeat).
        sendHeartbeat(deviceAddr);
        sendRegisterRequest(deviceAddr);
    }

    // -------------------- 主要帧解析 --------------------
    @Override
    public void handleCommandResult(int code, int id, int group, byte[] response) {
        // A zero code is dropped without touching the connection state or the frame. Any other
        // code first goes to updateConnectState with true and only then has its bytes parsed.
        if (code != 0) {
            updateConnectState(code, id, true);
            dispatchFrame(id, response);
        }
    }

    // -------------------- 帧分发 --------------------
    public final void dispatchFrame(int deviceId, byte[] frame) {
        // Byte 1 must be 0x03, and byte 2 picks the parser: 0xAE goes to the summary parser, 0x6C
        // to the status parser, and anything else is ignored. The frame needs at least three bytes
        // here. 0xAE is twice the 0x0057 in buildPacket's request, and 0x6C is twice the 0x0036 in
        // onUpdateEvent's.
        if (frame[1] == 0x03 && frame[2] == (byte) 0xAE) {
            parseSummaryFrame(deviceId, frame);
        } else if (frame[1] == 0x03 && frame[2] == (byte) 0x6C) {
            parseStatusFrame(deviceId, frame);
        }
    }

    // -------------------- parseSummaryFrame ( 0xAE) --------------------
    public final void parseSummaryFrame(int deviceId, byte[] frame) {
        // registerValues is reused rather than reallocated. Clearing it keeps the previous summary
        // frame's values out of this frame's syncChanged call.
        if (registerValues == null) registerValues = new HashMap<>();
        registerValues.clear();

        HashMap<Integer, byte[]> deviceState = dataByDevice.get(deviceId);
        // Without a state map for this deviceId nothing is decoded, synced or saved, although
        // registerValues has already been emptied above.
        if (deviceState == null) return;

        // 2 字节字段
        shiftBytes(deviceState, registerValues, 4352, frame, 3, 2);
        shiftBytes(deviceState, registerValues, 4353, frame, 5, 2);
        shiftBytes(deviceState, registerValues, 4354, frame, 7, 2);
        shiftBytes(deviceState, registerValues, 4355, frame, 9, 2);
        shiftBytes(deviceState, registerValues, 4356, frame, 11, 2);

        // The three power-factor words at offsets 13-18 are read as signed shorts and stored as
        // their magnitude, so -950 becomes 950. They are written with swapValue from the converted
        // bytes rather than copied from the frame.
        short pfA = ByteUtils.bytesToShort(new byte[]{frame[13], frame[14]});
        pfA = (short) Math.abs(pfA);
        swapValue(deviceState, registerValues, 4357, ByteUtils.shortToBytes(pfA));

        short pfB = ByteUtils.bytesToShort(new byte[]{frame[15], frame[16]});
        pfB = (short) Math.abs(pfB);
        swapValue(deviceState, registerValues, 4358, ByteUtils.shortToBytes(pfB));

        short pfC = ByteUtils.bytesToShort(new byte[]{frame[17], frame[18]});
        pfC = (short) Math.abs(pfC);
        swapValue(deviceState, registerValues, 4359, ByteUtils.shortToBytes(pfC));

        // 继续 2 字节字段
        shiftBytes(deviceState, registerValues, 4360, frame, 19, 2);
        shiftBytes(deviceState, registerValues, 4361, frame, 21, 2);
        shiftBytes(deviceState, registerValues, 4362, frame, 23, 2);
        shiftBytes(deviceState, registerValues, 4363, frame, 25, 2);
        shiftBytes(deviceState, registerValues, 4364, frame, 27, 2);
        shiftBytes(deviceState, registerValues, 4365, frame, 29, 2);
        shiftBytes(deviceState, registerValues, 4366, frame, 31, 2);
        shiftBytes(deviceState, registerValues, 4367, frame, 33, 2);
        shiftBytes(deviceState, registerValues, 4368, frame, 35, 2);
        shiftBytes(deviceState, registerValues, 4369, frame, 37, 2);
        shiftBytes(deviceState, registerValues, 4370, frame, 39, 2);
        shiftBytes(deviceState, registerValues, 4371, frame, 41, 2);
        shiftBytes(deviceState, registerValues, 4372, frame, 43, 2);
        shiftBytes(deviceState, registerValues, 4373, frame, 45, 2);
        shiftBytes(deviceState, registerValues, 4374, frame, 47, 2);
        shiftBytes(deviceState, registerValues, 4375, frame, 49, 2);
        shiftBytes(deviceState, registerValues, 4376, frame, 51, 2);
        shiftBytes(deviceState, registerValues, 4377, frame, 53, 2);
        shiftBytes(deviceState, registerValues, 4378, frame, 55, 2);
        shiftBytes(deviceState, registerValues, 4379, frame, 57, 2);
        shiftBytes(deviceState, registerValues, 4380, frame, 59, 2);
        shiftBytes(deviceState, registerValues, 4381, frame, 61, 2);
        shiftBytes(deviceState, registerValues, 4382, frame, 63, 2);
        shiftBytes(deviceState, registerValues, 4383, frame, 65, 2);
        shiftBytes(deviceState, registerValues, 4384, frame, 67, 2);
        shiftBytes(deviceState, registerValues, 4385, frame, 69, 2);
        shiftBytes(deviceState, registerValues, 4386, frame, 71, 2);
        shiftBytes(deviceState, registerValues, 4387, frame, 73, 2);
        shiftBytes(deviceState, registerValues, 4388, frame, 75, 2);

        // 寄存器 4389：用 4 字节读取小时，然后乘以 0.1 转秒
        int rawTime = ByteUtils.bytesToInt(new byte[]{frame[77], frame[78], frame[79], frame[80]});
        // Multiplies by 0.1 and then 3600 in double and truncates toward zero, so raw 25 gives 2.5
        // * 3600 = 9000. The int cast saturates, so any raw value above 5,965,232 stores
        // Integer.MAX_VALUE, and any below -5,965,232 stores Integer.MIN_VALUE.
        int seconds = (int) (rawTime * 0.1 * 3600);
        // The derived seconds are turned back into four bytes and stored through swapValue.
        // Register 4389 therefore holds the converted number, not the frame's own bytes.
        byte[] timeBytes = ByteUtils.intToBytes(seconds);
        swapValue(deviceState, registerValues, 4389, timeBytes);

        // 其余 4 字节寄存器直接拼接
        shiftBytes(deviceState, registerValues, 4390, frame, 81, 4);
        shiftBytes(deviceState, registerValues, 4391, frame, 85, 4);
        shiftBytes(deviceState, registerValues, 4392, frame, 89, 4);
        shiftBytes(deviceState, registerValues, 4393, frame, 93, 4);
        shiftBytes(deviceState, registerValues, 4394, frame, 97, 4);
        shiftBytes(deviceState, registerValues, 4395, frame, 101, 4);
        shiftBytes(deviceState, registerValues, 4396, frame, 105, 4);
        shiftBytes(deviceState, registerValues, 4397, frame, 109, 4);
        shiftBytes(deviceState, registerValues, 4398, frame, 113, 4);
        shiftBytes(deviceState, registerValues, 4399, frame, 117, 4);

        // 剩余 6 个 4 字节寄存器，每个读 4 字节后乘以 0.1 转秒
        int dayChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[121], frame[122], frame[123], frame[124]});
        int dayChargeSec = (int) (dayChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4400, ByteUtils.intToBytes(dayChargeSec));

        int dayDisChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[125], frame[126], frame[127], frame[128]});
        int dayDisChargeSec = (int) (dayDisChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4401, ByteUtils.intToBytes(dayDisChargeSec));

        int monthChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[129], frame[130], frame[131], frame[132]});
        int monthChargeSec = (int) (monthChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4402, ByteUtils.intToBytes(monthChargeSec));

        int monthDisChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[133], frame[134], frame[135], frame[136]});
        int monthDisChargeSec = (int) (monthDisChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4403, ByteUtils.intToBytes(monthDisChargeSec));

        int yearChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[137], frame[138], frame[139], frame[140]});
        int yearChargeSec = (int) (yearChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4404, ByteUtils.intToBytes(yearChargeSec));

        int yearDisChargeRaw = ByteUtils.bytesToInt(new byte[]{frame[141], frame[142], frame[143], frame[144]});
        int yearDisChargeSec = (int) (yearDisChargeRaw * 0.1 * 3600);
        swapValue(deviceState, registerValues, 4405, ByteUtils.intToBytes(yearDisChargeSec));

        // syncChanged receives this frame's values only after every register has been written, and
        // runs before the rows are saved.
        syncChanged(registerValues, deviceId);
        // Both tables are saved on every summary frame. 30 * 60 = 1800 is the interval passed for
        // pcs_day and 15 the one for pcs_minute; how the interval is used is left to updateDayTable
        // and updateMinuteTable.
        saveRecord(true, "pcs_day", deviceId, 30 * 60);
        saveRecord(false, "pcs_minute", deviceId, 15);
    }

    // -------------------- parseStatusFrame (0x6C) --------------------
    public final void parseStatusFrame(int deviceId, byte[] frame) {
        // Unlike the summary parser, this one keeps no scratch map. A missing state map skips the
        // bit groups, the version labels, the system status and the record saves alike.
        HashMap<Integer, byte[]> deviceState = dataByDevice.get(deviceId);
        if (deviceState == null) return;

        short groupIBits = ByteUtils.bytesToShort(new byte[]{frame[17], frame[18]});
        applyStateBitsI(deviceId, groupIBits);
        short groupJBits = ByteUtils.bytesToShort(new byte[]{frame[19], frame[20]});
        applyStateBitsJ(deviceId, groupJBits);
        short groupKBits = ByteUtils.bytesToShort(new byte[]{frame[21], frame[22]});
        applyStateBitsK(deviceId, groupKBits);
        short groupLBits = ByteUtils.bytesToShort(new byte[]{frame[23], frame[24]});
        applyStateBitsL(deviceId, groupLBits);
        short groupMBits = ByteUtils.bytesToShort(new byte[]{frame[25], frame[26]});
        applyStateBitsM(deviceId, groupMBits);
        short groupNBits = ByteUtils.bytesToShort(new byte[]{frame[27], frame[28]});
        applyStateBitsN(deviceId, groupNBits);
        short groupOBits = ByteUtils.bytesToShort(new byte[]{frame[29], frame[30]});
        applyStateBitsO(deviceId, groupOBits);
        ByteUtils.bytesToShort(new byte[]{frame[31], frame[32]});
        short groupPBits = ByteUtils.bytesToShort(new byte[]{frame[33], frame[34]});
        applyStateBitsP(deviceId, groupPBits);
        short groupQBits = ByteUtils.bytesToShort(new byte[]{frame[35], frame[36]});
        applyStateBitsQ(deviceId, groupQBits);

        // Builds a version label from bytes 51-54 as V, N, B and D parts, each the byteToHex text
        // of one byte, and files it under this deviceId.
        String pcsInfo = "V" + ByteUtils.byteToHex(frame[51]) + ".N" + ByteUtils.byteToHex(frame[52]) +
                ".B" + ByteUtils.byteToHex(frame[53]) + ".D" + ByteUtils.byteToHex(frame[54]);
        updateDevTree(deviceId, pcsInfo);

        // Only the low byte of deviceId is used for the lookups below, so deviceId 0x102 gives key
        // 0x02.
        int key = deviceId & 0xFF;
        // The control device is looked up once here and reused further down for the system status.
        // A non-null entry at 0x5D00 that is not a ControlDevice makes this cast throw
        // ClassCastException.
        ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                .get(0x5D00);
        // Only the device whose key is 0 pushes pendingCommands to the control device and
        // publishes the version from bytes 63-66 under 0x5D00. Status frames from other devices
        // never touch the control device's version.
        if (controlDevice != null && key == 0x00) {
            controlDevice.syncPendingCommands(0x5E, pendingCommands);
            String controlInfo = "V" + ByteUtils.byteToHex(frame[63]) + ".N" + ByteUtils.byteToHex(frame[64]) +
                    ".B" + ByteUtils.byteToHex(frame[65]) + ".D" + ByteUtils.byteToHex(frame[66]);
            updateDevTree(0x5D00, controlInfo);
        }

        // Each device has its own router key, 0x7500 plus its low address byte, so deviceId 3
        // gives 0x7503. The version from bytes 55-58 is filed only when a router exists under that
        // key.
        int infoKey = key + 0x7500;
        CanDataRouter infoRouter = (CanDataRouter) MainService.getInstance().getDevices().get(infoKey);
        if (infoRouter != null) {
            String infoInfo = "V" + ByteUtils.byteToHex(frame[55]) + ".N" + ByteUtils.byteToHex(frame[56]) +
                    ".B" + ByteUtils.byteToHex(frame[57]) + ".D" + ByteUtils.byteToHex(frame[58]);
            updateDevTree(infoKey, infoInfo);
        }

        // The cast keeps the low 8 bits, so this is the same test as key == 0x00 above. For that
        // device bytes 77-82 are read as three words and passed to updateSystemStatus, so its
        // status frame needs at least 83 bytes.
        byte addr = (byte) deviceId;
        if (addr == 0x00) {
            short soc = ByteUtils.bytesToShort(new byte[]{frame[77], frame[78]});
            short soh = ByteUtils.bytesToShort(new byte[]{frame[79], frame[80]});
            short ebox = ByteUtils.bytesToShort(new byte[]{frame[81], frame[82]});
            if (controlDevice != null) controlDevice.updateSystemStatus(soc, soh, ebox);
        }
        // Status frames save the same two tables with the same intervals as summary frames. The
        // rows come from the device state map, not from this frame's bytes.
        saveRecord(true, "pcs_day", deviceId, 30 * 60);
        saveRecord(false, "pcs_minute", deviceId, 15);
    }

    // -------------------- saveRecord --------------------
    public final void saveRecord(boolean dayTable, String table, int deviceId, int interval) {
        // Reads straight from the device state map, so a row reflects whatever the last summary
        // frame stored. No row is written when the map is missing.
        HashMap<Integer, byte[]> deviceState = dataByDevice.get(deviceId);
        if (deviceState == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Walks only 0x1100-0x1135, so State and workMode (0x1136, 0x1137) have names but are not
        // put into the row.
        for (int regId = 0x1100; regId <= 0x1135; regId++) {
            if (registerNames.get(regId) != null) {
                // This expects an entry for every named register in the range, as fillTypeOne
                // creates. A missing entry throws NullPointerException here.
                int length = deviceState.get(regId).length;
                // A width other than 1, 2 or 4 leaves the value at 0.
                int value = 0;
                // 按寄存器字节长度解析数值
                if (length == 1) {
                    // A single byte is sign-extended, so 0xFF is saved as -1.
                    value = deviceState.get(regId)[0];
                } else if (length == 2) {
                    // The short is widened with its sign, so a two-byte value at or above 0x8000
                    // is saved as a negative number.
                    value = ByteUtils.bytesToShort(deviceState.get(regId));
                } else if (length == 4) {
                    value = ByteUtils.bytesToInt(deviceState.get(regId));
                }
                // Column names come from registerNames, the same names getStringList and getNames
                // list after id, sub and timestamp.
                values.put(registerNames.get(regId), Integer.valueOf(value));
            }
        }
        // dayTable only chooses which table method receives the values; the table name and
        // interval pass through unchanged.
        if (dayTable) {
            updateDayTable(table, deviceId, values, interval);
        } else {
            updateMinuteTable(table, deviceId, values, interval);
        }
    }

    // -------------------- applyStateBits (差异检查) --------------------

    public final void applyStateBitsI(int deviceId, short currentBits) {
        // Fault records go through the config handler stored under (short) 0xFFFF, which boxes to
        // a Short of -1. Without that handler the method returns before updating lastGroupIBits,
        // so the change is still seen on the next frame after the handler appears.
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        // A device seen for the first time starts from 0. Every set bit with codes in its first
        // status word therefore counts as a rise and is recorded, and the same happens after
        // release empties the maps.
        short lastBit = lastGroupIBits.containsKey(deviceId) ?
                lastGroupIBits.get(deviceId) : 0;
        // One timestamp is taken per call and shared by every record and pending entry the call
        // makes.
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            // While dayCounter is above 1, bit 0 makes no record or pending entry; when set, it
            // only removes the pending 0x2D50 entry for this device. With dayCounter at 1 or less,
            // bit 0 follows the normal rise and fall rule. buildPacket and onUpdateEvent refresh
            // dayCounter.
            if (offset == 0x00 && dayCounter > 0x01) {
                int currentVal = (currentBits >> offset) & 0x01;
                if (currentVal == 0x01) {
                    removePending(registerCodesI[offset * 2], deviceId + 0x01);
                }
                continue;
            }
            // The short is sign-extended when shifted, but masking with 1 still yields the bit at
            // this offset for all 16 offsets. The XOR with the stored word flags rises and falls
            // alike.
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                // A zero in either slot skips the bit in both directions. The new word is still
                // stored after the loop, so this change is not seen again.
                if (registerCodesI[offset * 2] == 0x0000 || registerCodesI[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                // On a rise the raise code from the even slot is both recorded and added as
                // pending. For example, bit 3 rising for deviceId 0 records 0x2D66 for address 1
                // with group 0.
                if (currentVal == 0x01) {
                    // Records and pending keys use deviceId + 1, the same 1-based address
                    // buildPacket puts in its frames.
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesI[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesI[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesI[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesI[offset * 2])
                    );
                } else {
                    // On a fall the clear code from the odd slot is recorded, but the pending
                    // entry is removed by the raise code, since that is the code addPending used.
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesI[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesI[offset * 2 + 0x01])
                    );
                    removePending(registerCodesI[offset * 2], deviceId + 0x01);
                }
                // Every reported change, rise or fall, ends in one saveFaultRecord call carrying
                // the encoded record and this call's timestamp.
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        // The word is stored after the loop even when every changed bit was skipped, so the next
        // call compares against this frame.
        lastGroupIBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same rise and fall handling as applyStateBitsI, without the bit-0 exception, for
     * the word at offsets 19-20. It uses lastGroupJBits and registerCodesJ.
     */
    public final void applyStateBitsJ(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupJBits.containsKey(deviceId) ?
                lastGroupJBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesJ[offset * 2] == 0x0000 || registerCodesJ[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesJ[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesJ[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesJ[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesJ[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesJ[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesJ[offset * 2 + 0x01])
                    );
                    removePending(registerCodesJ[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupJBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 21-22, with lastGroupKBits and
     * registerCodesK. Only bits that have a full pair of codes produce records.
     */
    public final void applyStateBitsK(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupKBits.containsKey(deviceId) ?
                lastGroupKBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesK[offset * 2] == 0x0000 || registerCodesK[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesK[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesK[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesK[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesK[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesK[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesK[offset * 2 + 0x01])
                    );
                    removePending(registerCodesK[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupKBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 23-24. Only bits 0-4 have codes in
     * registerCodesL, so the upper eleven bits change only the stored word.
     */
    public final void applyStateBitsL(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupLBits.containsKey(deviceId) ?
                lastGroupLBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesL[offset * 2] == 0x0000 || registerCodesL[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesL[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesL[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesL[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesL[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesL[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesL[offset * 2 + 0x01])
                    );
                    removePending(registerCodesL[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupLBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 25-26, with lastGroupMBits. Only bits
     * 0-3 can produce records.
     */
    public final void applyStateBitsM(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupMBits.containsKey(deviceId) ?
                lastGroupMBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesM[offset * 2] == 0x0000 || registerCodesM[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesM[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesM[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesM[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesM[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesM[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesM[offset * 2 + 0x01])
                    );
                    removePending(registerCodesM[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupMBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 27-28, with lastGroupNBits. Bit 10 is
     * the only bit with a zero pair.
     */
    public final void applyStateBitsN(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupNBits.containsKey(deviceId) ?
                lastGroupNBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesN[offset * 2] == 0x0000 || registerCodesN[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesN[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesN[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesN[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesN[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesN[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesN[offset * 2 + 0x01])
                    );
                    removePending(registerCodesN[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupNBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 29-30, plus one side effect on the
     * control device for bit 10.
     */
    public final void applyStateBitsO(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupOBits.containsKey(deviceId) ?
                lastGroupOBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesO[offset * 2] == 0x0000 || registerCodesO[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesO[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesO[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesO[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesO[offset * 2])
                    );
                    // Bit 10 rising (0x2DF6/0x2DF7) also calls handlePcsAlarm on the control
                    // device, after addPending and before the fault record is saved. The fall of
                    // bit 10 has no matching call.
                    if (offset == 0x0A) {
                        ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                                .get(0x5D00);
                        if (controlDevice != null) {
                            controlDevice.handlePcsAlarm();
                        }
                    }
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesO[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesO[offset * 2 + 0x01])
                    );
                    removePending(registerCodesO[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupOBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 33-34, with lastGroupPBits. Only bits
     * 0-3 have codes.
     */
    public final void applyStateBitsP(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupPBits.containsKey(deviceId) ?
                lastGroupPBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesP[offset * 2] == 0x0000 || registerCodesP[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesP[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesP[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesP[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesP[offset * 2])
                    );
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesP[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesP[offset * 2 + 0x01])
                    );
                    removePending(registerCodesP[offset * 2], deviceId + 0x01);
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupPBits.put(deviceId, currentBits);
    }

    /**
     * Uses the same edge handling for the word at offsets 35-36, plus control-device fault state
     * tied to bit 5.
     */
    public final void applyStateBitsQ(int deviceId, short currentBits) {
        DeviceConfigHandler confList = (DeviceConfigHandler) MainService.getInstance().getConfigHandlers()
                .get((short) 0xFFFF);
        if (confList == null) {
            return;
        }
        short lastBit = lastGroupQBits.containsKey(deviceId) ?
                lastGroupQBits.get(deviceId) : 0;
        int timeStampNow = confList.getTimeSeconds();
        for (int offset = 0; offset < 16; offset++) {
            int currentVal = (currentBits >> offset) & 0x01;
            int lastVal = (lastBit >> offset) & 0x01;
            int diff = currentVal ^ lastVal;
            if (diff == 0x01) {
                if (registerCodesQ[offset * 2] == 0x0000 || registerCodesQ[offset * 2 + 0x01] == 0x0000) {
                    continue;
                }
                byte[] record;
                if (currentVal == 0x01) {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesQ[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesQ[offset * 2])
                    );
                    addPending(
                            timeStampNow,
                            registerCodesQ[offset * 2],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesQ[offset * 2])
                    );
                    // Bit 5 (0x2D5C/0x2D5D) rising sets the control device's fault state for this
                    // device. It passes the zero-based deviceId, while records and pending keys
                    // use deviceId + 1.
                    if (offset == 0x05) {
                        ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                                .get(0x5D00);
                        if (controlDevice != null) {
                            controlDevice.setPcsFaultState(deviceId, true);
                        }
                    }
                } else {
                    record = buildAndEncode(
                            timeStampNow,
                            registerCodesQ[offset * 2 + 0x01],
                            deviceId + 0x01,
                            getRegisterGroup(registerCodesQ[offset * 2 + 0x01])
                    );
                    removePending(registerCodesQ[offset * 2], deviceId + 0x01);
                    // The matching fall clears that state. A fall that arrives while the config
                    // handler is missing is handled on a later frame, because the stored word is
                    // not updated on that early return.
                    if (offset == 0x05) {
                        ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                                .get(0x5D00);
                        if (controlDevice != null) {
                            controlDevice.setPcsFaultState(deviceId, false);
                        }
                    }
                }
                confList.saveFaultRecord(
                        timeStampNow,
                        0x5D00,
                        0x01,
                        0x01,
                        record
                );
                continue;
            }
        }
        lastGroupQBits.put(deviceId, currentBits);
    }

    // -------------------- initRegisterNames --------------------
    public final void initRegisterNames() {
        registerNames.put(0x1100, "totalPower");
        registerNames.put(0x1101, "totalAppaPower");
        registerNames.put(0x1102, "totalAppaInAcPower");
        registerNames.put(0x1103, "freq");
        registerNames.put(0x1104, "powerFactor");
        registerNames.put(0x1105, "powerFactorA");
        registerNames.put(0x1106, "powerFactorB");
        registerNames.put(0x1107, "powerFactorC");
        registerNames.put(0x1108, "powerA");
        registerNames.put(0x1109, "powerB");
        registerNames.put(0x110A, "powerC");
        registerNames.put(0x110B, "appaPowerA");
        registerNames.put(0x110C, "appaPowerB");
        registerNames.put(0x110D, "appaPowerC");
        registerNames.put(0x110E, "inAcPowerA");
        registerNames.put(0x110F, "inAcPowerB");
        registerNames.put(0x1110, "inAcPowerC");
        registerNames.put(0x1111, "dcVol");
        registerNames.put(0x1112, "dcCur");
        registerNames.put(0x1113, "dcPower");
        registerNames.put(0x1114, "volA");
        registerNames.put(0x1115, "volB");
        registerNames.put(0x1116, "volC");
        registerNames.put(0x1117, "curA");
        registerNames.put(0x1118, "curB");
        registerNames.put(0x1119, "curC");
        registerNames.put(0x111A, "leakCur");
        registerNames.put(0x111B, "balanceCur");
        registerNames.put(0x111C, "tempA1");
        registerNames.put(0x111D, "tempB1");
        registerNames.put(0x111E, "tempC1");
        registerNames.put(0x111F, "tempD1");
        registerNames.put(0x1120, "tempD2");
        registerNames.put(0x1121, "tempU1");
        registerNames.put(0x1122, "tempX1");
        registerNames.put(0x1123, "tempBlan1");
        registerNames.put(0x1124, "tempMax");
        registerNames.put(0x1125, "totalRunTime");
        registerNames.put(0x1126, "totalChargeKWH");
        registerNames.put(0x1127, "totalDisChargeKWH");
        registerNames.put(0x1128, "totalChargeTime");
        registerNames.put(0x1129, "totalDisChargeTime");
        registerNames.put(0x112A, "dayChargeKWH");
        registerNames.put(0x112B, "dayDisChargeKWH");
        registerNames.put(0x112C, "monthChargeKWH");
        registerNames.put(0x112D, "monthDisChargeKWH");
        registerNames.put(0x112E, "yearChargeKWH");
        registerNames.put(0x112F, "yearDisChargeKWH");
        registerNames.put(0x1130, "dayChargeTime");
        registerNames.put(0x1131, "dayDisChargeTime");
        registerNames.put(0x1132, "monthChargeTime");
        registerNames.put(0x1133, "monthDisChargeTime");
        registerNames.put(0x1134, "yearChargeTime");
        registerNames.put(0x1135, "yearDisChargeTime");
        registerNames.put(0x1136, "State");
        registerNames.put(0x1137, "workMode");
    }

    // -------------------- onConnectChanged --------------------
    @Override
    public void onConnectChanged(int deviceId, int groupId, boolean connected) {
        // Only a disconnect acts. collectValues runs with 0x01, 0x00 and 0x02 in that order, and
        // then 0x1000 is set, both for groupId rather than deviceId. A connect leaves the state as
        // it was.
        if (!connected) {
            collectValues(0x01, groupId);
            collectValues(0x00, groupId);
            collectValues(0x02, groupId);
            putData(groupId, 0x1000, new byte[]{(byte) 0x00});
        }
    }

    @Override
    public void saveFiles() {
        // saveFiles only hands pendingCommands to the control device under 0x5E, and does nothing
        // when no control device is registered at 0x5D00.
        ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                .get(0x5D00);
        if (controlDevice != null) {
            controlDevice.syncPendingCommands(0x5E, pendingCommands);
        }
    }

    @Override
    public void release() {
        // super.release runs first. Clearing instance afterwards makes the next getInstance build
        // a new object with empty lastGroup maps, so its first status frame reports every set bit
        // again.
        super.release();
        instance = null;
    }

    // -------------------- handleOtherMessage --------------------
    @Override
    public void handleOtherMessage(Message msg) {
        int what = msg.what;
    }

    // -------------------- onMapUpdate --------------------
    @Override
    public void onMapUpdate(HashMap<Integer, String> svcMap) {
        // Adds service keys 0x5E0000 + regId, so 0x1100 gives 0x5E1100 for totalPower. The loop
        // runs through 0x1137, so unlike saveRecord it includes State and workMode; existing
        // entries with the same keys are overwritten.
        for (int regId = 0x1100; regId <= 0x1137; regId++) {
            if (registerNames.get(regId) != null) {
                svcMap.put(0x5E0000 + regId, registerNames.get(regId));
            }
        }
    }

    // -------------------- getRegisterGroup --------------------
    public byte getRegisterGroup(short reg) {
        // Codes 0x2D62-0x2E1B give group 0, and any other code, including the 0x2D50-0x2D5D codes
        // used in several tables, gives 1. The bounds fit in a positive short, so the signed
        // comparison is exact. Zero codes never reach this method because the callers skip them
        // first.
        if (reg >= 0x2D62 && reg <= 0x2E1B) {
            return 0x00;
        }
        return 0x01;
    }

    // -------------------- sendHeartbeat --------------------
    public final void sendHeartbeat(byte deviceAddr) {
        // Queues a one-item block starting at 0x0100 under key 0x5E0000 + (address << 8) + 2, so
        // address 3 gives 0x5E0302. The 94 passed to RegisterBlock is 0x5E, the same prefix.
        List<AttributeItem> attrList = new ArrayList<>();
        AttributeItem attr0200H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        attrList.add(attr0200H);
        RegisterBlock block = new RegisterBlock(
                (short) 94,
                deviceAddr,
                (short) 0x0100,
                (short) attrList.size(),
                attrList
        );
        // The byte address is sign-extended before the shift, so addresses 0x80 and above give
        // keys below 0x5E0000; for example, 0x80 gives 0x5D8002.
        PacketSender.getInstance().putRegisterBlock((0x5E0000 + 0x02 + (deviceAddr << 8)), block);
    }

    // -------------------- sendRegisterRequest --------------------
    public final void sendRegisterRequest(byte deviceAddr) {
        // block0 starts at 0x1000 and holds three items whose fourth argument is 1, 2 and 2. It is
        // queued under the key with low byte 0x00, beside the heartbeat's 0x02.
        List<AttributeItem> itemsType0 = new ArrayList<>();
        AttributeItem item1_0200H = new AttributeItem(false, 4, 0x00, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item2_0200H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item3_0200H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        itemsType0.add(item1_0200H);
        itemsType0.add(item2_0200H);
        itemsType0.add(item3_0200H);
        RegisterBlock block0 = new RegisterBlock(
                (short) 94,
                deviceAddr,
                (short) 0x1000,
                (short) itemsType0.size(),
                itemsType0
        );
        PacketSender.getInstance().putRegisterBlock(0x5E0000 + (deviceAddr << 8), block0);

        // block1 holds 56 items: 37 with fourth argument 2, then 17 with 4, then 2 with 1. These
        // are the same counts and widths fillTypeOne gives 0x1100-0x1137. The list order sets each
        // item's position, so adding or dropping an add shifts every later item.
        List<AttributeItem> itemsType1 = new ArrayList<>();
        AttributeItem item1_8032H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8032.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item2_8045H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8045.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item3_8036H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8036.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item4_0022H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_0022.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item5_FFF1H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFF1.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item6_FFF1H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFF1.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item7_FFF1H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFF1.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item8_FFF1H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_FFF1.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item9_8032H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8032.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item10_8032H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8032.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item11_8032H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8032.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item12_8045H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8045.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item13_8045H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8045.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item14_8045H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8045.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item15_8036H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8036.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item16_8036H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8036.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item17_8036H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8036.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item18_8001H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8001.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item19_8011H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8011.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item20_8032H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8032.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item21_8001H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8001.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item22_8001H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8001.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item23_8001H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8001.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item24_8011H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8011.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item25_8011H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8011.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item26_8011H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8011.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item27_8014H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8014.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item28_8012H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8012.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item29_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item30_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item31_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item32_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item33_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item34_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item35_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item36_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item37_8041H = new AttributeItem(false, 4, 0x00, 2, CommandCodes.CODE_8041.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item38_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item39_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item40_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item41_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item42_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item43_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item44_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item45_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item46_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item47_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item48_809BH = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_809B.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item50_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item51_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item52_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item53_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item54_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item55_87H = new AttributeItem(false, 4, 0x00, 4, CommandCodes.CODE_0087.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item56_FFFFH = new AttributeItem(false, 4, 0x00, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        AttributeItem item57_FFFFH = new AttributeItem(false, 4, 0x00, 1, CommandCodes.CODE_FFFF_COPY.shortValue(), 0x00, 0x00, 0x00);
        itemsType1.add(item1_8032H);
        itemsType1.add(item2_8045H);
        itemsType1.add(item3_8036H);
        itemsType1.add(item4_0022H);
        itemsType1.add(item5_FFF1H);
        itemsType1.add(item6_FFF1H);
        itemsType1.add(item7_FFF1H);
        itemsType1.add(item8_FFF1H);
        itemsType1.add(item9_8032H);
        itemsType1.add(item10_8032H);
        itemsType1.add(item11_8032H);
        itemsType1.add(item12_8045H);
        itemsType1.add(item13_8045H);
        itemsType1.add(item14_8045H);
        itemsType1.add(item15_8036H);
        itemsType1.add(item16_8036H);
        itemsType1.add(item17_8036H);
        itemsType1.add(item18_8001H);
        itemsType1.add(item19_8011H);
        itemsType1.add(item20_8032H);
        itemsType1.add(item21_8001H);
        itemsType1.add(item22_8001H);
        itemsType1.add(item23_8001H);
        itemsType1.add(item24_8011H);
        itemsType1.add(item25_8011H);
        itemsType1.add(item26_8011H);
        itemsType1.add(item27_8014H);
        itemsType1.add(item28_8012H);
        itemsType1.add(item29_8041H);
        itemsType1.add(item30_8041H);
        itemsType1.add(item31_8041H);
        itemsType1.add(item32_8041H);
        itemsType1.add(item33_8041H);
        itemsType1.add(item34_8041H);
        itemsType1.add(item35_8041H);
        itemsType1.add(item36_8041H);
        itemsType1.add(item37_8041H);
        itemsType1.add(item38_87H);
        itemsType1.add(item39_809BH);
        itemsType1.add(item40_809BH);
        itemsType1.add(item41_809BH);
        itemsType1.add(item42_809BH);
        itemsType1.add(item43_809BH);
        itemsType1.add(item44_809BH);
        itemsType1.add(item45_809BH);
        itemsType1.add(item46_809BH);
        itemsType1.add(item47_809BH);
        itemsType1.add(item48_809BH);
        itemsType1.add(item50_87H);
        itemsType1.add(item51_87H);
        itemsType1.add(item52_87H);
        itemsType1.add(item53_87H);
        itemsType1.add(item54_87H);
        itemsType1.add(item55_87H);
        itemsType1.add(item56_FFFFH);
        itemsType1.add(item57_FFFFH);
        // The item count is taken from the list size, 56, cast to short, and the block is queued
        // under the key with low byte 0x01.
        RegisterBlock block1 = new RegisterBlock(
                (short) 94,
                deviceAddr,
                (short) 0x1100,
                (short) itemsType1.size(),
                itemsType1
        );
        PacketSender.getInstance().putRegisterBlock(0x5E0000 + 0x01 + (deviceAddr << 8), block1);
    }

    // -------------------- handleDataSetControl --------------------
    @Override
    public byte[] handleDataSetControl(int dataType, int deviceId, int controlCode, byte[] params, byte[] payload, HashMap<Integer, byte[]> response) {
        // 空实现
        return null;
    }

    @Override
    public boolean isDeviceOnline(int deviceId) {
        // Every deviceId is reported as offline.
        return false;
    }

    // -------------------- onDeviceChanged --------------------
    @Override
    public void onDeviceChanged(int deviceId) {
        // 空实现
    }

    // -------------------- buildPacket --------------------
    @Override
    public CanCommand buildPacket(int deviceId, int code) {
        // This runs for every code before the code check, so even a call that returns null sets
        // 0x1000 to 0xFF for this deviceId.
        putData(deviceId, 0x1000, new byte[]{(byte) 0xFF});
        if (code == 0x5D00) {
            ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                    .get(0x5D00);
            if (controlDevice != null) {
                // dayCounter takes the first byte of the control device's 0x012C value and is
                // re-read before each poll. With no control device registered, it keeps its
                // previous value.
                dayCounter = controlDevice.getData(0x5D00, 0x012C)[0];
            }
            // Devices are polled at address deviceId + 1 up to dayCounter. With dayCounter 3,
            // deviceIds 0-2 give addresses 1-3, while deviceId 3 gives 4 > 3 and returns null. The
            // cast wraps, so deviceId 127 gives -128, which is below any non-negative dayCounter.
            byte nextAddr = (byte) (deviceId + 0x01);
            if (nextAddr > dayCounter) return null;
            // The eight bytes are the address, 0x03, 0x01 0xF4 and 0x00 0x57, followed by two zero
            // bytes; encodeChecksum then receives the whole array.
            byte[] frame = new byte[]{nextAddr, 0x03, 0x01, (byte) 0xF4, 0x00, 0x57, 0x00, 0x00};
            encodeChecksum(frame);
            CanCommand command = new CanCommand();
            command.setData(frame);
            command.setTimeout(150);
            return command;
        }
        return null;
    }

    // -------------------- onUpdateEvent --------------------
    @Override
    public void onUpdateEvent(int deviceId, int code) {
        if (code == 0x5D00) {
            ControlDevice controlDevice = (ControlDevice) MainService.getInstance().getDevices()
                    .get(0x5D00);
            if (controlDevice != null) {
                dayCounter = controlDevice.getData(0x5D00, 0x012C)[0];
            }
            // This uses the same 1-based address walk and dayCounter limit as buildPacket.
            byte nextAddr = (byte) (deviceId + 0x01);
            if (nextAddr > dayCounter) return;
            // The bytes after 0x03 are 0x02 0x3B and 0x00 0x36. Unlike buildPacket, the frame is
            // sent at once with sendRaw to 0x5D00 instead of being returned as a command.
            byte[] frame = new byte[]{nextAddr, 0x03, 0x02, 0x3B, 0x00, 0x36, 0x00, 0x00};
            encodeChecksum(frame);
            sendRaw(0x5D00, 0x01, frame, 50);
        }
    }

    // -------------------- getDeviceId --------------------
    @Override
    public Integer getDeviceId(int portId) {
        return null;
    }

    @Override
    public List<Byte> getByteListFor(int primaryKey){
        // Same address rule as the poll frame: deviceId + 1.
        List<Byte> list = new ArrayList<>();
        // The byte cast wraps, so primaryKey 255 gives 0.
        list.add((byte) (primaryKey + 1));
        return list;
    }

    // -------------------- getPrimaryKey --------------------
    @Override
    public Integer getPrimaryKey() {
        // 0x1000 is the register that fillTypeZero and buildPacket set to 0xFF and that
        // onConnectChanged sets to 0x00.
        return 0x1000;
    }

    @Override
    public List<String> getStringList(){
        // The list holds id, sub and timestamp, then one name per register 0x1100-0x1137 in id
        // order, then flag: 3 + 56 + 1 = 60 entries. saveRecord keys row values by registerNames,
        // so a name changed there and not here gives a value for a column these lists lack.
        List<String>list = new ArrayList<>();
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("totalPower");
        list.add("totalAppaPower");
        list.add("totalAppaInAcPower");
        list.add("freq");
        list.add("powerFactor");
        list.add("powerFactorA");
        list.add("powerFactorB");
        list.add("powerFactorC");
        list.add("powerA");
        list.add("powerB");
        list.add("powerC");
        list.add("appaPowerA");
        list.add("appaPowerB");
        list.add("appaPowerC");
        list.add("inAcPowerA");
        list.add("inAcPowerB");
        list.add("inAcPowerC");
        list.add("dcVol");
        list.add("dcCur");
        list.add("dcPower");
        list.add("volA");
        list.add("volB");
        list.add("volC");
        list.add("curA");
        list.add("curB");
        list.add("curC");
        list.add("leakCur");
        list.add("balanceCur");
        list.add("tempA1");
        list.add("tempB1");
        list.add("tempC1");
        list.add("tempD1");
        list.add("tempD2");
        list.add("tempU1");
        list.add("tempX1");
        list.add("tempBlan1");
        list.add("tempMax");
        list.add("totalRunTime");
        list.add("totalChargeKWH");
        list.add("totalDisChargeKWH");
        list.add("totalChargeTime");
        list.add("totalDisChargeTime");
        list.add("dayChargeKWH");
        list.add("dayDisChargeKWH");
        list.add("monthChargeKWH");
        list.add("monthDisChargeKWH");
        list.add("yearChargeKWH");
        list.add("yearDisChargeKWH");
        list.add("dayChargeTime");
        list.add("dayDisChargeTime");
        list.add("monthChargeTime");
        list.add("monthDisChargeTime");
        list.add("yearChargeTime");
        list.add("yearDisChargeTime");
        list.add("State");
        list.add("workMode");
        list.add("flag");
        return list;
    }

    @Override
    public String getStringValue(){
        // This is the table name both parsers pass to saveRecord's day branch.
        return "pcs_day";
    }

    @Override
    public String getTextValue(){
        // This is the table name both parsers pass to saveRecord's minute branch.
        return "pcs_minute";
    }

    @Override
    public List<String> getNames(){
        // The list is identical to getStringList entry for entry, so the two must be changed
        // together.
        List<String>list = new ArrayList<>();
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("totalPower");
        list.add("totalAppaPower");
        list.add("totalAppaInAcPower");
        list.add("freq");
        list.add("powerFactor");
        list.add("powerFactorA");
        list.add("powerFactorB");
        list.add("powerFactorC");
        list.add("powerA");
        list.add("powerB");
        list.add("powerC");
        list.add("appaPowerA");
        list.add("appaPowerB");
        list.add("appaPowerC");
        list.add("inAcPowerA");
        list.add("inAcPowerB");
        list.add("inAcPowerC");
        list.add("dcVol");
        list.add("dcCur");
        list.add("dcPower");
        list.add("volA");
        list.add("volB");
        list.add("volC");
        list.add("curA");
        list.add("curB");
        list.add("curC");
        list.add("leakCur");
        list.add("balanceCur");
        list.add("tempA1");
        list.add("tempB1");
        list.add("tempC1");
        list.add("tempD1");
        list.add("tempD2");
        list.add("tempU1");
        list.add("tempX1");
        list.add("tempBlan1");
        list.add("tempMax");
        list.add("totalRunTime");
        list.add("totalChargeKWH");
        list.add("totalDisChargeKWH");
        list.add("totalChargeTime");
        list.add("totalDisChargeTime");
        list.add("dayChargeKWH");
        list.add("dayDisChargeKWH");
        list.add("monthChargeKWH");
        list.add("monthDisChargeKWH");
        list.add("yearChargeKWH");
        list.add("yearDisChargeKWH");
        list.add("dayChargeTime");
        list.add("dayDisChargeTime");
        list.add("monthChargeTime");
        list.add("monthDisChargeTime");
        list.add("yearChargeTime");
        list.add("yearDisChargeTime");
        list.add("State");
        list.add("workMode");
        list.add("flag");
        return list;
    }

    @Override
    public List<DataItem> getIdList(){
        List<DataItem> items = new ArrayList<>();
        // One item, starting at 0x1100 with count 56, covers 0x1100-0x1137 (0x1137 - 0x1100 + 1 =
        // 56).
        items.add(new DataItem(0x1100, 56));
        return items;
    }

    @Override
    public HashMap<String, String> getStringMap(){
        HashMap<String,String>lists = new HashMap<>();
        // Both tables are created with the same four columns: an integer primary key id, sub and
        // timestamp defaulting to 0, and flag defaulting to 1. IF NOT EXISTS leaves an existing
        // table as it is.
        String pcs_day = "CREATE TABLE IF NOT EXISTS pcs_day (id integer primary key," +
                "sub integer  default 0," +
                "timestamp integer default 0," +
                "flag integer  default 1);";
        lists.put("pcs_day",pcs_day);
        String pcs_minute = "CREATE TABLE IF NOT EXISTS pcs_minute (id integer primary key," +
                "sub integer  default 0," +
                "timestamp integer default 0," +
                "flag integer  default 1);";
        lists.put("pcs_minute",pcs_minute);
        return lists;
    }

    // -------------------- getTypeMap --------------------
    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        // Callers receive null, not an empty map.
        return null;
    }

    @Override
    public HashMap<String, Integer> getIntMap(){
        HashMap<String, Integer> maps = new HashMap<>();
        // Both values scale with seqCounter, and the minute value is 1440 times the day value
        // (1051200 / 730). The int product for pcs_minute wraps once seqCounter exceeds 2042,
        // since 2043 * 1051200 is greater than 2^31 - 1.
        maps.put("pcs_day", seqCounter*730);
        maps.put("pcs_minute",seqCounter*1051200);
        return maps;
    }

}
