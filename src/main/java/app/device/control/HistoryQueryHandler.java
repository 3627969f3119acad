/*
 * Serves history-record queries for a device. handleExtra parses a request and fetches missing
 * records from the device in batches, caching each 15-byte record per mode. It then replies with
 * the whole window built from the cache. The window runs from startIndex to totalCount, with
 * cursor as the next index to fetch; cursor equal to totalCount means idle, which resetQueryState
 * and clearQueryState restore and which handleExtra checks to reject overlapping history queries.
 * Each frame sent to the device arms a 3-second timeout message; handleRecordResponse cancels it,
 * and otherwise handleOtherMessage turns it into a failure reply. Operation-log queries (mode 3)
 * keep their own sequence, payload and running flag.
 */
package app.device.control;

import android.content.Context;
import android.os.Message;

import com.tbb.comliba7.service.MainService;

import java.util.concurrent.ConcurrentHashMap;

import app.power.ByteUtils;
import app.power.CommandCodes;
import app.power.LogHelper;

/*
 * 历史记录查询统一处理基类
 * 统一处理四种历史记录类型 mode 0 - 3
 */
public abstract class HistoryQueryHandler extends DeviceStateBase {

    public ConcurrentHashMap<Integer, byte[]> recordMap = new ConcurrentHashMap<>();
    /**存放的是mode0模式的数据**/
    public ConcurrentHashMap<Integer, byte[]> recordsMode0 = new ConcurrentHashMap<>();
    /**存放的是mode1模式的数据**/
    public ConcurrentHashMap<Integer, byte[]> recordsMode1 = new ConcurrentHashMap<>();
    /**存放的是mode2模式的数据**/
    public ConcurrentHashMap<Integer, byte[]> recordsMode2 = new ConcurrentHashMap<>();

    /** 历史记录模式:0、1、2为历史记录,3=操作日志 **/
    public byte historyMode;

    /** 查询起始位置 **/
    public int startIndex = 0;

    /** 查询结束位置（起始位置+记录数） **/
    public int totalCount = 0;

    /** 当前查询游标位置 **/
    public int cursor = 0;

    /** 当前请求序列号 **/
    public int requestSeq;

    /** 原始请求数据 **/
    public byte[] requestPayload;

    /** 操作日志请求的序列号与原始请求数据（与历史记录查询的分开，两者可同时进行） **/
    public int logRequestSeq;
    public byte[] logRequestPayload;

    /**
     * Per-mode record limits, cached once positive; while a value stays at or below zero, the next
     * request calls the matching fetch method again.
     */
    public short mode0Limit = -1;
    public short mode2Limit = -1;
    public short mode1Limit = -1;
    public short logLimit = -1;

    /**操作日志是否正在查询中**/
    public boolean logQueryRunning = false;

    @Override
    public void onCommandEcho(int deviceCode, int commandCode) {
    }

    /**
     * 获取每种历史记录模式的最大记录数限制
     */
    public short fetchMode2Limit() {
        // The defaults return -1, which every caller treats as "device has no records" and answers
        // with four zero bytes unless a subclass overrides it.
        return -1;
    }

    public short fetchMode1Limit() {
        return -1;
    }

    public short fetchMode0Limit() {
        return -1;
    }

    public short fetchLogLimit() {
        return -1;
    }

    /**
     * 派发不同的消息分支到不同设备的实现
     */
    public abstract void handleDeviceMessage(Message message);

    public HistoryQueryHandler(Context context) {
        super(context);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            // Both failure paths zero the window before replying, but requestSeq and
            // requestPayload are kept, so the failure still goes to the client of the last history
            // query.
            case 16777200: // 历史记录请求超时
                resetQueryState();
                sendFailureResponse(CommandCodes.SEQ_32);
                break;
            case 16777201:
                clearQueryState();
                sendFailureResponse(CommandCodes.SEQ_32);
                break;
            default:
                handleDeviceMessage(msg);
        }
    }

    @Override
    public byte[]  handleExtra(int deviceCode, byte[] data, byte[] payload){
        // data must hold at least 11 bytes: history mode at 0, device address at 1 to 3, search
        // mode at 4, start index at 5 to 8 and record count at 9 to 10. Only search mode 1 starts
        // a query; a search mode above 2 is rejected with SEQ_29.
        byte searchMode = data[4];
        if (searchMode > 2) {
            sendResponse(deviceCode, payload, (short) 217, CommandCodes.SEQ_29);
            return null;
        }
        // This request's mode; a running query's mode, sequence and payload are replaced only when a new one starts.
        byte historyMode = data[0];
        try {
            // 防护检查：如果当前正在获取历史记录（cursor!=totalCount）且不是查询日志，则拒绝新请求
            if (historyMode != 3 && cursor != totalCount) {
                LogHelper.debug(getClass(), "handleSearchRecord-" + "当前正在获取历史记录中");
                sendResponse(deviceCode, payload, (short) 217, CommandCodes.SEQ_29);
                return null;
            }
            // 解析请求参数：设备码(3字节) + 起始位置(4字节) + 记录数(2字节)
            int deviceAddress = ByteUtils.bytesToInt(new byte[]{0, data[1], data[2], data[3]});
            int queryStartIndex = ByteUtils.bytesToInt(new byte[]{data[5], data[6], data[7], data[8]});
            short recordCount = ByteUtils.bytesToShort(new byte[]{data[9], data[10]});
            if (searchMode == 1 && historyMode == 3) {
                if (logQueryRunning) {
                    LogHelper.debug(getClass(), "handleSearchRecord-" + "当前正在获取操作日志中");
                    sendResponse(deviceCode, payload, (short) 217, CommandCodes.SEQ_29);
                    return null;
                }
                if (logLimit <= 0) {
                    logLimit = this.fetchLogLimit();
                }
                if (logLimit <= 0) { //设备无日志记录
                    sendResponse(deviceCode, payload, (short) 217, new byte[]{0, 0, 0, 0});
                    return null;
                }
                int queryEndIndex = recordCount + queryStartIndex;
                // recordCount is a signed short, so a negative count or an int overflow makes the
                // end fall before the start; for example start 5 with count -1 gives end 4, and
                // the request is rejected.
                if (queryEndIndex < queryStartIndex) {
                    sendResponse(deviceCode, payload, (short) 217, CommandCodes.SEQ_29);
                    return null;
                }
                this.logRequestSeq = deviceCode;
                this.logRequestPayload = payload;
                // logQueryRunning stays set and rejects later log queries until something clears
                // it; sendRecordBatch clears it when it fails.
                this.logQueryRunning = true;
                Message message = new Message();
                // The log range is handed to the handler as a message, with arg1 as the start and
                // arg2 as the end index (start plus count).
                message.what = 16776964;
                message.arg2 = queryEndIndex;
                message.arg1 = queryStartIndex;
                this.handler.sendMessage(message);
            } else if (searchMode == 1) {
                // The new query's mode, sequence and payload are recorded before the range check,
                // so a rejection still replies to this request.
                this.historyMode = historyMode;
                this.requestSeq = deviceCode;
                this.requestPayload = payload;
                this.startIndex = queryStartIndex;
                this.totalCount = queryStartIndex + recordCount;
                if (totalCount < queryStartIndex) {
                    resetQueryState();
                    sendResponse(requestSeq, payload, (short) 217, CommandCodes.SEQ_29);
                    return null;
                }
                // Setting cursor to totalCount first means that if every requested index is
                // cached, cursor stays at totalCount and loadFromLocalCache answers from the cache
                // alone. An early return below also leaves cursor equal to totalCount, so the
                // handler stays idle.
                cursor = totalCount;
                short currentModeLimit;
                switch (historyMode) {
                    case 0:
                        if (mode0Limit <= 0) {
                            mode0Limit = fetchMode0Limit();
                        }
                        currentModeLimit = mode0Limit;
                        if (currentModeLimit <= 0) { //设备无历史记录
                            sendResponse(requestSeq, payload, (short) 217, new byte[]{0, 0, 0, 0});
                            return null;
                        }
                        //需要判断当前缓存中有没有这次需要的历史记录,这样提高效率
                        for (int i = queryStartIndex; i < queryStartIndex + recordCount; i++) {
                            if (!recordsMode0.containsKey(i)) {
                                cursor = i;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (mode1Limit <= 0) {
                            mode1Limit = fetchMode1Limit();
                        }
                        currentModeLimit = mode1Limit;
                        if (currentModeLimit <= 0) { //设备无历史记录
                            sendResponse(requestSeq, payload, (short) 217, new byte[]{0, 0, 0, 0});
                            return null;
                        }
                        //需要判断当前缓存中有没有这次需要的历史记录,这样提高效率
                        for (int i = queryStartIndex; i < queryStartIndex + recordCount; i++) {
                            if (!recordsMode1.containsKey(i)) {
                                cursor = i;
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (mode2Limit <= 0) {
                            mode2Limit = fetchMode2Limit();
                        }
                        currentModeLimit = mode2Limit;
                        if (currentModeLimit <= 0) { //设备无历史记录
                            sendResponse(requestSeq, payload, (short) 217, new byte[]{0, 0, 0, 0});
                            return null;
                        }
                        //需要判断当前缓存中有没有这次需要的历史记录,这样提高效率
                        for (int i = queryStartIndex; i < queryStartIndex + recordCount; i++) {
                            if (!recordsMode2.containsKey(i)) {
                                cursor = i;
                                break;
                            }
                        }
                        break;
                    default:
                        // A history mode outside 0 to 2 sends no reply, and cursor still equals
                        // totalCount, so later queries are not blocked.
                        return null;
                }
                //先从缓存取数据
                loadFromLocalCache(deviceAddress, currentModeLimit);
            }
        } catch (Exception e) {
            // Resetting makes cursor equal totalCount again, so a malformed request does not lock
            // out later history queries.
            resetQueryState();
            LogHelper.exception(getClass(), "handleSearchRecord-Exception:", e);
            sendResponse(deviceCode, payload, (short) 217, CommandCodes.SEQ_29);
        }
        return null;
    }

    /**
     * 从本地缓存优先加载
     */
    public final void loadFromLocalCache(int deviceCode, short countLimit) {
        // 所有数据都在缓存中，直接返回
        if (!(totalCount > cursor && cursor != countLimit + 1)) {

            LogHelper.info(getClass(), "查询的记录数本地缓存都有存在直接从缓存获取");

            sendCachedRecords();
            resetQueryState();
        } else {
            // At most ten records are asked for per frame: 10 or more remaining gives (byte)-106,
            // which is 150 unsigned, that is 10 × 15 bytes; 4 remaining gives 60.
            byte requestLength = (byte) (totalCount - cursor >= 10 ? -106 : (byte) ((totalCount - cursor) * 15));
            sendRecordRequest(deviceCode, requestLength);
        }
    }

    /**
     * 发送历史记录请求
     *
     * @param requestLength 本次请求的数据长度
     */
    public final void sendRecordRequest(int deviceCode, byte requestLength) {
        //请求起始位置按 28671 取模
        short cursor = (short) ((short) (this.cursor & 0xFFFF) % 28671);
        // When intCodeMap has no entry for this device, the request goes to the handler as a
        // message instead of a frame: arg1 is the unreduced cursor and arg2 is the record count
        // (150 / 15 = 10). No timeout is armed on this path.
        if (CommandCodes.intCodeMap.get(deviceCode) == null) {
            Message message = new Message();
            message.what = 16776963;
            message.arg2 = ((requestLength & 0xFF) / 15);
            message.arg1 = this.cursor;
            handler.sendMessage(message);
            return;
        }
        // The low byte of the length field carries the byte count read back unsigned, so 150 stays
        // 150 rather than -106.
        byte[] lengthBytes = ByteUtils.shortToBytes((short) (0x6000 + (requestLength & 0xFF))); //请求数据长度
        byte[] startBytes = ByteUtils.shortToBytes(cursor);  //当次历史记录查询开始记录

        // 发送请求
        byte[] payload = new byte[]{lengthBytes[0], lengthBytes[1], startBytes[0], startBytes[1], historyMode};

        sendDataFromMap(CommandCodes.intCodeMap, deviceCode, 1, 20, payload);

        // 3 秒内无应答则按超时处理
        handler.sendEmptyMessageDelayed(16777200, 3000L);
    }

    /**
     * 发送所有缓存的记录
     */
    public void sendCachedRecords() {
        // The reply holds two zero bytes, a 2-byte record count, then one 15-byte slot per index
        // in order; for start 10 and total 15 that is 5 × 15 + 4 = 79 bytes. An index missing from
        // the cache leaves its slot zero-filled.
        byte[] data = new byte[(totalCount - startIndex) * 15 + 4];
        data[0] = 0;
        data[1] = 0;
        byte[] lengthBytes = ByteUtils.shortToBytes((short) (totalCount - startIndex));
        data[2] = lengthBytes[0];
        data[3] = lengthBytes[1];
        if (historyMode == 0) {
            int k = 0;
            for (int i = startIndex; i < totalCount; i++) {
                byte[] builder = recordsMode0.get(i);
                if (builder != null) {
                    System.arraycopy(builder, 0, data, 15 * k + 4, 15);
                }
                k++;
            }
        } else if (historyMode == 1) {
            int k = 0;
            for (int i = startIndex; i < totalCount; i++) {
                byte[] builder = recordsMode1.get(i);
                if (builder != null) {
                    System.arraycopy(builder, 0, data, 15 * k + 4, 15);
                }
                k++;
            }
        } else if (historyMode == 2) {
            int k = 0;
            for (int i = startIndex; i < totalCount; i++) {
                byte[] builder = recordsMode2.get(i);
                if (builder != null) {
                    System.arraycopy(builder, 0, data, 15 * k + 4, 15);
                }
                k++;
            }
        }

        // Without a running MainService, the packet is still built with session 0 but is not sent.
        int sessionId = MainService.getInstance() != null ? MainService.getInstance().getSourceAddress() : 0;
        byte[] packet = encoder.buildPacketWithKey((short) 1364, sessionId, requestPayload,
                (short) 217, data);

        if (MainService.getInstance() != null) {
            MainService.getInstance().sendToClient(requestSeq, packet);
        }
    }

    /**
     * 发送失败响应
     */
    public void sendFailureResponse(byte[] errorCode) {
        int sessionId = MainService.getInstance() != null ? MainService.getInstance().getSourceAddress() : 0;
        // The failure is tied to the history query's payload and sequence, never to the log
        // query's.
        byte[] packet = encoder.buildPacketWithKey((short) 1364, sessionId, requestPayload,
                (short) 217, errorCode);

        LogHelper.info(getClass(), "查询历史记录失败，历史记录模式：" + historyMode + " 历史记录:" + ByteUtils.bytesToHex(packet));

        if (MainService.getInstance() != null) {
            MainService.getInstance().sendToClient(requestSeq, packet);
        }
    }

    /**
     * 发送记录批次响应
     */
    public void sendRecordBatch(byte[] recordData, int recordCount) {
        try {
            // recordData is copied whole after the 4-byte header, so it must be no longer than 15
            // × recordCount; a longer array throws and takes the catch path.
            byte[] data = new byte[15 * recordCount + 4];
            data[0] = 0;
            data[1] = 0;
            byte[] lengthBytes = ByteUtils.shortToBytes((short) recordCount);
            data[2] = lengthBytes[0];
            data[3] = lengthBytes[1];
            System.arraycopy(recordData, 0, data, 4, recordData.length);

            int sessionId = MainService.getInstance() != null ? MainService.getInstance().getSourceAddress() : 0;
            // The batch answers the operation-log request, so it uses the log sequence and payload
            // rather than the history ones.
            byte[] packet = encoder.buildPacketWithKey((short) 1364, sessionId, logRequestPayload,
                    (short) 217, data);

            if (MainService.getInstance() != null) {
                MainService.getInstance().sendToClient(logRequestSeq, packet);
            }
        } catch (Exception e) {
            logQueryRunning = false;
            LogHelper.exception(getClass(), "handleSearchRecord-Exception:", e);
            MainService.getInstance().sendToClient(logRequestSeq, CommandCodes.SEQ_29);
        }
    }

    public void handleRecordResponse(int code, byte[] data, short recordCount, int startIndex) {
        try {
            // 移除超时消息
            if (this.handler.hasMessages(16777200)){this.handler.removeMessages(16777200);}
            // A batch with zero records ends the query: totalCount shrinks to that start index, so
            // sendRemainingRecords sees cursor >= totalCount and sends the cache.
            if (recordCount == 0) {
                this.totalCount = startIndex;
            }
            // The parameter startIndex shadows the field and is advanced locally while storing;
            // for start 20 and 3 records, keys 20, 21 and 22 are cached and cursor becomes 23,
            // while the field startIndex keeps the window start.
            cursor = startIndex + recordCount;
            short currentModeLimit;
            if (historyMode == 0) {
                for (int index = 0; index < recordCount; index++) {
                    byte[] record = new byte[15];
                    int offset = 0;
                    for (int j = 0; j < 15; j++) {
                        // data holds records back to back with no header, so record index starts
                        // at byte index × 15.
                        record[j] = data[offset + index * 15 + j];
                    }
                    recordsMode0.put(startIndex++, record);
                }
                currentModeLimit = mode0Limit;
            } else if (historyMode == 1) {
                for (int index = 0; index < recordCount; index++) {
                    byte[] record = new byte[15];
                    int offset = 0;
                    for (int j = 0; j < 15; j++) {
                        record[j] = data[offset + index * 15 + j];
                    }
                    recordsMode1.put(startIndex++, record);
                }
                currentModeLimit = mode1Limit;
            } else if (historyMode == 2) {
                for (int index = 0; index < recordCount; index++) {
                    byte[] record = new byte[15];
                    int offset = 0;
                    for (int j = 0; j < 15; j++) {
                        record[j] = data[offset + index * 15 + j];
                    }
                    recordsMode2.put(startIndex++, record);
                }
                currentModeLimit = mode2Limit;
            } else {
                // Any other history mode returns here; the timeout has already been removed and
                // the window is left as it is.
                return;
            }
            // 检查是否需要继续查询
            sendRemainingRecords(code, currentModeLimit);
        } catch (Exception e) {
            // An exception, such as data being shorter than recordCount × 15, clears the window so
            // new queries are accepted, but no failure reply is sent from here.
            resetQueryState();
            LogHelper.exception(getClass(), "resHisFault-Exception:", e);
        }
    }

    public final void sendRemainingRecords(int code,short countLimit) {
        // 未超过上限且仍有剩余记录时继续请求，否则返回缓存中的记录
        if (!(cursor > countLimit || cursor >= totalCount)) {
            byte requestLength = (byte) (totalCount - cursor >= 10 ? -106 : (byte) ((totalCount - cursor) * 15));
            sendRecordRequest(code,requestLength);
        } else {
            sendCachedRecords();
            resetQueryState();
        }
    }

    /**
     * 重置查询状态
     */
    public void resetQueryState() {
        // Zeroing cursor and totalCount together is what handleExtra reads as "no history query
        // running"; the request sequence and payload stay for any later failure reply.
        cursor = 0;
        totalCount = 0;
        startIndex = 0;
    }

    /**
     * 清空查询状态
     */
    public void clearQueryState() {
        // The body matches resetQueryState and leaves the same idle state, cursor and totalCount
        // both 0.
        cursor = 0;
        totalCount = 0;
        startIndex = 0;
    }

    /**
     * 设置每种模式的最大记录数
     *
     * @param limit          最大记录数
     */
    public abstract void onRecordLimit(short limit);

}
