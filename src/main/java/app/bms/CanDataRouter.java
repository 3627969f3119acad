/*
 * Keeps one shared router, created lazily with double-checked locking and cleared by release so
 * that the next getInstance call builds a fresh one. Command results are split by message id
 * between CAN and UART handlers, and a device change resets that device's entry in the inherited
 * timing table.
 */
package app.bms;

import android.content.Context;
import android.os.Message;

import app.device.control.DeviceStateBase;

import java.util.HashMap;
import java.util.List;
import app.protocol.CanCommand;

public class CanDataRouter extends DeviceStateBase {

  /**
   * Volatile so that a thread seeing a non-null value in the unlocked check also sees the fully
   * constructed object.
   */
  public static volatile CanDataRouter instance;

  public CanDataRouter(Context context) {
    super(context);
  }

  /**
   * The context is used only when the first instance is created; later calls return the existing
   * router and ignore the argument.
   */
  public static CanDataRouter getInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    synchronized (CanDataRouter.class) {
      if (instance == null) {
        instance = new CanDataRouter(context);
      }
    }
    return instance;
  }

  @Override
  public Integer getDeviceId(int key) {
    return null;
  }

  @Override
  public HashMap<Integer, Integer> getTypeMap() {
    return null;
  }

  @Override
  public void onDeviceChanged(int deviceID) {
    // Puts a new empty map in place of any earlier one for this device, so its timing entries
    // start over.
    timeTable.put(deviceID, new HashMap<Integer, Integer>());
  }

  @Override
  public byte[] handleDataSetControl(int port, int address, int dataIndex, byte[] data,
      byte[] seq, HashMap<Integer, byte[]> deviceBuffer) {
    return null;
  }

  @Override
  public CanCommand buildPacket(int address, int cmd) {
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
  public void fillTypeOne(int address, HashMap<Integer, byte[]> buffer) {
  }

  @Override
  public void fillTypeTwo(int address, HashMap<Integer, byte[]> buffer) {
  }

  @Override
  public void fillTypeZero(int address, HashMap<Integer, byte[]> buffer) {
  }

  @Override
  public void onSwitchChanged(byte value) {
  }

  @Override
  public boolean isDeviceOnline(int deviceID) {
    return false;
  }

  @Override
  public List<Byte> getByteListFor(int dataSet) {
    return null;
  }

  @Override
  public void fillTypeThree(int address, HashMap<Integer, byte[]> buffer) {

  }

  @Override
  public void handleCommandResult(int msgId, int address, int cmd, byte[] cmdData) {
    // Only message id 0 is routed as CAN data; every other id, negative ones included, goes to the
    // UART handler.
    if (msgId == 0) {
      handleCanData(cmdData);
    } else {
      handleUartData(cmdData);
    }
  }

  public final void handleCanData(byte[] data) {
  }

  public final void handleUartData(byte[] data) {
  }

  @Override
  public void handleOtherMessage(Message msg) {
    switch (msg.what) {
      case 0:
        break;
    }
  }

  @Override
  public void release() {
    super.release();
    // Clearing the field after the base release lets getInstance build a new router instead of
    // returning the released one.
    instance = null;
  }
}
