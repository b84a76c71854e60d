package app.util;

import java.io.Closeable;
import java.io.IOException;

public final class LogUtils {
    private LogUtils() {
    }

    /** Closes the stream, ignoring null and any IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The default (null) log file name stands for the in-memory logging FIFO of Log. */
    public static boolean isLoggingFifoName(String name) {
        return name == null;
    }
}
