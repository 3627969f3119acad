/*
 * Reports build facts from android.os.Build and pulls the kernel version out of /proc/version.
 * Each failure in getKernelVersion is logged through LogHelper.error and yields an empty string
 * instead of an exception.
 */
package app.power;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getProductName() {
        String productName = Build.PRODUCT;
        return productName;
    }

    /**
     * Joins every line of /proc/version with no separator before parsing. For content such as
     * "Linux version 4.9.112 (build@host) ..." the result is "4.9.112".
     */
    public static String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            LogHelper.error(DeviceInfo.class, "getKernelVersion-FileNotFoundException:" + msg);
            // A missing file returns the empty string without any read attempt.
            return kernelVersion;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            LogHelper.error(DeviceInfo.class, "getKernelVersion-IOException:" + msg);
        } finally {
            try {
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                String msg = e.getMessage();
                LogHelper.error(DeviceInfo.class, "getKernelVersion-IOException:" + msg);
            }
        }

        // Text read before an IOException is still parsed here, and empty content leaves the
        // result empty.
        try {
            if (info.equals("") == false) {
                // The version is the word that follows "version "
                String strVer = info.substring(info.indexOf("version ") + 8);
                int spaceIndex = strVer.indexOf(" ");
                kernelVersion = strVer.substring(0, spaceIndex);
            }
        } catch (IndexOutOfBoundsException ex) {
            String msg = ex.getMessage();
            LogHelper.error(DeviceInfo.class, "getKernelVersion-IndexOutOfBoundsException:" + msg);
        }

        return kernelVersion;
    }
}
