package app.bms;

import android.content.Context;
import android.os.Message;

import app.device.control.DeviceStateBase;

import java.util.HashMap;
import java.util.List;
import app.protocol.CanCommand;

/**
 * A singleton in the same way as McuVersionController: release() clears instance, so the next
 * getInstance creates a new router.
 */
public class CanDataRouter extends DeviceStateBase {

  public static volatile CanDataRouter instance;

  public CanDataRouter(Context context) {
    super(context);
  }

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
    // Replaces any timing stored for this device with an empty map.
    timeTable.put(deviceID, new HashMap<Integer, Integer>());
  }

  @Override
  public byte[] handleDataSetControl(int deviceupID, int type, int temp01, byte[] dataContent,
      byte[] res, HashMap<Integer, byte[]> handler) {
    return null;
  }

  @Override
  public CanCommand buildPacket(int deviceupID, int index) {
    return null;
  }

  @Override
  public Integer getPrimaryKey() {
    return null;
  }

  @Override
  public void onConnectChanged(int deviceupID, int temp01, boolean sourceBool) {

  }

  @Override
  public void fillTypeOne(int deviceupID, HashMap<Integer, byte[]> handler) {
  }

  @Override
  public void fillTypeTwo(int deviceupID, HashMap<Integer, byte[]> handler) {
  }

  @Override
  public void fillTypeZero(int deviceupID, HashMap<Integer, byte[]> handler) {
  }

  @Override
  public void onSwitchChanged(byte b2) {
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
  public void fillTypeThree(int deviceupID, HashMap<Integer, byte[]> handler) {

  }

  @Override
  public void handleCommandResult(int msgId, int temp01, int sourceAddr, byte[] cmdData) {
    // msgId 0 goes to CAN handling; every other value is treated as UART data.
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
    instance = null;
  }
}
