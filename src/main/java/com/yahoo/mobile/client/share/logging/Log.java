/*
 * Sends log messages to up to three places: an in-memory LoggingFIFOBuffer, an optional file
 * written through a java.util.logging FileHandler, and Android logcat. Public methods compare the
 * static logLevel against an Android priority and hand passing messages to printToLogs, which fans
 * them out. init must run first: it reads limits and defaults from resources and installs a
 * chaining uncaught-exception handler. On a background thread it also registers a preference
 * listener that lowers logLevel to DEBUG while "pref_DebugLogs" is "true". The file handler is
 * created lazily, on the first file write, under logFileLock.
 */
package com.yahoo.mobile.client.share.logging;

import config.LogFlags;
import config.LogDefaults;

import concurrency.ThreadPoolExecutorSingleton;
import strings.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Log {
    /**
     * Max Size Of Log File In BYTES
     */
    private static int maxLogFileSize = 250000;
    /**
     * Base name of the app log files
     */
    private static String logFileBaseName = "com.yahoo.yapps.log";

    /**
     * Whether log lines are also written to a file
     */
    private static boolean logToFile;

    /**
     * Whether the log file is appended to rather than replaced
     */
    private static boolean appendToLogFile = true;

    /**
     * Directory for log files
     */
    private static File logDirectory;

    private static LoggingFIFOBuffer logBuffer;

    /**
     * File handler
     */
    private static volatile FileHandler logFileHandler;

    private static boolean includeThreadInfo;

    /**
     * Lowest priority that gets logged
     */
    public static int logLevel = 5;

    /**
     * Guards the creation and use of logFileHandler, so only one handler is opened and records are
     * written one at a time.
     */
    private static Object logFileLock = new Object();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // Replaces the default base name, so the log file becomes "<package name>.log" in the
        // files directory.
        logFileBaseName = appContext.getPackageName();
        Resources res = appContext.getResources();
        if (res != null) {
            // The same maxLogSize resource sets both the buffer size and the file size limit.
            logBuffer = new LoggingFIFOBuffer(res.getInteger(LogDefaults.maxLogSize));
            logLevel = res.getInteger(LogDefaults.logLevel);
            logToFile = res.getBoolean(LogFlags.logToFile);
            maxLogFileSize = res.getInteger(LogDefaults.maxLogSize);
            if (logToFile) {
                // logDirectory stays null when file logging is off, and printToLogs then skips the
                // file entirely.
                logDirectory = appContext.getFilesDir();
            }
        } else {
            logBuffer = new LoggingFIFOBuffer(maxLogFileSize);
            // Without resources, only ERROR messages pass, and logToFile keeps its default of
            // false.
            logLevel = android.util.Log.ERROR;
        }

        // Register preference change listener, so we can turn on/off debug logs
        ThreadPoolExecutorSingleton.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = appContext.getSharedPreferences(StringUtils.getPreferencesName(appContext), 0);

                if (prefs != null) {
                    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
                    // Applies the current value once, since the listener fires only on later
                    // changes.
                    Log.applyPreferences(prefs);
                }
            }
        });

        // Captured before being replaced, so the new handler can pass each uncaught exception on
        // to the previous handler after logging it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The tag is the thread's name and id, such as "main-1"; ERROR passes every level
                // check.
                Log.error(t.getName()+ "-"+t.getId(), "UNCAUGHT EXCEPTION", e);
                defaultHandler.uncaughtException(t,e);
            }
        });

        if (logLevel <= android.util.Log.DEBUG) {
            Log.debug("Log", "Initialize: sLogLevel=" + logLevel);
        }
    }

    private static Context appContext;


    private static final String CLASS_NAME = "Log";

    /**
     * Held in a static final field to keep a strong reference, because SharedPreferences holds its
     * listeners weakly.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other key are ignored.
            if (!StringUtils.isEmpty(key) && "pref_DebugLogs".equals(key)) {
                    if (sharedPreferences != null) {
                        applyPreferences(sharedPreferences);
                        if (logLevel <= android.util.Log.DEBUG) {
                            debug(CLASS_NAME, "NEW LOG LEVEL = " + logLevel);
                        }
                    }
            }
        }
    };

    /**
     * Skips the logLevel check, so every call reaches all outputs.
     */
    public static int println(final int priority, final String tag, final String msg) {
        return printToLogs(priority, tag, msg);
    }

    public static void setLogLevel(final int logLevel) {
        Log.logLevel = logLevel;
    }

    private static char levelChar(final int priority) {
        switch (priority) {
        case android.util.Log.DEBUG:
            return 'D';
        case android.util.Log.ERROR:
            return 'E';
        case android.util.Log.INFO:
            return 'I';
        case android.util.Log.VERBOSE:
            return 'V';
        case android.util.Log.WARN:
            return 'W';
        }
        // Any other priority, such as android.util.Log.ASSERT, shows as 'N'.
        return 'N';

    }

    private static int printToLogs(final int level, final String tag, final String msg) {
        // The buffer receives the bare message, without the thread prefix added below.
        writeToBuffer(level, tag, msg);

        StringBuilder buf = new StringBuilder(20 + msg.length());
        if (includeThreadInfo) {
            buf.append(Thread.currentThread().getId()).append(',').append(Thread.currentThread().getName()).append(' ');
        }

        buf.append(msg);

        if (logToFile) {
            if (logDirectory != null) {
                synchronized (logFileLock) {
                    // A failed creation leaves the handler null, so the next file write tries
                    // again.
                    if (logFileHandler == null) {
                        try {
                            final String path =
                                new StringBuilder(logDirectory.getAbsolutePath()).append(File.separatorChar)
                                    .append(logFileBaseName).append(".log").toString();

                            // Uses a single generation with a byte limit: when the limit is
                            // reached, FileHandler restarts the one file instead of keeping older
                            // ones.
                            logFileHandler = new FileHandler(path, maxLogFileSize, 1, appendToLogFile);
                            logFileHandler.setLevel(Level.ALL);
                            logFileHandler.setFormatter(new LogFormatter());
                        } catch (IOException e) {
                            android.util.Log.e(CLASS_NAME, "Failed to create log output file", e);

                            // Delete the handler's lock file so that a later attempt can create the log file.
                            final StringBuilder sb = new StringBuilder(logDirectory.getAbsolutePath());
                            final String lockFile =
                                    sb.append(File.separatorChar).append(logFileBaseName).append(".log").append(".lck")
                                      .toString();
                            final File file = new File(lockFile);
                            file.delete();
                            logFileHandler = null;
                        }
                    }

                    if (logFileHandler != null) {
                        // The file line carries the level letter and tag but no thread prefix;
                        // LogFormatter adds the thread id and date.
                        final String logMessage = levelChar(level) + "/" + tag + ": " + msg;
                        logFileHandler.publish(new LogRecord(Level.ALL, logMessage));
                        // Flushed after each record so lines reach disk even if the process dies
                        // right afterwards.
                        logFileHandler.flush();
                    }
                }
            }
        }

        String finalBuf = buf.toString();
        // Returns whatever android.util.Log returns, which is the number of bytes written.
        switch (level) {
        default:
            return android.util.Log.println(level, tag, finalBuf);

        case android.util.Log.ERROR:
            return android.util.Log.e(tag, finalBuf);

        case android.util.Log.WARN:
            return android.util.Log.w(tag, finalBuf);

        case android.util.Log.INFO:
            return android.util.Log.i(tag, finalBuf);

        case android.util.Log.DEBUG:
            return android.util.Log.d(tag, finalBuf);

        case android.util.Log.VERBOSE:
            return android.util.Log.v(tag, finalBuf);
        }
    }

    private static void applyPreferences(SharedPreferences prefs) {
        // A missing preference reads as "false".
        applyDebugPreference(prefs.getString("pref_DebugLogs", Boolean.toString(false)));
    }

    private static void applyDebugPreference(String value) {
        // Boolean.valueOf is true only for "true", ignoring case; any other text, including null,
        // turns debug mode off.
        boolean isDebugMode = Boolean.valueOf(value);
        if (isDebugMode) {
            logLevel = android.util.Log.DEBUG;
        } else {
            Resources res = appContext.getResources();
            if (res != null) {
                // Reverts to the level from resources; with no resources, the level stays as it
                // was.
                logLevel = res.getInteger(LogDefaults.logLevel);
            }
        }
    }

    private static void writeToBuffer(final int level, final String tag, final String msg) {
        if (logBuffer != null) {
            logBuffer.add(System.currentTimeMillis(), levelChar(level), tag, msg);
        }
    }
    public static void verbose(final String tag, final String msg) {
        if (logLevel <= android.util.Log.VERBOSE) {
            printToLogs(android.util.Log.VERBOSE, tag, msg);
        }
    }

    public static void debug(final String tag, final String msg) {
        if (logLevel <= android.util.Log.DEBUG) {
            printToLogs(android.util.Log.DEBUG, tag, msg);
        }
    }

    public static void debug(final String tag, final String msg, final Throwable t) {
        if (logLevel <= android.util.Log.DEBUG) {
            // The stack trace goes on a new line after the message.
            debug(tag, msg + "\n" + android.util.Log.getStackTraceString(t));
        }
    }

    public static void debug(final String tag, final Throwable t) {
        if (logLevel <= android.util.Log.DEBUG) {
            debug(tag, android.util.Log.getStackTraceString(t));
        }
    }

    public static void info(final String tag, final String msg) {
        if (logLevel <= android.util.Log.ERROR) {
            printToLogs(android.util.Log.ERROR, tag, msg);
        }
    }

    public static void info(final String tag, final String msg, final Throwable t) {
        if (logLevel <= android.util.Log.ERROR) {
            info(tag, msg + "\n" + android.util.Log.getStackTraceString(t));
        }
    }

    public static void info(final String tag, final Throwable t) {
        if (logLevel <= android.util.Log.ERROR) {
            info(tag, android.util.Log.getStackTraceString(t));
        }
    }

    @Deprecated
    public static void infoFormatted(final String tag, final Object... values) {
        if (logLevel <= android.util.Log.ERROR) {
            String stringToDisplay = formatArgs(values);
            info(tag, stringToDisplay);
        }
    }

    public static String getStackTraceText(final Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    public static void warn(final String tag, final String msg) {
        if (logLevel <= android.util.Log.WARN) {
            printToLogs(android.util.Log.WARN, tag, msg);
        }
    }

    public static void warn(final String tag, final String msg, final Throwable t) {
        if (logLevel <= android.util.Log.WARN) {
            warn(tag, msg + "\n" + android.util.Log.getStackTraceString(t));
        }
    }

    public static void error(final String tag, final String msg) {
        // Has no level check, so error always reaches the outputs.
        printToLogs(android.util.Log.ERROR, tag, msg);
    }

    public static void error(final String tag, final String msg, final Throwable t) {
        error(tag, msg + "\n" + android.util.Log.getStackTraceString(t));
    }

    /**
     * Concatenates each value's text without separators, writing "null" for null. Example: ("a",
     * 1, null) gives "a1null", prefixed by the thread id and name when includeThreadInfo is set.
     */
    private static String formatArgs(Object... values) {
        StringBuilder stringToDisplay = new StringBuilder();

        if (includeThreadInfo) {
            stringToDisplay.append(Thread.currentThread().getId()).append(',').append(Thread.currentThread().getName()).append(' ');
        }

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                String valToLog = value != null ? value.toString() : "null";
                stringToDisplay.append(valToLog);
            }
        }
        return stringToDisplay.toString();
    }

    protected static class LogFormatter extends Formatter {

        private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");

        @Override
        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder(50);
            // Produces "[<thread id>]<date>:<message>" followed by a newline, with the date in the
            // default time zone and locale.
            sb.append('[').append(record.getThreadID()).append(']').append(this.dateFormat.format(new Date(record.getMillis()))).append(':')
              .append(record.getMessage()).append('\n');
            return sb.toString();
        }

    }

    /**
     * Null until init runs.
     */
    public static LoggingFIFOBuffer getLogBuffer() {
        return logBuffer;
    }
}
