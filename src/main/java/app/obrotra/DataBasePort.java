/*
 * Manages one SQLite connection per device and serves the port's read and write requests against
 * them. Table settings come from the main service, and rolling write positions are kept in an
 * "index_table" on the connection keyed -1. initPort opens the connections, copies the table
 * names, loads table info, adds missing columns and syncs positions, then sets ready; until then
 * most reads return empty or -1 and queued operations are dropped. Write requests pass through a
 * bounded queue to one worker thread, where saveRecord treats each table as a ring: it inserts at
 * lastPos until the table's maximum, then marks it wrapped and overwrites rows by id. onConnected
 * closes everything and clears ready, so initPort must run again.
 */
package app.obrotra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tbb.comliba7.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import app.device.control.BurnPort;
import app.device.control.DeviceStateBase;
import app.power.ByteUtils;
import app.power.DatabaseHelper;
import app.power.LogHelper;
import app.power.CommandCodes;
import table.TableInfo;
import app.protocol.DbOperation;

/**
 * Its shared state (connections, tableInfos, tableNames, ready) is filled by loadConnections and
 * initPort, then read both by callers and by WorkerThread.
 */
public class DataBasePort extends BurnPort {

    /**
     * 此类唯一实例
     */
    public static volatile DataBasePort instance;

    /**
     * 根据要插入或更新数据的表名获取对应表的基本信息
     */
    public HashMap<String, TableInfo> tableInfos = new HashMap<>();

    /**
     * 表标志位
     */
    public HashMap<String, Boolean> tableFlags = new HashMap<>();

    /**
     * 保存数据库操作任务事件的阻塞式队列
     * 要处理的操作事件必须先插入到此队列最后，处理完当前操作事件后会从此队列头取出并继续处理其它操作事件
     */
    public LinkedBlockingQueue<DbOperation> taskQueue = new LinkedBlockingQueue<>(500);

    /**
     * 此类使用的唯一线程：数据库操作线程
     */
    public WorkerThread workerThread = null;

    /**
     * 保存(数据库中已存在的所有表名)
     */
    public List<String> tableNames = new ArrayList<String>();

    /**
     * 表未设置最大记录数时使用的默认最大记录数(一年的分钟数)
     */
    public int maxRecords = 365 * 24 * 60;

    /**
     * 初始化完毕标志位
     */
    public boolean ready = false;

    /**
     * 按设备号保存的数据库连接
     */
    public HashMap<Short, DatabaseHelper> connections = new HashMap<>();

    /**
     * 构造方法(启动数据库操作线程)
     */
    public DataBasePort(Context context) {
        // The base class keeps the Context, which loadConnections later passes to each
        // DatabaseHelper.
        super(context);

        String str = "DataBasePort-构造函数";
        LogHelper.info(getClass(), str);

        // The field initializer has already set workerThread to null when this body runs, so the
        // first branch creates the thread here; the else-branch returns without a second start()
        // when a live thread already exists.
        if (workerThread == null) {
            workerThread = new WorkerThread();
            workerThread.setName("DataBaseThread");
        } else if (workerThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        // From here the thread blocks in taskQueue.take() until enqueueTask offers an operation.
        workerThread.start();
    }

    /**
     * 获得此类的唯一实例(双重锁定保证线程安全)
     */
    public static DataBasePort getInstance(Context context) {
        // The outer check avoids locking once the instance exists, and the inner check stops two
        // threads that both saw null from each building one; the volatile field lets other threads
        // see the finished object. The context of later calls is ignored.
        if (instance == null) {
            synchronized (DataBasePort.class) {
                if (instance == null) {
                    instance = new DataBasePort(context);
                }
            }
        }
        return instance;
    }

    /**
     * 清空缓存的表信息和任务队列并关闭所有数据库
     */
    @Override
    public void onConnected() {
        // Queued operations are discarded here, not run, and cached table info is lost until
        // initPort reloads it.
        tableFlags.clear();
        taskQueue.clear();
        tableInfos.clear();
        tableNames.clear();

        // Helpers are closed but stay in the map, so a later initPort reopens them through openDb
        // without building new ones.
        for (Map.Entry<Short, DatabaseHelper> item : connections.entrySet()) {
            item.getValue().close();
        }
        // With ready false, enqueueTask drops operations, and the read and write methods return -1
        // or empty results.
        ready = false;
    }

    /**
     * 打开所有数据库
     */
    public void loadConnections() {
        // The map is rebuilt from the service's device config handlers: each device key with a
        // non-empty dbName gets its own helper. Without a service the map stays empty, and
        // getConnectionStatus then returns -1.
        connections.clear();
        if (MainService.getInstance() != null) {
            for (Map.Entry<Short, DeviceStateBase> item : MainService.getInstance().getConfigHandlers().entrySet()) {
                String dbPath = item.getValue().dbName;
                if (!TextUtils.isEmpty(dbPath) && !connections.containsKey(item.getKey())) {
                    connections.put(item.getKey(), new DatabaseHelper(context, dbPath));
                }
            }
        }
    }

    /**
     * 检查下也是否有新的组态信息(在initPort()中是在syncIndexTable()之前执行)
     */
    public final void checkTableColumns() {
        // For each configured table, runs its create SQL, then compares the service's column list
        // with the columns the table really has and adds the ones that are missing. Tables whose
        // device has no ready connection are skipped.
        for (String item : tableInfos.keySet()) {
            TableInfo temp = tableInfos.get(item);
            if (temp == null) {
                continue;
            }
            DatabaseHelper db = connections.get(temp.getDeviceId());
            if (db == null || !db.isReady()) {
                continue;
            }
            if (!TextUtils.isEmpty(temp.getCreateSql())) {
                db.execSqlIfOpen(temp.getCreateSql());
            }

            if (MainService.getInstance() == null) {
                continue;
            }
            //获取一个当前表名的列名数组(有了才能进行对比)
            List<String> tempColNames = MainService.getInstance().getTableColumns(item);
            // With no configured column list there is nothing to compare, so the table keeps only
            // the columns it was created with.
            if (tempColNames == null || tempColNames.size() == 0) {
                continue;
            }
            // Column types are looked up by column name; addColumn falls back to integer for a
            // name with no entry.
            HashMap<String, String> colTypes = MainService.getInstance().getColumnTypes();

            //和数据库中的列名信息相对比 找出需要新添加的列名
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + item + ")");
            String columnName;
            String str = "checkTableColumn-当前处理的表:" + item;
            LogHelper.debug(getClass(), str);

            while (cursor.moveToNext()) {
                columnName = cursor.getString(cursor.getColumnIndex("name"));
                str = "checkTableColumn-数据库已存在的列:" + columnName;
                LogHelper.debug(getClass(), str);

                // Removing each existing name leaves only the missing ones: configured [a, b, c]
                // against a table holding a and b leaves [c].
                tempColNames.remove(columnName);
            }
            cursor.close();

            //把差集列名添加到数据库
            for (int m = 0; m < tempColNames.size(); m++) {
                str = "checkTableColumn-需要添加的列名:" + tempColNames.get(m);
                LogHelper.debug(getClass(), str);

                // Each missing column is added with default 0, so rows that already exist read 0
                // in it.
                addColumn(temp.getDeviceId(), temp.getTableName(), tempColNames.get(m), colTypes.get(tempColNames.get(m)));
            }
        }
    }

    /**
     * 获取所有数据库中的表组态信息
     */
    public final void loadTableInfos() {
        // putAll copies the references, so the TableInfo objects here are the ones the service
        // returned, and later changes to wrapped or lastPos act on those same objects.
        tableInfos.clear();
        if (MainService.getInstance() != null) {
            HashMap<String, TableInfo> infos = MainService.getInstance().getTableInfos();
            tableInfos.putAll(infos);
        }
    }

    /**
     * 按索引表同步各表的循环状态和最后操作位，并把索引表中没有的表添加进去
     */
    public final void syncIndexTable() {
        // The index table lives in the connection keyed -1; without it positions stay as loaded
        // from the service and no rows are added.
        DatabaseHelper db = connections.get((short) -1);
        if (db == null || !db.isReady()) {
            return;
        }
        // temp starts as every known table name; each name found in index_table is removed, and
        // the rest are inserted at the end.
        List<String> temp = new ArrayList<>();
        temp.addAll(tableNames);

        // Each index row restores one table's ring state: an opertype other than 0 marks it
        // wrapped, and lastpos becomes its next write position.
        Cursor cursor = db.query("index_table", new String[]{"tablename", "opertype", "lastpos"});
        while (cursor.moveToNext()) {

            //从索引表中当前游标当前行中获取tablename列名的值
            String tableName = cursor.getString(cursor.getColumnIndex("tablename"));
            //从索引表中当前游标当前行中获取opertype列名的值
            int operType = cursor.getInt(cursor.getColumnIndex("opertype"));
            //从索引表中当前游标当前行中获取lastpos列名的值
            int lastPos = cursor.getInt(cursor.getColumnIndex("lastpos"));

            //如果索引表中的表名列表中已经存在此表名
            if (temp.contains(tableName)) {
                //那么为了下面把不在索引表中的表名添加到以数据库存在的表名中
                temp.remove(tableName);
            }

            //从表组态信息中获取此表(单个表信息)
            TableInfo tableInfo = tableInfos.get(tableName);
            // Index rows for tables with no TableInfo are skipped, though their names were still
            // removed from temp above.
            if (tableInfo != null) {
                //如果此表的操作类型为0则此表不循环
                tableInfo.setWrapped(operType != 0);
                //此表的开始操作位为当前索引表中的最后操作位
                tableInfo.setLastPos(lastPos);
            }
        }

        // For this table and user_log_table below, the row count and the last written position are
        // pushed to the device state keyed 23808. If no device is registered under that key, the
        // call throws, and initPort catches it and leaves ready false.
        TableInfo tableInfo = tableInfos.get("fault_warn_table");
        if (tableInfo != null) {
            //获取一个服务对象
            MainService service = MainService.getInstance();
            if (service != null) {
                //取出键为23808的设备状态对象
                DeviceStateBase deviceStateBase = service.getDevices().get(23808);
                Cursor c_warn = db.rawQuery("select count(*) from fault_warn_table");
                // The count is cast to short, so a count above 32767 is sent as a negative value;
                // an empty result sends 0.
                deviceStateBase.setValueAndSend(23808, 4102, ByteUtils.shortToBytes(c_warn.moveToFirst() ? (short) (c_warn.getInt(0)) : 0));
                c_warn.close();
                if (tableInfo.isWrapped()){
                    // lastPos is the next slot, so lastPos - 1 is the last row written: lastPos 5
                    // sends 4. This is only sent once the table has wrapped.
                    deviceStateBase.setValueAndSend(23808, 4103, ByteUtils.shortToBytes((short) (tableInfo.getLastPos()-1)));
                }
            }
        }

        tableInfo = tableInfos.get("user_log_table");
        if (tableInfo != null) {
            //获取一个服务对象
            MainService service = MainService.getInstance();
            if (service != null) {
                //取出键为23808的设备状态对象
                DeviceStateBase deviceStateBase = service.getDevices().get(23808);
                Cursor c_warn = db.rawQuery("select count(*) from user_log_table");
                deviceStateBase.setValueAndSend(23808, 4104, ByteUtils.shortToBytes(c_warn.moveToFirst() ? (short) (c_warn.getInt(0)) : 0));
                c_warn.close();
                if (tableInfo.isWrapped()){
                    deviceStateBase.setValueAndSend(23808, 4105, ByteUtils.shortToBytes((short) (tableInfo.getLastPos()-1)));
                }
            }
        }

        cursor.close();

        //把数据库存在的表名中有些表在在索引表中不存在的表添加到索引表
        for (int n = 0; n < temp.size(); n++) {
            //构造此表名和操作类型和操作位的键值对
            ContentValues values = new ContentValues();
            // A newly listed table starts unwrapped with its first write at position 1.
            values.put("tablename", temp.get(n));
            values.put("opertype", 0);
            values.put("lastpos", 1);
            //把此键值对替换或插入在索引表中
            db.insertOrReplace(values, "index_table");
        }
    }

    /**
     * 判断指定设备的数据库是否存在且数据库中已存在此表名
     */
    public boolean hasTable(short deviceId, String tableName) {
        // deviceId only checks that the device has a connection; the table name is matched against
        // the shared list of all devices' tables, and ready is not checked.
        if (connections.get(deviceId) == null) {
            return false;
        }
        if (tableNames == null) {
            return false;
        }
        // Before initPort runs, the list is empty, so this is false for every name.
        if (tableNames.contains(tableName)) {
            return true;
        }
        return false;
    }

    /**
     * 遍历各个表信息并打开各个表
     */
    public int initPort() {

        // Returns 3 on success or when already ready, and 0 when any step throws; the connections
        // stay open in both cases.
        if (ready) {
            return 3;
        }
        int ret = 3;

        // Helpers from loadConnections must be opened before the steps below query them.
        for (Map.Entry<Short, DatabaseHelper> item : connections.entrySet()) {
            item.getValue().openDb();
        }

        try {
            tableNames.clear();
            // A missing service makes the next line throw, which is caught below and returns 0.
            MainService service = MainService.getInstance();
            // The list reference is replaced by a copy, so the clear() above and the one in
            // onConnected() only empty this port's list, never the service's.
            tableNames = new ArrayList<>(service.getTableNames());
            // Order matters: the next two steps read tableInfos, and columns must exist before
            // positions are synced.
            loadTableInfos();
            checkTableColumns();
            syncIndexTable();
            // ready is only set once every step has finished, so a failure leaves the port
            // refusing requests.
            ready = true;
        } catch (Exception e) {
            LogHelper.exception(getClass(), "initPort-Exception:", e);
            ret = 0;
        }

        return ret;
    }

    /**
     * 按查询语句读取各原始码的数据并打包成字节列表(查询类型为3时按整点时间排序拼接)
     */
    public List<Byte> searchData(int searchType, int code, HashMap<Integer, String> rawCodeIdMap, List<Integer> rawCodeIdMapKeys, List<Integer> rawCodeIdMapValues, String query, String... args) {
        List<Byte> result = new ArrayList<>();

        // The device id is the code shifted down one byte: code 0x012345 selects device 0x0123.
        DatabaseHelper connection = connections.get((short) (code >> 8));
        if (connection == null || !connection.isReady() || !ready) {
            return result;
        }

        //按原始码保存拼接好的数据字节
        HashMap<Integer, List<Byte>> tempMap = new LinkedHashMap<>();

        //按原始码保存以整点时间戳排序的数据字节
        HashMap<Integer, TreeMap<Integer, List<Byte>>> tempMapDate = new LinkedHashMap<>();

        //保存每个原始码对应的数据字节长度
        TreeMap<Integer, Byte> orignalCodeLenMaps = new TreeMap<>();

        // Each row must have a "timestamp" column; each requested raw code then becomes one record
        // made of the row's timestamp followed by that column's bytes.
        Cursor cursor = connection.rawQuery(query, args);
        while (cursor.moveToNext()) {
            List<Byte> dataRowByte = new ArrayList<>();
            // The debug text shows the timestamp rounded down to the hour, the same key searchType
            // 3 groups by.
            int itemTimeStamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
            String debugStr = "searchDataBase:timestamp" + (itemTimeStamp - itemTimeStamp % 3600);
            LogHelper.debug(getClass(), debugStr);

            // The timestamp is taken as four bytes, which matches the 4 + length record size used
            // when counting records.
            byte[] itemValBytes = ByteUtils.intToBytes(itemTimeStamp);
            for (int n = 0; n < itemValBytes.length; n++) {
                dataRowByte.add(itemValBytes[n]);
            }

            // rawCodeIdMapValues and rawCodeIdMapKeys are parallel lists: entry i gives the raw
            // code id and its data length in bytes.
            for (int i = 0; i < rawCodeIdMapValues.size(); i++) {

                //每个字段都以时间戳字节开头
                List<Byte> tempRawDataSaver = new ArrayList<>();
                tempRawDataSaver.addAll(dataRowByte);

                // Only the low 20 bits are kept as the map key, and the frame later writes only
                // its low 16: 0x12345 is written as 0x2345.
                int temp = rawCodeIdMapValues.get(i) & 0XFFFFF;

                int baseIndex = cursor.getColumnIndex(rawCodeIdMap.get(rawCodeIdMapValues.get(i)));
                int columnType = cursor.getType(cursor.getColumnIndex(rawCodeIdMap.get(rawCodeIdMapValues.get(i))));
                // Columns that are neither integer nor string add no data bytes, so that record
                // holds only the timestamp.
                switch (columnType) {
                    //整数只取低位的指定长度字节
                    case Cursor.FIELD_TYPE_INTEGER:
                        int columnVal = cursor.getInt(baseIndex);

                        //把字段的int值转换成字节并添加进对象
                        byte[] columnBytes = ByteUtils.intToBytes(columnVal);
                        // Only the last N of the four int bytes are kept: with length 2, j runs
                        // from 2 to 3.
                        for (int j = 4 - rawCodeIdMapKeys.get(i); j < columnBytes.length; j++) {
                            tempRawDataSaver.add(columnBytes[j]);
                        }
                        break;
                    //字符串按十六进制转换成字节
                    case Cursor.FIELD_TYPE_STRING:
                        String columnStr = cursor.getString(baseIndex);
                        // A hex string keeps its full converted length and is not cut to the
                        // configured length.
                        byte[] hexStrToBytes = ByteUtils.hexToBytes(columnStr);
                        for (int j = 0; j < hexStrToBytes.length; j++) {
                            tempRawDataSaver.add(hexStrToBytes[j]);
                        }
                        break;
                }

                // The length is stored per raw code, and the last row written sets it.
                orignalCodeLenMaps.put(temp, rawCodeIdMapKeys.get(i).byteValue());

                // For type 3, rows are keyed by hour: 7265 becomes 7200. A later row in the same
                // hour replaces the earlier one, while the record keeps its own unrounded
                // timestamp.
                if (searchType == 3) {
                    itemTimeStamp -= itemTimeStamp % 3600;
                    //若已存在此原始码时间戳的映射则直接添加否则新建一个时间戳集合对象
                    if (tempMapDate.containsKey(temp)) {
                        TreeMap<Integer, List<Byte>> tempDateListMap = tempMapDate.get(temp);
                        tempDateListMap.put(itemTimeStamp, tempRawDataSaver);
                    } else {
                        TreeMap<Integer, List<Byte>> tempDateListMap = new TreeMap<>();
                        tempDateListMap.put(itemTimeStamp, tempRawDataSaver);
                        tempMapDate.put(temp, tempDateListMap);
                    }
                } else if (tempMap.containsKey(temp)) {
                    // For other types, records are appended in cursor order.
                    List<Byte> tempBytes = tempMap.get(temp);

                    //把查询出来的其中的一条数据加入
                    tempBytes.addAll(tempRawDataSaver);
                    tempMap.put(temp, tempBytes);
                } else {
                    tempMap.put(temp, tempRawDataSaver);
                }
            }
        }
        cursor.close();

        //按时间顺序拼接每个原始码的数据
        if (searchType == 3) {
            // TreeMap iterates hours in ascending order, so each raw code's records come out
            // sorted by time.
            for (Integer rawCode : tempMapDate.keySet()) {
                TreeMap<Integer, List<Byte>> codeTreeMap = tempMapDate.get(rawCode);
                List<Byte> tempRawBytes = new ArrayList<>();

                for (Integer date : codeTreeMap.keySet()) {
                    tempRawBytes.addAll(codeTreeMap.get(date));
                }

                tempMap.put(rawCode, tempRawBytes);
            }
        }

        // A query with no rows, or no requested raw codes, yields an empty list.
        if (tempMap.size() == 0) {
            return result;
        }

        // Each raw code's block is: the low three bytes of code, two raw code bytes, one length
        // byte, a two-byte record count, then the records.
        byte[] codeBytes = ByteUtils.intToBytes(code);
        for (Integer rawCode : tempMap.keySet()) {
            //代码的低3个字节
            result.add(codeBytes[1]);
            result.add(codeBytes[2]);
            result.add(codeBytes[3]);

            //原始码
            byte[] rawCodeBytes = ByteUtils.shortToBytes(rawCode.shortValue());
            result.add(rawCodeBytes[0]);
            result.add(rawCodeBytes[1]);

            //数据长度
            byte dataLen = orignalCodeLenMaps.get(rawCode);
            // The count is total bytes divided by (length + 4): three records of 2-byte data make
            // 18 bytes, and 18 / 6 = 3.
            result.add(dataLen);

            //数据条数(每条为4字节时间戳加数据)
            List<Byte> tempRawBytes = tempMap.get(rawCode);
            byte[] toShort = ByteUtils.shortToBytes((short) (tempRawBytes.size() / (dataLen + 4)));

            result.add(toShort[0]);
            result.add(toShort[1]);
            result.addAll(tempMap.get(rawCode));
        }
        return result;
    }

    /**
     * 判断指定表的创建(即表的初始化)是否已完成。外面的人可以来判断某个表是否可以进行保存/查询/更改操作的状态
     */
    public boolean isTableOpen(String tableName) {
        if (!ready) {
            return false;
        }
        if (tableNames == null) {
            return false;
        }
        if (tableNames.contains(tableName)) {
            return true;
        }
        return false;
    }

    /**
     * 更新索引表中指定表的操作类型和最后操作位
     */
    public final int updateIndexRow(String table, String selection, String tabName, int operType, int lastPos) {
        // Returns the number of index rows changed, or -1 when the index connection or the port
        // isn't ready; tabName is the only selection argument.
        DatabaseHelper sysdb = connections.get((short) -1);
        if (sysdb == null || !sysdb.isReady() || !ready) {
            return -1;
        } else {
            ContentValues values = new ContentValues();
            values.put("opertype", operType);
            values.put("lastpos", lastPos);
            //返回修改的数据库行数
            return sysdb.update(table, values, selection, new String[]{tabName});
        }
    }

    /**
     * 把表中flag等于1的行的指定列都置0，并返回修改的行数
     */
    public final int clearFlagColumn(String tabName, String column) {
        // Resolves the table's device from its TableInfo; an unknown table or a port that isn't
        // ready gives -1.
        TableInfo info = tableInfos.get(tabName);
        if (info == null || !ready) {
            return -1;
        }

        // Only rows still flagged 1 by saveRecord are changed; the flag column itself is left as
        // it is.
        DatabaseHelper helper = connections.get(info.getDeviceId());
        if (helper == null || !helper.isReady()) {
            return -1;
        } else {
            ContentValues values = new ContentValues();
            values.put(column, 0);
            //返回修改的数据库行数
            return helper.update(tabName, values, "flag=?", new String[]{"1"});
        }
    }

    /**
     * 按条件更新数据库表记录
     */
    public final long updateRecord(short deviceId, int operType, String tableName, String[] columns, String selection,
                                   String[] selectionArgs, ContentValues values) {
        // A plain conditional update that leaves the ring position and index table untouched;
        // returns rows changed or -1.
        DatabaseHelper db = connections.get(deviceId);
        if (db == null || !db.isReady() || !ready) {
            return -1;
        }

        long dbRet = -1;
        dbRet = db.update(tableName, values, selection, selectionArgs);
        return dbRet;
    }

    /**
     * 把一条数据插入一个表中(此数据必须有数据库的id字段)并更新索引表中此表的最后操作位
     */
    public final long insertRecord(short deviceId, String tableName, ContentValues values, int recordId) {
        // Writes a new row at ring slot recordId and then advances that table's position, in
        // memory and in the index table.
        DatabaseHelper db = connections.get(deviceId);
        if (db == null || !db.isReady() || !ready) {
            return -1;
        }

        //获取一下此表的基本信息
        TableInfo tableInfo = tableInfos.get(tableName);
        // A table without TableInfo has no ring position, so nothing is written.
        if (tableInfo == null) {
            return -1;
        }

        long dbRet = -1;
        // The id is forced to the slot number so that the row sits at that ring position;
        // insertOrReplace replaces any row already holding that id.
        values.put("id", recordId);
        dbRet = db.insertOrReplace(values, tableName);
        if (dbRet > 0) {
            String str = "++addInsert++插入成功+" + tableName;
            LogHelper.debug(getClass(), str);

            //获取此表的最大记录数
            int tableRowCount = tableInfo.getTableMaxRecords();
            // A maximum of -1 means the default of 365 * 24 * 60 = 525600 rows.
            int temp_Max = (tableRowCount == -1 ? maxRecords : tableRowCount);

            //判断是否是第一次写满 true表示写满从1开始第2次写
            if (recordId >= temp_Max) {
                tableInfo.setWrapped(true);
                recordId = 1;
            } else {
                recordId += 1;
            }
            // With a maximum of 100, slot 100 marks the table wrapped and sets the next slot to 1,
            // while slot 50 moves to 51; the wrapped flag is saved as opertype 1 or 0.
            tableInfo.setLastPos(recordId);

            str = "++addInsert++更新索引表+" + recordId;
            LogHelper.debug(getClass(), str);

            //更新数据库中的索引表
            updateIndexRow("index_table", "tablename=?", tableName, tableInfo.isWrapped() ? 1 : 0, recordId);
        } else {
            //插入失败时按表中最大的id修正最后操作位
            String sql = "select Max(id) as id from " + tableName;
            // On a failed insert, the position is moved just past the highest id the table holds.
            Cursor cursor = db.rawQuery(sql);
            if (cursor.moveToNext()) {
                //获取当前表的最后一行索引
                int lastId = cursor.getInt(cursor.getColumnIndex("id"));
                // The position only moves forward: slot 10 with Max(id) 12 becomes 13, while a
                // Max(id) below the slot leaves it unchanged.
                if (lastId >= recordId) {
                    int tableRowCount = tableInfo.getTableMaxRecords();
                    int temp_Max = (tableRowCount == -1 ? maxRecords : tableRowCount);

                    //判断是否是第一次写满 true表示写满从1开始第2次写
                    lastId += 1;
                    // Past the maximum it wraps: with a maximum of 100, Max(id) 100 gives 101,
                    // which becomes 1 and marks the table wrapped.
                    if (lastId > temp_Max) {
                        tableInfo.setWrapped(true);
                        lastId = 1;
                    }
                    tableInfo.setLastPos(lastId);
                    updateIndexRow("index_table", "tablename=?", tableName, tableInfo.isWrapped() ? 1 : 0, lastId);
                }
            }
            cursor.close();
        }

        return dbRet;
    }

    /**
     * 在数据库中给表添加新的列名(所有表的再一次初始化添加新的组态信息)
     */
    public final void addColumn(short deviceId, String tabName, String colName, String colType) {
        // Needs a ready connection for the device but not a ready port, so checkTableColumns can
        // call it during initPort.
        DatabaseHelper helper = connections.get(deviceId);
        if (helper == null || !helper.isReady()) {
            return;
        }

        //未指定列类型时默认为integer
        String sql = "alter table " + tabName + " add column " + colName + " " + (colType == null ? "integer" : colType) + " default 0";

        // Existing rows get 0 in the new column through the default clause.
        helper.execSql(sql);
    }

    /**
     * 更新数据库中主索引键为id的数据行记录
     */
    public final long updateRecordById(short deviceId, String tableName, ContentValues values, int recordId) {
        // Used once a table has wrapped: it overwrites the row holding the slot's id instead of
        // inserting one.
        DatabaseHelper db = connections.get(deviceId);
        if (db == null || !db.isReady() || !ready) {
            return -1;
        }

        long dbRet = -1;
        dbRet = db.update(tableName, values, "id=?", new String[]{recordId + ""});
        // Zero rows changed, for example when no row has that id, leaves the position where it is.
        if (dbRet > 0) {
            TableInfo tableInfo = tableInfos.get(tableName);
            if (tableInfo == null) {
                return dbRet;
            }
            int tableRowCount = tableInfo.getTableMaxRecords();
            int temp_Max = (tableRowCount == -1 ? maxRecords : tableRowCount);

            //到达最大记录数后从1开始
            recordId = (recordId < temp_Max) ? recordId + 1 : 1;
            // With a maximum of 100, id 100 sets the next slot to 1 and id 40 sets it to 41; the
            // wrapped flag is passed on unchanged.
            int iRet = updateIndexRow("index_table", "tablename=?", tableName, tableInfo.isWrapped() ? 1 : 0, recordId);
            // The in-memory position moves only if the index row was updated, unlike insertRecord,
            // which moves it in any case.
            if (iRet > 0) {
                tableInfo.setLastPos(recordId);
            }
        }
        return dbRet;
    }

    /**
     * 清空表中所有数据并重置索引表中此表的最后操作位
     */
    public final int clearTable(short deviceId, String tableName) {
        // The connection used is the one for the table's own device.
        TableInfo info = tableInfos.get(tableName);
        if (info == null || !ready) {
            return -1;
        }

        DatabaseHelper helper = connections.get(info.getDeviceId());
        if (helper == null || !helper.isReady()) {
            return -1;
        }
        //先进行一次清空表操作
        int intRet = -1;
        try {
            // While deleting is set, the worker takes this table's operations off the queue and
            // skips them without a callback.
            info.setDeleting(true);
            // A null where clause deletes every row; a result of zero or more counts as success.
            intRet = helper.delete(tableName, null, new String[0]);
            // On success the return value becomes the index update count, and dirty is set so that
            // the next type-1 update on this table runs as a save.
            if (intRet >= 0) {
                //把索引表中此表设为不循环，最后操作位重设为1
                intRet = updateIndexRow("index_table", "tablename=?", tableName, 0, 1);
                if (intRet > 0) {
                    info.setWrapped(false);
                    info.setLastPos(1);
                }
                //标记此表已被清空
                info.setDirty(true);
            }

            // deleting is reset on both the normal and the exception path, so the table does not
            // stay blocked.
            info.setDeleting(false);
        } catch (Exception e) {
            info.setDeleting(false);
            LogHelper.exception(getClass(), "delTableUpdateIndexTab-Exception:", e);
        }
        return intRet;
    }

    /**
     * 清空所有表并生成结果字节数组
     */
    public byte[] buildClearReport() {
        // Clears every table except those on device -1, which holds the index table, and reports
        // which devices failed.
        List<Short> errDeviceId = new ArrayList<>();
        for (Map.Entry<String, TableInfo> item : tableInfos.entrySet()) {
            if (item.getValue() == null || item.getValue().getDeviceId() == -1) {
                continue;
            }
            String tableName = item.getKey();
            DatabaseHelper helper = connections.get(item.getValue().getDeviceId());
            if (helper == null || !helper.isReady() || !ready) {
                // An unavailable connection, or a port that isn't ready, stops the loop with the
                // bare error code; tables already cleared stay cleared.
                return CommandCodes.SEQ_28;
            } else {
                // A device appears once for each of its tables that fails, so its id can repeat.
                if (clearTable(item.getValue().getDeviceId(), tableName) < 0) {
                    errDeviceId.add(item.getValue().getDeviceId());
                }
            }
        }

        byte[] result;

        //有清空失败的数据库时，前两个字节为错误码，其后为清空失败的设备号
        if (errDeviceId.size() > 0) {
            // Two error-code bytes plus two bytes per failure: two failures give 6 bytes.
            result = new byte[(errDeviceId.size() * 2) + 2];
            result[0] = CommandCodes.SEQ_28[0];
            result[1] = CommandCodes.SEQ_28[1];
            for (int i = 0; i < errDeviceId.size(); i++) {
                byte[] item = ByteUtils.shortToBytes(errDeviceId.get(i));
                result[2 + i * 2] = item[0];
                result[3 + i * 2] = item[1];
            }
        } else {
            // Two zero bytes mean that every table was cleared.
            result = new byte[]{0, 0};
        }
        return result;
    }

    /**
     * 按设备号和代码找到列名，把此设备历史表和事件表中新增数据的此列置0
     */
    public int resetRecordFlag(short deviceId, int code) {
        int ret = -1;
        DatabaseHelper helper = connections.get(deviceId);
        if (helper == null || !helper.isReady() || !ready) {
            return ret;
        }
        // The key puts the device in the high 16 bits and adds the code: device 5 with code 0x10
        // gives 0x50010. The mask keeps a negative short from spreading sign bits.
        String columnName = MainService.getInstance().getCodeColumnMap().get(((deviceId & 0XFFFF) << 16) + code);

        if (columnName != null) {
            HashMap<Short, String> historyTables = MainService.getInstance().getHistoryTables();
            HashMap<Short, String> eventTables = MainService.getInstance().getEventTables();
            if (historyTables.containsKey(deviceId)) {
                // When a device has both tables, ret holds the event table's result.
                ret = clearFlagColumn(historyTables.get(deviceId), columnName);
            }
            if (eventTables.containsKey(deviceId)) {
                ret = clearFlagColumn(eventTables.get(deviceId), columnName);
            }
        }

        return ret;
    }

    /**
     * 清空指定设备的历史表和事件表
     */
    public int clearAllTables(short deviceId) {
        // Clears the device's history table and then its event table; the event table's result is
        // returned when both exist.
        int ret = -1;
        DatabaseHelper helper = connections.get(deviceId);
        if (helper == null || !helper.isReady() || !ready) {
            return ret;
        }
        HashMap<Short, String> historyTables = MainService.getInstance().getHistoryTables();
        HashMap<Short, String> eventTables = MainService.getInstance().getEventTables();
        if (historyTables.containsKey(deviceId)) {
            ret = clearTable(deviceId, historyTables.get(deviceId));
        }
        if (eventTables.containsKey(deviceId)) {
            ret = clearTable(deviceId, eventTables.get(deviceId));
        }

        return ret;
    }

    /**
     * 往任务队列中插入数据库操作取决于连接是否就绪
     */
    public void enqueueTask(DbOperation op) {
        // offer never blocks: when the queue already holds 500 operations, or the port isn't
        // ready, the operation is dropped and the caller isn't told.
        if (ready) {
            taskQueue.offer(op);
        }
    }

    /**
     * 获取数据库连接状态
     */
    public int getConnectionStatus() {
        // Returns the first state that isn't 3, 3 when every connection reports 3, and -1 when
        // there are no connections.
        int state = -1;
        for (Map.Entry<Short, DatabaseHelper> item : connections.entrySet()) {
            state = item.getValue().getState();
            if (state != 3) {
                return state;
            }
        }

        return state;
    }

    /**
     * 按查询语句读取指定列中长度为30的十六进制字符串并转换成字节数组
     */
    public List<byte[]> readRawCodes(String tableName, String query, String compareBaseName) {

        List<byte[]> result = new ArrayList<>();
        if (tableInfos.get(tableName) == null || !ready) {
            return result;
        }

        // The table must be known, on a ready connection and in the loaded table list.
        DatabaseHelper db = connections.get(tableInfos.get(tableName).getDeviceId());
        if (db == null || !db.isReady() || !isTableOpen(tableName)) {
            return result;
        }

        Cursor cursor = db.rawQuery(query);
        while (cursor.moveToNext()) {
            String value = cursor.getString(cursor.getColumnIndex(compareBaseName));
            // Only 30-character values are kept, each converted from hex to 15 bytes; others are
            // skipped.
            if (value.length() == 30) {
                result.add(ByteUtils.hexToBytes(value));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 获取当前表的数据条数(返回的有可能是个负数, 负数表示错误)
     */
    public int countRows(String tableName) {
        if (tableInfos.get(tableName) == null || !ready) {
            return -1;
        }

        DatabaseHelper db = connections.get(tableInfos.get(tableName).getDeviceId());
        if (db == null || !db.isReady() || !isTableOpen(tableName)) {
            return -1;
        }

        // -1 also comes back when the count query yields no row.
        String sql = "select count(*) from " + tableName;
        Cursor cursor = db.rawQuery(sql);
        int count = -1;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 以表名获取其最后写入数据的索引
     */
    public int getLastIndex(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return -1;
        }
        TableInfo tableInfo = tableInfos.get(tableName);
        if (tableInfo == null) {
            return -1;
        }
        // An unwrapped table reports 0; a wrapped one reports the last slot written: lastPos 7
        // gives 6.
        return tableInfo.isWrapped() ? tableInfo.getLastPos() - 1 : 0;
    }

    /**
     * 数据库操作线程：依次取出队列中的操作并执行
     */
    public class WorkerThread extends Thread {

        /**
         * Runs forever, taking one operation at a time, so all queued writes run in enqueue order
         * on this thread.
         */
        @Override
        public void run() {
            super.run();
            while (true) {
                short deviceId = 0;
                try {
                    // take blocks until an operation arrives, so the loop does not spin on an
                    // empty queue.
                    DbOperation op = taskQueue.take();
                    deviceId = op.getDeviceId();
                    // Operations for tables without TableInfo are taken and dropped. Type 3 saves
                    // or updates, type 2 always saves, type 1 updates, and other types are
                    // ignored; each handled result goes back through onStringEvent with the
                    // command id and sequence number.
                    TableInfo info = tableInfos.get(op.getTableName());

                    if (info != null) {
                        long ret;
                        if (op.getOpType() == 3 && !info.isDeleting()) {
                            ret = saveRecord(deviceId, 3, op.getTableName(), op.getColumns(),
                                    op.getSelection(), op.getSelectionArgs(), op.getValues());
                            op.getDeviceState().onStringEvent(op.getTableName(), op.getCmdId(), op.getSeqNo(), ret);
                        } else if (op.getOpType() == 2 && !info.isDeleting()) {
                            ret = saveRecord(deviceId, 2, op.getTableName(), op.getColumns(),
                                    op.getSelection(), op.getSelectionArgs(), op.getValues());
                            op.getDeviceState().onStringEvent(op.getTableName(), op.getCmdId(), op.getSeqNo(), ret);
                        } else if (op.getOpType() == 1 && !info.isDeleting()) {
                            //表被清空后的第一次更新改为保存
                            if (info.isDirty()) {
                                // After clearTable the matching rows are gone, so the first update
                                // runs as a type-3 save instead, and dirty is then reset.
                                ret = saveRecord(deviceId, 3, op.getTableName(), op.getColumns(),
                                        op.getSelection(), op.getSelectionArgs(), op.getValues());
                                op.getDeviceState().onStringEvent(op.getTableName(), op.getCmdId(), op.getSeqNo(), ret);
                                info.setDirty(false);
                            } else {
                                ret = updateRecord(deviceId, 1, op.getTableName(), op.getColumns(),
                                        op.getSelection(), op.getSelectionArgs(), op.getValues());
                                op.getDeviceState().onStringEvent(op.getTableName(), op.getCmdId(), op.getSeqNo(), ret);
                            }
                        }
                    }
                    // The 10 ms pause after each operation paces the writes.
                    sleep(10L);
                } catch (Exception e) {
                    // The loop keeps running after any exception; deviceId is still 0 if the
                    // failure came before the operation was read.
                    LogHelper.exception(DataBasePort.class, "proccessRunable-Exception:", e);
                    if (connections.get(deviceId) != null) {
                        connections.get(deviceId).saveErrorInfo(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 保存记录(操作类型, 表名, 列名(可以指定只更新某一个列), 过滤列, 过滤值, ContentValues值对)
     */
    public final long saveRecord(short deviceId, int operType, String tabName,
                                 String[] columns, String selections,
                                 String[] selectionArgs, ContentValues values) {
        // Writes one record: type 3 first updates any rows matching the selection, and every other
        // case goes through the ring write.
        long ret = -1;
        DatabaseHelper db = connections.get(deviceId);
        if (db == null || !db.isReady() || !ready) {
            return -1;
        }

        //操作类型为3时已存在满足条件的记录则直接更新
        if (operType == 3) {
            // When at least one row matches, all matching rows are updated, the change count is
            // returned, and the ring position is left alone.
            Cursor c = db.queryWithSelection(tabName, columns, selections, selectionArgs);
            if (c.moveToNext()) {
                ret = db.update(tabName, values, selections, selectionArgs);
                c.close();
                return ret;
            }
            c.close();
        }

        //标记为新增数据
        values.put("flag", 1);

        //获取此表的下一个写入位置
        TableInfo tableInfo = tableInfos.get(tabName);
        if (tableInfo == null) {
            return -1;
        }
        // Before this, flag 1 was added to values so that clearFlagColumn can later reset new
        // rows. The next slot is lastPos: an unwrapped table inserts there, and a wrapped one
        // overwrites the row with that id.
        int recordId = tableInfo.getLastPos();
        ret = tableInfo.isWrapped() ? updateRecordById(deviceId, tabName, values, recordId) :
                insertRecord(deviceId, tabName, values, recordId);
        return ret;
    }
}
