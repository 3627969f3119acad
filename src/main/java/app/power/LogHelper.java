/*
 * Writes tagged messages to the Android log under "[Mid]" and keeps every error text in a list
 * that saveErrorLog can dump to a timestamped file. One shared counter caps debug, error and info
 * output, and only clearLogs resets it; once the counter passes 100000, messages are dropped
 * silently.
 */
package app.power;

import android.util.Log;

import app.config.DebugConfig;

import com.tbb.comliba7.service.MainService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogHelper {
    public static int logCount = 0;
    /**
     * Copied from DebugConfig.debug when the class loads. When it is false, debug output still
     * appears if MainService.logEnabled is set.
     */
    public static boolean debugEnabled = DebugConfig.debug;
    public static List<String> errorList = new ArrayList<String>();

    public static void debug(Class c, String msg) {
        if (!debugEnabled) {
         	if(!MainService.logEnabled)
        		return;
        }
    	// The test is > rather than >=, so counts 0 through 100000 all pass and 100001 messages
    	// get through before the cap.
    	if(logCount > 100000)
    		return;
        Log.d("[Mid]", "[" + c.getSimpleName() + "]-" + msg);
    	logCount++;
    }

    public static void error(Class c, String msg) {
    	if(logCount > 100000)
    		return;
    	String errmsg = "[" + c.getSimpleName() + "]-" + msg;
        Log.e("[Mid]", errmsg);
        errorList.add(errmsg);
    	logCount++;
    }

    public static void exception(Class c, String place, Throwable e) {
        // A stack trace goes to standard error when either flag is set. With both flags off, the
        // message goes through error, so it counts toward the cap and enters errorList.
        if (!debugEnabled) {
        	if(MainService.logEnabled)
        		e.printStackTrace();
        	else
        		error(c, place + e.getMessage());
        } else {
            e.printStackTrace();
        }
    }

    public static void info(Class c, String msg) {
    	if(logCount > 100000)
    		return;
    	Log.i("[Mid]", "[" + c.getSimpleName() + "]-" + msg);
    	logCount++;
    }

    public static boolean saveErrorLog(String path){
		try{

            StringBuilder builder = new StringBuilder();
			for(int i = 0; i < errorList.size(); i++)
				builder.append(errorList.get(i) + "\r\n");
            // mkdir creates only the last directory, so if path itself is missing the write throws
            // and the method returns false. errorList is kept after saving, with each entry ending
            // in CRLF.
            String dirString = path + "/VendorLog";
            File dirFile = new File(dirString);
            if(!dirFile.exists())
            	dirFile.mkdir();
		    
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		    Date curDate = new Date(System.currentTimeMillis());
		    String filePath = dirString + "/" + "error-info-" + sdf.format(curDate) + "-.log";
		    File outFile = new File(filePath);
		    FileOutputStream fos = new FileOutputStream(outFile);
		    try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
		        bw.write(builder.toString());
		    }
		    return true;
		}catch (Exception e) {
			Log.e("LogUtil", "outputErrorLog-Exception:"+e.getMessage());
			return false;
		}
	}

    public static void clearLogs(){
    	logCount = 0;
    	errorList.clear();
    	
    }
}
