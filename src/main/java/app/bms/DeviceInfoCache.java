/*
 * Supplies the cached registers and device-tree entry for one bus unit, kept as a process-wide
 * singleton. fillTypeZero and fillTypeOne size the cache buffers that sendInitPackets then
 * describes to PacketSender as two register blocks: 0x1000, with attribute lengths 1 and 110, and
 * 0x1100, with one 30-byte field that fillTypeOne fills from a serial file. sendDeviceTree reads
 * that serial back from the cache under device key 0x4E00 and publishes it together with the build
 * string. onSwitchChanged re-sends both blocks for a new id, and release clears the singleton.
 */
package app.bms;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;
import com.tbb.comliba7.service.MainService;
import app.protocol.AttributeItem;
import app.protocol.CanCommand;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;
import app.protocol.RegisterBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceInfoCache extends DeviceStateBase {

    public static volatile DeviceInfoCache instance = null;

    public DeviceInfoCache(Context context) {
        super(context);

        dayCounter = 1;

    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and once one exists the context passed on later calls is ignored.
     */
    public static DeviceInfoCache getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfoCache.class) {
                if (instance == null) {
                    instance = new DeviceInfoCache(context);
                }
            }
        }

        return instance;
    }

    @Override
    public Integer getDeviceId(int ind) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getTypeMap() {
        return null;
    }

    @Override
    public CanCommand buildPacket(int record, int register) {
        return null;
    }

    @Override
    public Integer getPrimaryKey() {
        return null;
    }

    @Override
    public void onConnectChanged(int ip, int address, boolean isConnected) {

    }

    @Override
    public List<Byte> getByteListFor(int did) {
        return null;
    }

    @Override
    public void onDeviceChanged(int did) {

    }

    @Override
    public byte[] handleDataSetControl(int port, int address, int dataIndex, byte[] data, byte[] seq, HashMap<Integer, byte[]> deviceBuffer) {
        return null;
    }

    @Override
    public void fillTypeZero(int did, HashMap<Integer, byte[]> tData) {
        // Key 0x1000 gets 1 byte and 0x1001 gets 110 bytes, matching the lengths of the two
        // attributes that sendInitPackets registers under register 0x1000.
        tData.put(4096, new byte[1]);
        tData.put(4097, new byte[110]);
    }

    @Override
    public void fillTypeThree(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void fillTypeTwo(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void fillTypeOne(int did, HashMap<Integer, byte[]> tData) {

        // The 30 zero bytes stay in place when readFile returns null or an empty string, so key
        // 0x1100 holds a 30-byte value in either case, which is the length sendDeviceTree checks
        // for.
        tData.put(4352, new byte[30]);
        String serial = readFile("/private/serialsFile");
        LogHelper.info(getClass(), "addCacheData-serial:" + serial);
        if (!TextUtils.isEmpty(serial)) {
            byte[] serialTmp = new byte[30];
            // At most 30 bytes are copied into a zero-filled buffer: a 12-byte serial fills bytes
            // 0-11 and leaves 12-29 zero, while a 40-byte serial is cut to its first 30 bytes.
            if (serial.getBytes().length <= 30) {
                System.arraycopy(serial.getBytes(), 0, serialTmp, 0, serial.getBytes().length);
            } else {
                System.arraycopy(serial.getBytes(), 0, serialTmp, 0, 30);
            }
            tData.put(4352, serialTmp);
        }
    }

    @Override
    public void handleCommandResult(int rid, int address, int cmd, byte[] data) {

    }

    public final void sendInitPackets(byte bmsId) {
        List<AttributeItem> regAttrs1 = new ArrayList<>();
        // Each AttributeItem describes one field in order, and the lengths 1 and 110 must stay in
        // step with the buffer sizes that fillTypeZero stores.
        regAttrs1.add(new AttributeItem(false, 4, 0, 1,
                CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        regAttrs1.add(new AttributeItem(false, 4, 0, 110,
                CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        RegisterBlock regBlock = new RegisterBlock((short) 0x4e, bmsId, (short) 0x1000,
                (short) regAttrs1.size(), regAttrs1);
        // transaction id: 0x4E in the third byte, the BMS id in the second byte
        int transactionBase = (bmsId << 8) + 5111808;
        // With bmsId 3 the base is 768 + 5111808 = 5112576 (0x4E0300), so the two blocks are
        // stored under 0x4E0300 and 0x4E0301. Because bmsId is a signed byte, ids from 0x80 upward
        // shift to a negative offset.
        PacketSender.getInstance().putRegisterBlock(transactionBase + 0, regBlock);

        List<AttributeItem> regAttrs = new ArrayList<>();
        regAttrs.add(new AttributeItem(false, 4, 0, 30,
                CommandCodes.CODE_FFFF_COPY, 0, 0, 0));
        RegisterBlock regBlock2 = new RegisterBlock((short) 0x4e, bmsId, (short) 0x1100,
                (short) regAttrs.size(), regAttrs);
        PacketSender.getInstance().putRegisterBlock(transactionBase + 1, regBlock2);
    }

    /**
     * 发送设备树
     */
    public void sendDeviceTree() {
        DeviceVersionNode dtn = new DeviceVersionNode();
        //取出原来序列号
        byte[] szm1;
        // setSerialBytes is called only when a cache map exists for 0x4E00 and its 0x1100 entry is
        // exactly 30 bytes long; otherwise the serial is not set on the node.
        if (dataByDevice.get(19968) != null) {
            szm1 = dataByDevice.get(19968).get(4352);
            if (szm1.length == 30) {
                dtn.setSerialBytes(szm1);
            }
        }
        // The address is the two bytes of 78 (0x4E), in the order ByteUtils.shortToBytes returns
        // them, followed by a zero byte.
        byte[] szs = ByteUtils.shortToBytes((short) 78);
        dtn.setAddress(new byte[]{szs[0], szs[1], (byte) 0x00});
        byte[] sdt1 = dtn.getVersionBytes();

        byte[] szm = Build.DISPLAY.getBytes();
        LogHelper.info(getClass(),"addDeviceTree-Build.DISPLAY:" + Build.DISPLAY);
        // Build.DISPLAY is written from offset 0 of the array returned by getVersionBytes and
        // truncated to 30 bytes.
        if (szm.length <= 30) {
            System.arraycopy(szm, 0, sdt1, 0, szm.length);
        } else {
            System.arraycopy(szm, 0, sdt1, 0, 30);
        }
        if (MainService.getInstance() != null) {
            // The index is the last position in the service's device tree, so an empty tree gives
            // -1, which is stored as byte 0xFF.
            dtn.setDeviceIndex((byte) (MainService.getInstance().getDeviceTree().size() - 1));
        }

        if (PacketSender.getInstance() != null) {
            PacketSender.getInstance().putDeviceTree(19968, dtn);
        }
    }

    @Override
    public void handleOtherMessage(Message msg) {
        int code = msg.what;
    }

    @Override
    public boolean isDeviceOnline(int index) {
        return false;
    }

    @Override
    public void onSwitchChanged(byte value) {
        // The switch value is used as the BMS id, so a change re-registers both register blocks
        // under transaction ids derived from the new value.
        sendInitPackets(value);
    }

    @Override
    public void release() {
        super.release();


        // Clearing the static field after the base release lets getInstance construct a new cache
        // on its next call.
        instance = null;

    }
}
