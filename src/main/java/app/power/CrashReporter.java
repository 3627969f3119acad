package app.power;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashReporter
        implements Thread.UncaughtExceptionHandler
{
    public static CrashReporter instance = new CrashReporter();

    public Thread.UncaughtExceptionHandler defaultHandler = null;

    public String logDir = null;
    public String fileNamePrefix = null;
    public Context context = null;

    public Map<String, String> params = new HashMap();

    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public static CrashReporter getInstance()
    {
        return instance;
    }

    public void init(Context context)
    {
        this.context = context;
        // The previous process-wide handler is kept, and this instance replaces it for all
        // threads. A second init (the service created again) keeps the handler found first.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.fileNamePrefix = "app-crash";
        try
        {
            // getExternalFilesDir returns null when external storage is unavailable. The exception
            // that follows leaves logDir null.
            this.logDir = context.getExternalFilesDir("log").getPath();
        } catch (Exception e) {
            this.logDir = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // After logging, the kept handler ends the process as it would have without this one.
        LogHelper.exception(getClass(), "uncaughtException-Exception:", throwable);
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }
}
