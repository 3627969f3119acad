/*
 * Runs a start-up handshake with the vehicle MCU over port 0. init queries the version,
 * parseMcuData handles each reply, and applyMcuVersion picks the next step from the version:
 * change the UART rate, enable periodic CAN data, or register CAN ids, each path ending in port
 * detection. Every request is a frame of 246, 1 and a command byte, checksummed by encodeChecksum
 * and sent with sendRaw to 0x4700. A request also posts a delayed handler message that
 * handleOtherMessage treats as a timeout and resends on. An acknowledgement in parseMcuData
 * removes the pending timer and sets the retry counter to its limit.
 */
package app.bms;

import android.content.Context;
import android.os.Message;

import app.obrotra.ObroTra;
import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.LogHelper;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.protocol.CanCommand;
import app.protocol.DeviceVersionNode;
import app.protocol.PacketSender;

/**
 * 车载MCU版本相关适配
 */
public class McuVersionController extends DeviceStateBase {

  /**
   * Volatile so that the unlocked check in getInstance never sees a partly constructed controller.
   */
  public static volatile McuVersionController instance;
  /**
   * handleOtherMessage increments a counter before comparing it with the limit. A send that posts
   * its own timer therefore gets two resends with a limit of 3 and five with a limit of 6.
   * parseMcuData sets a counter to its limit on an ack, so a timer already delivered cannot
   * resend.
   */
  public int uartRetryCount = 0;
  public int canCircleRetryCount = 0;
  public int uartRateRetryCount = 0;
  public int versionRetryCount = 0;
  public int canRegisterPeriodicRetryCount = 0;
  public int canRegisterEventRetryCount = 0;
  /**
   * Trimmed version text from the last version reply; applyMcuVersion needs a space and then a
   * dotted version as the second token.
   */
  public String mcuProcessId;
  /**
   * Stored by switchCanCircle and run on every later periodic-switch ack, since nothing clears it.
   */
  public Callback callback;
  /**
   * Payload for the periodic registration, command 242, gathered from each device's status list.
   */
  public List<Byte> eventIdData = new ArrayList<>();
  /**
   * Payload for the event registration, command 241: the fixed preamble, then the default codes of
   * the config handler under key -1, then each device's option list.
   */
  public List<Byte> registerEventData = new ArrayList<>();
  /**
   * Set by init or reconfigure and read by each payload rebuild, so it must be set before any ack
   * triggers a rebuild.
   */
  public int[] canIds = null;
  /**
   * Counts rounds of unanswered version queries; the first failed round toggles the port baud rate
   * and the second stops retrying.
   */
  public int versionFailCount = 0;

  public McuVersionController(Context context) {
    super(context);
  }

  /**
   * The context is used only on first creation; later calls return the existing controller.
   */
  public static McuVersionController getInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    synchronized (McuVersionController.class) {
      if (instance == null) {
        instance = new McuVersionController(context);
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

  /**
   * Returns a new 18-byte list on each call, so callers can append to it without changing later
   * results.
   */
  public final List<Byte> buildPreamble() {//构造事件监听基础报文（此处为不能更改项）
    List<Byte> list = new ArrayList<>();
    list.add((byte) 1);
    list.add((byte) 24);
    list.add((byte) 160);
    list.add((byte) 246);
    list.add((byte) 247);
    list.add((byte) 24);
    list.add((byte) 160);
    list.add((byte) 246);
    list.add((byte) 247);
    list.add((byte) 1);
    list.add((byte) 24);
    list.add((byte) 160);
    list.add((byte) 247);
    list.add((byte) 247);
    list.add((byte) 24);
    list.add((byte) 160);
    list.add((byte) 247);
    list.add((byte) 247);
    return list;
  }

  public void init(int[] canIds) { //初始化：先获取MCU版本号
    this.canIds = canIds;//暂存需要构造数据的canid
    // Reset so that the new query gets its full five resends.
    versionRetryCount = 0;
    queryMcuVersion();
  }

  /**
   * 设置VCU与MCU的CAN波特率
   *
   * @param rate 波特率
   */
  public final void sendCanRate(byte rate) {
    // Command 6 with byte 4 equal to 0 sets the CAN rate, while sendUartRate sends byte 4 equal to
    // 1, and parseMcuData tells the two acks apart by that byte.
    byte[] canRateData =
        {(byte) 246, (byte) 1, (byte) 6, (byte) 0, (byte) 0, (byte) 0, rate, (byte) 0,
            (byte) 0};
    encodeChecksum(canRateData);
    sendRaw(0x4700, 2, canRateData, 20);
    // If no ack removes message 1 within a second, handleOtherMessage resends with rate 4,
    // whatever rate was passed in here.
    handler.sendEmptyMessageDelayed(1, 1000);
  }

  public void queryMcuVersion() {
    LogHelper.debug(this.getClass(), "getMCUVersion:" + ((ObroTra) MainService.getInstance()
        .getPortMap()
        .get(0))
        .getBaudrate());
    byte[] idd =
        {(byte) 246, (byte) 1, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 30, (byte) 0,
            (byte) 0};
    encodeChecksum(idd);
    sendRaw(0x4700, 2, idd, 20);
    // Retries come every 100 ms: the query goes out at 0 ms and is resent at 100 to 500 ms, and
    // the timer at 600 ms takes the failure path.
    handler.sendEmptyMessageDelayed(2, 100);
  }

  //修改CAN周期数据状态
  public final void sendCircleSwitch(boolean switchCanData) {//开关CAN周期数据发送
    // Command 16 with 1 or 0 at byte 6 turns periodic CAN data on or off; this sends once and
    // posts no timer.
    byte[] dataHead =
        {(byte) 246, (byte) 1, (byte) 16, (byte) 0, (byte) 0, (byte) 0, switchCanData ? (byte) 1 : (byte) 0, (byte) 0,
            (byte) 0};
    encodeChecksum(dataHead);
    sendRaw(0x4700, 2, dataHead, 20);
  }

  public final void switchCanCircle(boolean switchCanData, Callback callback) {//开关CAN周期数据发送，收到应答后回调
    LogHelper.debug(this.getClass(), "switchCanCircleData");
    canCircleRetryCount = 0;
    // The callback is stored before sending, so that the matching ack runs this callback.
    this.callback = callback;
    sendCircleSwitch(switchCanData);
    // Message 6 makes handleOtherMessage send the switch frame again, and because sendCircleSwitch
    // posts no timer, that resend is followed by no further one.
    handler.sendEmptyMessageDelayed(6, 200);
  }

  public final void sendUartRate(byte rate) {//修改MCU与VCU之间的通信波特率
    LogHelper.debug(this.getClass(), "modifyUartRatedMCU");
    byte[] messageContT =
        {(byte) 246, (byte) 1, (byte) 6, (byte) 0, (byte) 1, (byte) 0, rate, (byte) 0, (byte) 0};
    encodeChecksum(messageContT);
    sendRaw(0x4700, 2, messageContT, 20);
    // A timeout resends with rate 7, as applyMcuVersion does.
    handler.sendEmptyMessageDelayed(5, 1000);
  }

  public final void sendRegisterEvent() {//注册CAN event_id
    LogHelper.debug(this.getClass(), "注册 sendRegisterEventID");
    // The frame holds 4 header bytes, the payload from index 4 and 2 trailing bytes, zero before
    // encodeChecksum. Example: an 18-byte preamble plus 9 default bytes gives a count of 27 / 9 =
    // 3 and a 33-byte frame.
    byte[] messageCont = new byte[registerEventData.size() + 6];
    messageCont[0] = (byte) 246;
    messageCont[1] = (byte) 1;
    messageCont[2] = (byte) 241;
    messageCont[3] = (byte) (registerEventData.size() / 9); //每条记录9字节
    for (int i = 0; i < registerEventData.size(); i++) {
      messageCont[i + 4] = registerEventData.get(i);
    }
    encodeChecksum(messageCont);
    sendRaw(0x4700, 2, messageCont, 20);
    handler.sendEmptyMessageDelayed(4, 1000);
  }

  public final void sendRegisterPeriodic() {
    // Same layout as the event frame; an empty list gives a 6-byte frame with a count of 0.
    byte[] messageCont = new byte[eventIdData.size() + 6];
    messageCont[0] = (byte) 246;
    messageCont[1] = (byte) 1;
    messageCont[2] = (byte) 242;
    messageCont[3] = (byte) (eventIdData.size() / 9); //每条记录9字节
    for (int i = 0; i < eventIdData.size(); i++) {
      messageCont[i + 4] = eventIdData.get(i);
    }
    encodeChecksum(messageCont);
    sendRaw(0x4700, 2, messageCont, 20);
    handler.sendEmptyMessageDelayed(3, 1000);
  }

  @Override
  public void handleOtherMessage(Message msg) {
    // Each case is a timeout: 1 CAN rate, 2 version, 3 periodic registration, 4 event
    // registration, 5 UART rate, 6 periodic switch.
    switch (msg.what) {
      case 1:
        if (++uartRetryCount < 3) {
          sendCanRate((byte) 4);
        }
        break;
      case 5:
        if (++uartRateRetryCount < 3) {
          sendUartRate((byte) 7);
        }
        break;
      case 6:
        if (++canCircleRetryCount < 6) {
          sendCircleSwitch(true);
        } else {
          LogHelper.info(this.getClass(), "CAN周期数据发送开关设置无响应");
        }
        break;
      case 2:
        if (++versionRetryCount < 6) {
          queryMcuVersion();
          break;
        }
        // Reset so that a later query round starts again from zero.
        versionRetryCount = 0;
        if (++versionFailCount >= 2) {
          LogHelper.info(this.getClass(), "尝试2次切换波特率后获取MCU版本号失败");
          return;
        }
        ObroTra port = (ObroTra) MainService.getInstance()
            .getPortMap()
            .get(0);
        if (port.getBaudrate() == 115200) {//当前波特率
          port.onBaudChanged(true);
          return;
        }
        port.onBaudChanged(false);
        return;
      case 4:
        if (++canRegisterEventRetryCount < 3) {
          sendRegisterEvent();
        }
        break;
      case 3:
        if (++canRegisterPeriodicRetryCount < 3) {
          sendRegisterPeriodic();
        }
        break;
    }
  }

  public final void applyMcuVersion() {
    // mcuProcessId must be set first, which parseMcuData does. With fewer than two space-separated
    // tokens, or fewer than three dot parts, nothing happens.
    String[] split = mcuProcessId.split(" ");
    if (split.length < 2) {
      return;
    }
    String[] split2 = split[1].split("\\.");
    ObroTra port = (ObroTra) MainService.getInstance()
        .getPortMap()
        .get(0);
    if (split2.length <= 2) {
      return;
    }
    // Parts are read as hex, so a second token of "1.2.14" gives major = 2 and minor = 0x14 = 20. A part
    // that is not hex throws NumberFormatException.
    int major = Integer.parseInt(split2[1], 16); // 获取第二位数
    int minor = Integer.parseInt(split2[2], 16); // 获取第三位数
    // With major == 2: minor from 16 to 19 changes the UART rate when at 115200 and detects otherwise; 20
    // and 21 detect; 22 and up enable periodic data first; minor == 1 registers the CAN ids; other minor
    // values do nothing. major > 2 enables periodic data and major < 2 registers.
    if (major == 2) {//MCU主版本号
      if (minor >= 16 && minor <= 19) {
        LogHelper.debug(this.getClass(), "mObroTra.getBaudrate():" + port.getBaudrate());
        if (port.getBaudrate() == 115200) {
          uartRateRetryCount = 0;
          sendUartRate((byte) 7);
          return;
        }
        port.startDetect();
        return;
      } else if (minor > 19) {
        if (minor >= 22) {
          // Detection starts only from the callback, which means only after the switch ack reaches
          // parseMcuData.
          switchCanCircle(true, new Callback() {
            @Override
            public void onComplete() {
              port.startDetect();
            }
          });
          return;
        }
        port.startDetect();
        return;
      } else if (minor == 1) {//小版本2.1
        buildRegisterPayload(canIds);
      }
      return;
    } else if (major > 2) {
      switchCanCircle(true, new Callback() {
        @Override
        public void onComplete() {
          port.startDetect();
        }
      });
      return;
    }
    buildRegisterPayload(canIds);
  }

  public void buildRegisterPayload(int[] canids) {
    // Both payloads are cleared first, so a rebuild after a CAN rate ack or a reconfigure does not
    // append twice.
    registerEventData.clear();
    eventIdData.clear();
    List<Byte> start = buildPreamble();
    registerEventData.addAll(start);
    if (MainService.getInstance()
        .getConfigHandlers()
        .containsKey((short) -1)) {
      List<Byte> t = ((DeviceConfigHandler) MainService.getInstance()
          .getConfigHandlers()
          .get((short) -1)).buildDefaultCodes();
      if (t != null) {
        registerEventData.addAll(t);
      }
    }
    for (int i = 0; i < canids.length; i++) {//所有CanId
      if (MainService.getInstance() != null) {
        List<Byte> first = null;
        List<Byte> second = null;
        // A CAN id with no entry in the device map adds nothing to either payload.
        if (MainService.getInstance()
            .getDevices()
            .get(canids[i]) != null) {
          first = ((DeviceStateBase) MainService.getInstance()
              .getDevices()
              .get(canids[i]))
              .getOptionList();
          second = ((DeviceStateBase) MainService.getInstance()
              .getDevices()
              .get(canids[i]))
              .getStatusList();
        }
        if (first != null) {
          registerEventData.addAll(first);
        }
        if (second != null) {
          eventIdData.addAll(second);
        }
      }
    }
    // Only the event registration goes out here; the periodic one follows its ack.
    canRegisterEventRetryCount = 0;
    sendRegisterEvent();
  }

  public void reconfigure(int canid, int[] canids) {
    // Stored so that later rebuilds, such as after a CAN rate ack, use the new set.
    canIds = canids;//重新更新所有模块canid
    buildRegisterPayload(canids);
  }

  @Override
  public void handleCommandResult(int msgId, int address, int cmd, byte[] cmdData) {
  }

  @Override
  public void release() {
    super.release();
    instance = null;
  }

  public void resetVersionFailures() {
    // Gives the version query two failure rounds again.
    this.versionFailCount = 0;
  }

  /**
   * data[2] is read as the command and data[3] and data[4] as sub-codes, so a reply needs at least
   * five bytes. The CAN rate check is a separate if, and its 6, 0, 0 pattern matches none of the
   * chained branches.
   */
  public void parseMcuData(byte[] data) {
    // 处理返回的数据
    if (data[2] == (byte) 6 && data[3] == (byte) 0 && data[4] == (byte) 0) {
      LogHelper.info(this.getClass(), "parseMCUData-设置CAN波特率成功");
      this.uartRetryCount = 3;
      if (handler != null && handler.hasMessages(1)) {
        handler.removeMessages(1);
      }
      // After the CAN rate ack, the payloads are rebuilt from the stored ids and registration
      // starts.
      buildRegisterPayload(canIds);
    }
    if (data[2] == (byte) 6 && data[3] == (byte) 0 && data[4] == (byte) 1) {
      LogHelper.info(this.getClass(), "parseMCUData-设置UART波特率成功");
      uartRateRetryCount = 3;
      if (handler != null && handler.hasMessages(5)) {
        handler.removeMessages(5);
      }
      ((ObroTra) MainService.getInstance()
          .getPortMap()
          .get(0)).onBaudChanged(true);
    } else if (data[2] == (byte) 16 && data[3] == (byte) 0 && data[4] == (byte) 0) {
      LogHelper.info(this.getClass(), "parseMCUData-CAN周期数据发送开关");
      canCircleRetryCount = 6;
      if (handler != null && handler.hasMessages(6)) {
        handler.removeMessages(6);
      }
      if (callback != null) {
        callback.onComplete();
      }
    } else if (data[2] == (byte) 3 && data[3] == (byte) 0 && data[4] == (byte) 0) {
      byte[] version = new byte[30];
      // The length is the signed byte 6, capped at 30, so data needs at least 7 + length bytes.
      // mcuProcessId takes the version without the zero padding, which the node keeps.
      int length = data[6];
      for (int j = 0; j < length && j < 30; j++) {
        version[j] = data[j + 7];
      }
      DeviceVersionNode deviceNode = new DeviceVersionNode();
      deviceNode.setVersionBytes(version);
      // The address is built from 71, which is 0x47, and the tree key 18176 is 0x4700, the same
      // target that sendRaw uses.
      deviceNode.setAddress(new byte[]{ByteUtils.shortToBytes((short) 71)[0], ByteUtils.shortToBytes((short) 71)[1],
          (byte) 0});
      // Without a PacketSender instance the reply is ignored: mcuProcessId stays unchanged and the
      // version timer keeps running.
      if (PacketSender.getInstance() != null) {
        LogHelper.info(this.getClass(), "parseMCUData-获取版本号成功");
        PacketSender.getInstance()
            .putDeviceTree(18176, deviceNode);
        mcuProcessId = new String(version).trim();
        LogHelper.info(this.getClass(), "parseMCUData-MCU processID:" + mcuProcessId);
        versionRetryCount = 6;
        if (handler != null && handler.hasMessages(2)) {
          handler.removeMessages(2);
        }
        applyMcuVersion();
      }
    } else if (data[2] == (byte) -15) {//事件注册应答
      LogHelper.info(this.getClass(), "parseMCUData-注册Event canid成功");
      canRegisterEventRetryCount = 3;
      if (handler != null && handler.hasMessages(4)) {
        handler.removeMessages(4);
      }
      // The periodic registration is started one second later through its timer, and the counter
      // reset makes that send count 1. It is therefore sent at most twice: at count 1 and again at
      // count 2.
      this.canRegisterPeriodicRetryCount = 0;
      handler.sendEmptyMessageDelayed(3, 1000);
    } else if (data[2] == (byte) -14) {//周期注册应答
      LogHelper.info(this.getClass(), "parseMCUData-注册周期性canid成功");
      canRegisterPeriodicRetryCount = 3;
      if (handler != null && handler.hasMessages(3)) {
        handler.removeMessages(3);
      }
      // Reset so that a later version query gets full retries.
      versionRetryCount = 0;
      // Starting detection on port 0 ends the registration path.
      if (MainService.getInstance() != null
          && MainService.getInstance()
        .getPortMap()
        .containsKey(0)) {
        ((ObroTra) MainService.getInstance()
            .getPortMap()
            .get(0)).startDetect();
      }

    }
  }

  /**
   * Single-method hook run when the periodic-switch ack arrives.
   */
  public interface Callback {

    void onComplete();
  }
}
