/*
 * Writes messages to logcat under one fixed tag, at debug, info, warn or error level; each public
 * method builds its text through format.
 */
package app.util;

import java.util.Locale;

/**
 * Logcat output of the crash manager and its collectors. Messages are String.format patterns.
 */
public final class Logger {
    private static final String TAG = "YCrashManager";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        android.util.Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        android.util.Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        android.util.Log.w(TAG, format(format, args));
    }

    public static void error(Throwable throwable, String format, Object... args) {
        android.util.Log.e(TAG, format(format, args), throwable);
    }

    /**
     * With no arguments the pattern is logged as is, so a literal percent sign cannot throw;
     * Locale.US keeps numbers the same on every device.
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
