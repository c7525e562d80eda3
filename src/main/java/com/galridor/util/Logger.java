package com.galridor.util;

import android.os.Build;
import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log, one method per level. A null message is written
 * as "null", because Log refuses a null message.
 */
public final class Logger {

    /**
     * Called once from the application's onCreate; notes the device the following lines come from.
     */
    public static void init() {
        write(Log.INFO, "Logger", "Android " + Build.VERSION.RELEASE + " on " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logInfo(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logMessage(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void logError(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    private static void write(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }
}
