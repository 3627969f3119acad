package table;

/**
 * A table of a device database: which database (the device type) holds it, the SQL that creates
 * it and its record limit (-1 for the default), with the write state DataBasePort keeps: the next
 * write position, whether writing has wrapped to the start, and whether it is being or has just
 * been cleared.
 */
public class TableInfo {
    private final short deviceId;
    private final String tableName;
    private final String createSql;
    private final int tableMaxRecords;
    private boolean wrapped;
    /** Record ids start at 1, as a new or cleared table's entry in index_table says. */
    private int lastPos = 1;
    private boolean deleting;
    private boolean dirty;

    public TableInfo(short deviceId, String tableName, String createSql, int tableMaxRecords) {
        this.deviceId = deviceId;
        this.tableName = tableName;
        this.createSql = createSql;
        this.tableMaxRecords = tableMaxRecords;
    }

    public short getDeviceId() {
        return deviceId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCreateSql() {
        return createSql;
    }

    public int getTableMaxRecords() {
        return tableMaxRecords;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    public int getLastPos() {
        return lastPos;
    }

    public void setLastPos(int lastPos) {
        this.lastPos = lastPos;
    }

    public boolean isDeleting() {
        return deleting;
    }

    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
