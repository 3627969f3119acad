/*
 * Holds the display unit's cache as a singleton and, on construction, registers its device-tree
 * entry with PacketSender under key 0x6600, using address 102 (0x66) and the Build.DISPLAY string.
 * Command results are routed by record id to handleMainRecord or handleSubRecord, and
 * onDeviceChanged resets the per-device table in timeTable. release clears the singleton, so the
 * next getInstance call builds a new instance and registers the tree again.
 */
package app.bms;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.LogHelper;
import app.protocol.CanCommand;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;

import java.util.HashMap;
import java.util.List;

public class DisplayInfoCache extends DeviceStateBase {

    public static volatile DisplayInfoCache instance = null;

    public DisplayInfoCache(Context context) {
        super(context);

        dayCounter = 1;

        buildDeviceTree();
    }

    public static DisplayInfoCache getInstance(Context context) {
        if (instance == null) {
            // This locks on DeviceInfoCache.class, the same monitor that
            // DeviceInfoCache.getInstance uses, so first-time creation of either singleton waits
            // on the other.
            synchronized (DeviceInfoCache.class) {
                if (instance == null) {
                    instance = new DisplayInfoCache(context);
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
        // A new empty map replaces any existing entry for did, so the earlier entries in that
        // device's table are dropped.
        HashMap<Integer, Integer> trMap = new HashMap<>();
        timeTable.put(did, trMap);
    }

    @Override
    public byte[] handleDataSetControl(int port, int address, int dataIndex, byte[] data, byte[] seq, HashMap<Integer, byte[]> deviceBuffer) {
        return null;
    }

    @Override
    public void fillTypeZero(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void fillTypeThree(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void fillTypeTwo(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void fillTypeOne(int did, HashMap<Integer, byte[]> tData) {

    }

    @Override
    public void handleCommandResult(int rid, int address, int cmd, byte[] data) {
        // Record id 0 is the main record, and every other id, including negative ones, goes to
        // handleSubRecord.
        if (rid == 0) {
            handleMainRecord(data);
        } else {
            handleSubRecord(data);
        }
    }

    public void buildDeviceTree() {
        DeviceVersionNode dtn = new DeviceVersionNode();
        // shortToBytes(102) supplies the first two address bytes, and the third byte is zero.
        byte[] szs = ByteUtils.shortToBytes((short) 102);
        dtn.setAddress(new byte[]{szs[0], szs[1], (byte) 0x00});
        byte[] sdt1 = dtn.getVersionBytes();
        byte[] szm = Build.DISPLAY.getBytes();
        LogHelper.info(getClass(),"addDeviceTree-Build.DISPLAY:" + Build.DISPLAY);
        // Bytes of Build.DISPLAY beyond the first 30 are dropped, and a shorter string leaves the
        // rest of the version array unchanged.
        if (szm.length <= 30) {
            System.arraycopy(szm, 0, sdt1, 0, szm.length);
        } else {
            System.arraycopy(szm, 0, sdt1, 0, 30);
        }
        // When PacketSender has no instance, the entry is not registered, and this class calls
        // buildDeviceTree only from its constructor.
        if (PacketSender.getInstance() != null) {
            PacketSender.getInstance().putDeviceTree(26112, dtn);
        }

    }

    public final void handleMainRecord(byte[] data) {

    }

    public final void handleSubRecord(byte[] data) {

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

    }

    @Override
    public void release() {
        super.release();


        // Resetting the field after the base release lets the next getInstance call build a fresh
        // instance, which runs buildDeviceTree again.
        instance = null;

    }
}
