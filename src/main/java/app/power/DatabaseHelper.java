/*
 * Wraps one SQLite database file kept under /storage/card/database and runs inserts, updates,
 * deletes and queries on it, opening the file lazily whenever a call finds it closed. Opening goes
 * from openDb to checkStorageCard to createDbFile and records its outcome in state, which isReady
 * and the early returns of openDb read. The methods that take the static LOCK share it across all
 * instances and swallow exceptions, returning -1, 0 or null instead; SQL errors are also written
 * to separate log files by saveErrorInfo, up to a fixed count.
 */
package app.power;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHelper
{
    /**
     * Static, so every instance serialises on the same monitor; the zero-length array serves only
     * as an object to lock on.
     */
    public static final byte[] LOCK = new byte[0];
    public String dbName = "tbbpower.db";
    public SQLiteDatabase db = null;
    public Context context;
    public boolean ready = false;

    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public int maxErrorLogs = 1000;
    public int errorLogCount = 0;
    /**
     * Values the code sets: 1 while openDb runs, 0 after checkStorageCard finds the card or after
     * close, 2 when opening fails, 3 once db is open, 4 when /storage/card is missing.
     */
    public int state = 0;

    public DatabaseHelper(Context context, String name) {
        this.context = context;
        this.dbName = name;
        // The constructor tries to open at once; if that fails, later calls retry through
        // ensureDbOpen or checkDb.
        openDb();
    }

    public void beginTransaction()
    {
        this.db.beginTransaction();
    }

    public int openDb()
    {
        try {
            if (this.db != null) {
                this.state = 3;
                return this.state;
            }

            // Re-entry guard: a call made while another openDb has set state 1 and not yet moved
            // it on returns at once.
            if (this.state == 1) {
                return this.state;
            }

            this.state = 1;

            // checkStorageCard overwrites the 1 set above with 0 or 4, so a missing card returns 4
            // here and the next call tries again.
            if (!checkStorageCard()) {
                return this.state;
            }

            // With state at 0 here, createDbFile returns null only when the file did not exist and
            // createNewFile threw, which leaves state 2.
            File file = createDbFile();

            if (file != null) {
                if (this.db == null) {
                    this.db = SQLiteDatabase.openOrCreateDatabase(file, null);
                    LogHelper.info(getClass(), "createDB-打开或者创建数据库成功:" + this.dbName);
                }

                this.ready = true;
                this.state = 3;
            }
            else {
                this.state = 2;
            }
        } catch (Exception e) {
            this.state = 2;
            LogHelper.exception(getClass(), "createDB-Exception:", e);
        }

        return this.state;
    }

    public File createDbFile()
    {
        if (this.state == 4) {
            return null;
        }

        File file = null;

        String dbPath = "/storage/card/database";

        LogHelper.info(getClass(), "createDB-dbPath:" + dbPath);

        File dir = new File(dbPath);
        File dbFile = new File(dbPath + "/" + this.dbName);

        boolean isFileCreateSuccess = false;

        // mkdir makes one level only; when reached from openDb, the card root has already been
        // checked by checkStorageCard.
        if (!dir.exists()) {
            dir.mkdir();
            LogHelper.info(getClass(), "createDB-mkdir-dbPath:" + dbPath);
        }

        // The log directory is made here because saveErrorInfo writes into
        // /storage/card/database/log/ and does not create it.
        File logDir = new File(dbPath + "/log");
        if (!logDir.exists()) {
            logDir.mkdir();
            LogHelper.info(getClass(), "createDB-mkdir-logDir:" + logDir.getPath());
        }

        // An existing file is reused as it is; a new one is created empty, and file is set even if
        // createNewFile returns false.
        if (!dbFile.exists())
            try {
                isFileCreateSuccess = dbFile.createNewFile();
                file = dbFile;
            } catch (IOException e) {
                LogHelper.exception(getClass(), "createDB-IOException:", e);
            }
        else {
            file = dbFile;
        }

        LogHelper.info(getClass(), "createDB-isFileCreateSuccess:" + isFileCreateSuccess);

        return file;
    }

    public void execSqlIfOpen(String sql)
    {
        // Unlike execSql, this neither takes LOCK nor catches anything, so SQL errors reach the
        // caller; it does nothing if the database still cannot be opened.
        if ((this.db == null) || (!this.db.isOpen())) {
            openDb();
        }

        if ((this.db == null) || (!this.db.isOpen())) {
            return;
        }

        this.db.execSQL(sql);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        int i = -1;
        try
        {
            // Holding LOCK across ensureDbOpen and the whole transaction keeps other helpers from
            // interleaving their statements with this one.
            synchronized (LOCK) {
                try
                {
                    ensureDbOpen();

                    beginTransaction();

                    // Gives the number of rows removed; i stays -1 if anything before this threw.
                    i = this.db.delete(table, whereClause, whereArgs);

                    // endTransaction commits only if this mark was reached; otherwise the delete
                    // is rolled back.
                    markTransactionSuccessful();
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException)
                {
                }
                catch (Exception localException) {
                    LogHelper.exception(getClass(), "delete-数据库异常被锁了-Exception:", localException);
                    saveErrorInfo(localException.getMessage());
                } finally {
                    endTransaction();
                }
            }
        }
        catch (Exception localException1)
        {
        }

        return i;
    }

    public void endTransaction()
    {
        this.db.endTransaction();
    }

    public void execSql(String sql)
    {
        try
        {
            synchronized (LOCK) {
                try
                {
                    ensureDbOpen();

                    this.db.execSQL(sql);
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException)
                {
                }
                catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "excute-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                }
            }
        }
        catch (Exception localException)
        {
        }
    }

    public boolean isReady()
    {
        // Needs both flags: ready is set only together with state 3, and close or a missing card
        // clears it.
        return (this.ready) && (this.state == 3);
    }

    public int getState()
    {
        return this.state;
    }

    /**
     * Makes the same check as ensureDbOpen; the query methods call this one and the write methods
     * call ensureDbOpen.
     */
    public final void checkDb()
    {
        if ((this.db == null) || (!this.db.isOpen()))
            openDb();
    }

    public void ensureDbOpen()
    {
        if ((this.db == null) || (!this.db.isOpen()))
            openDb();
    }

    public boolean checkStorageCard()
    {
        File storageCard = new File("/storage/card");

        if (!storageCard.exists()) {
            this.ready = false;
            this.state = 4;
            return false;
    }

        // Moves state off the 1 set by openDb; createDbFile refuses to run only while state is 4.
        this.state = 0;

        return true;
    }

    public long insertOrReplace(ContentValues contentValues, String tableName)
    {
        long returnValue = -1L;
        try
        {
            synchronized (LOCK)
        {
                try
                {
                    ensureDbOpen();

                    beginTransaction();

                    // replace deletes any row that conflicts on a unique key and inserts the new
                    // one, returning its row ID or -1 on error.
                    returnValue = this.db.replace(tableName, null, contentValues);

                    markTransactionSuccessful();
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException) {
                    // Caught ahead of SQLException because it is a subclass; here it is logged but
                    // not written to a file.
                    LogHelper.exception(getClass(), "insert-数据库异常被锁了", localSQLiteCantOpenDatabaseException);
                }
                catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "insert-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                } finally {
                    endTransaction();
                }
            }
        }
        catch (Exception localException)
        {
        }

        return returnValue;
    }

    public Cursor query(String tableName, String[] columns)
    {
        // The returned cursor stays open and the caller must close it; null means the query failed
        // or the database could not be opened.
        Cursor cursor = null;
        try {
            synchronized (LOCK)
        {
                checkDb();
        try
                {
                    cursor = this.db.query(tableName, columns, null, null, null, null, null);
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException) {
                }
                catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "query2-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                }
            }
        }
        catch (Exception localException)
        {
        }

        return cursor;
    }

    public Cursor queryWithSelection(String tableName, String[] columns, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        try
        {
            synchronized (LOCK)
        {
                checkDb();
        try
                {
                    cursor = this.db.query(tableName, columns, selection, selectionArgs, null, null, null);
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException) {
                }
                catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "query4-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                }
            }
        }
        catch (Exception localException)
        {
        }

        return cursor;
    }

    public Cursor rawQuery(String sql, String... args)
    {
        Cursor cursor = null;
        try
        {
            synchronized (LOCK)
        {
                checkDb();
        try
                {
                    cursor = this.db.rawQuery(sql, args);
                }
                catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException) {
                }
                catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "queryBySql1-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                }
            }
        }
        catch (Exception localException)
        {
        }

        return cursor;
    }

    public void close()
    {
        if (this.db != null) {
            this.db.close();
        }
        // Clearing db and setting state 0 makes the next data call reopen the file through openDb.
        this.db = null;
        this.ready = false;
        this.state = 0;
    }

    public void saveErrorInfo(String info)
    {
        // The test is >, so writes go on while the count is 0 through 1000, giving up to 1001
        // files; only successful writes are counted.
        if (this.errorLogCount > this.maxErrorLogs) {
            return;
        }

          try
          {
            long now = System.currentTimeMillis();
            String dir = "/storage/card/database/log/";

            String fileName = dir + "error-info-" + this.dateFormat.format(new Date()) + "-" + now + ".log";

            File file = new File(fileName);
            FileOutputStream fout = new FileOutputStream(file);
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout))) {
                writer.write(info);
            }
            this.errorLogCount += 1;
          } catch (Exception e) {
            LogHelper.exception(getClass(), "saveErrInfoToFile-Exception:", e);
          }
        }

    public void markTransactionSuccessful()
    {
        this.db.setTransactionSuccessful();
    }

    /**
     * Runs outside a transaction, unlike delete and insertOrReplace; returns the number of rows
     * changed, or 0 on failure.
     */
    public int update(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs)
    {
        int i = 0;
        try
        {
            synchronized (LOCK) {
                try
                {
                    ensureDbOpen();

                    i = this.db.update(tableName, contentValues, whereClause, whereArgs);
                } catch (SQLiteCantOpenDatabaseException localSQLiteCantOpenDatabaseException) {
                } catch (SQLException localSQLException) {
                    LogHelper.exception(getClass(), "update-数据库异常被锁了-SQLException:", localSQLException);
                    saveErrorInfo(localSQLException.getMessage());
                }
            }
        }
        catch (Exception localException)
        {
        }

        return i;
    }
    }
