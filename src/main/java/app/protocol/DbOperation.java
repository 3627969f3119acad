/*
 * Every field is final and set only in the constructor, so a queued operation never changes after
 * it is built. The operation carries everything one write needs: which table, which rows through
 * selection and its arguments, which columns, and the values to store. It also carries the cmdId
 * and seqNo that the result is reported back under, so a handler can match the result to its
 * request.
 */
package app.protocol;

import android.content.ContentValues;

import app.device.control.DeviceStateBase;

/**
 * One queued database write for DataBasePort. The device state is told the result through
 * onStringEvent(tableName, cmdId, seqNo, result).
 */
public class DbOperation {
    private final DeviceStateBase deviceState;
    // The full device address.
    private final int cmdId;
    // The device type, which picks the database.
    private final short deviceId;
    private final int seqNo;
    // 1 update, 2 write at the next position, 3 save or update a match.
    private final int opType;
    private final String tableName;
    private final String[] columns;
    private final String selection;
    /**
     * Supplies the values for the ? placeholders of selection, in order, the same style
     * queryRecordedData uses for its timestamp bounds.
     */
    private final String[] selectionArgs;
    private final ContentValues values;

    public DbOperation(DeviceStateBase deviceState, int cmdId, short deviceId, int seqNo, int opType, String tableName,
                       String[] columns, String selection, String[] selectionArgs, ContentValues values) {
        this.deviceState = deviceState;
        this.cmdId = cmdId;
        this.deviceId = deviceId;
        this.seqNo = seqNo;
        this.opType = opType;
        this.tableName = tableName;
        // The arrays and values are kept by reference, not copied, so a caller that changes them
        // after queuing changes the operation too.
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.values = values;
    }

    public DeviceStateBase getDeviceState() {
        return deviceState;
    }

    public int getCmdId() {
        return cmdId;
    }

    public short getDeviceId() {
        return deviceId;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public int getOpType() {
        return opType;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getColumns() {
        return columns;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public ContentValues getValues() {
        return values;
    }
}
