package app.config;

public class DebugConfig {
    public static boolean debug = false;
}
