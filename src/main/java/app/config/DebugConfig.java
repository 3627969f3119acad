/*
 * Holds process-wide static settings: a debug switch, off by default.
 */
package app.config;

public class DebugConfig {
    public static boolean debug = false;
    // This library's version code, reported as data index 36 of the system device.
    public static int versionCode = 1;
}
