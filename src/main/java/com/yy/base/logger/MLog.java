package com.yy.base.logger;

import android.util.Log;

/**
 * Logs onto android.util.Log. A message is formatted only when arguments are given, so a text
 * that holds a '%' of its own is logged as it is.
 */
public class MLog {
    private static final String TAG = "MLog";

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * True when debug logs are off, so callers can skip building them.
     */
    public static boolean isLogLevelAboveDebug() {
        // Asks about the MLog tag, not the tag a caller logs with.
        return !Log.isLoggable(TAG, Log.DEBUG);
    }

    private static String format(String format, Object... args) {
        // With args, String.format reads every '%', so a stray one throws; without args the text
        // is logged as it is.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
