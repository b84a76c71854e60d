package app.diagnostics;

import android.content.Context;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.BoundedList;
import app.util.LogUtils;
import app.util.Logger;

/**
 * Reads a log file, which is either in our fifo or in the filesystem as specified.
 */
public final class LogFileCollector {

    /**
     * Reads a log file and returns up to tail_n trailing lines as a string.
     *
     * @param context system context, required for opening files in private storage
     * @param path log file path
     * @param tail_n maximum number of lines to read, starting from the file end
     * @return string containing the last {@code tail_n} lines of the log file
     */
    public static String collectLogFile(final Context context, final String path, final int tail_n) {
        final List<String> resultList = new BoundedList<String>(tail_n);
        // openLogReader never returns null. A missing file gives an empty reader, so the loop
        // needs no null check.
        final BufferedReader in = openLogReader(context, path);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                resultList.add(line + "\n");
            }
        } catch (IOException e) {
            Logger.error(e, "in LogFileCollector.collectLogFile");
        } finally {
            LogUtils.closeQuietly(in);
        }
        return resultList.toString();
    }

    /**
     * Open a BufferedReader for the log file, using one of 3 ways to lookup the file:
     *
     * <ol>
     * <li>a name designating our logging fifo, which is read from memory
     *
     * <li>paths containing "/", which are opened from the filesystem
     *
     * <li>any other name, which is opened from the app's private file storage
     *
     * </ol>
     *
     * <p>The fifo has an internal timeout of 3 seconds to prevent a stuck fifo from blocking
     * log uploads. A missing file yields an empty reader.</p>
     *
     * @param context context used for opening files
     * @param path file to open
     * @return BufferedReader for read access to the file at {@code path}
     */
    private static BufferedReader openLogReader(Context context, String path) {
        try {
            // The fifo name is checked first, so it is never opened as a file even if it would
            // pass the other checks.
            if (LogUtils.isLoggingFifoName(path)) {
                String logContents = readFifoWithTimeout();
                return new BufferedReader(new StringReader(logContents));
            } else if (path.contains("/")) {
                return new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            } else {
                return new BufferedReader(new InputStreamReader(context.openFileInput(path)));
            }
        } catch (FileNotFoundException e) {
            // An unavailable or timed-out fifo also arrives here as FileNotFoundException, so it
            // too yields empty output instead of an error.
            Logger.warn("log file not found: '%s'", path);
            InputStream empty = new ByteArrayInputStream(new byte[0]);
            return new BufferedReader(new InputStreamReader(empty));
        }
    }

    /**
     * Get a reference to the LoggingFIFO buffer and return its contents.
     *
     * @return String contents of FIFO buffer
     * @throws FileNotFoundException if LoggingFIFO is unavailable or does not have
     *         expected class path structure
     */
    private static String readLoggingFifoBuffer() throws FileNotFoundException {
        // The buffer is reached only through reflection. Every failure is reported as
        // FileNotFoundException, so callers handle it like a missing file.
        try {
            // reading a static field makes sure the Log class is loaded
            int logState = Log.logLevel;
            final Class<Log> saveClass = Log.class;
            final Method getLogBuffer = saveClass.getMethod("getLogBuffer");
            final Object logBuffer = getLogBuffer.invoke(null);  // static method
            final Method readLogs = logBuffer.getClass().getMethod("readLogs");
            return (String) readLogs.invoke(logBuffer);
        } catch (IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException | NullPointerException e) {
            throw new FileNotFoundException("LoggingFIFOBuffer not available");
        }
    }

    /**
     * Call readLoggingFifoBuffer on a separate thread, waiting at most 3 seconds for it.
     *
     * @return String contents of FIFO buffer
     * @throws FileNotFoundException if the buffer could not be read in time
     */
    private static String readFifoWithTimeout() throws FileNotFoundException {
        // The read runs on its own thread so that a blocked fifo can be abandoned after 3000 ms.
        final Callable<String> task = new Callable<String>() {
            @Override
            public String call() throws FileNotFoundException {
                return readLoggingFifoBuffer();
            }
        };
        // A new single-thread executor is made per call and is always shut down in the finally
        // block, so no worker thread outlives the call. shutdownNow interrupts a read that is
        // still running.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<String> future = executor.submit(task);
        try {
            return future.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.warn("Interrupted while waiting on LoggingFIFOBuffer");
            future.cancel(true);
            executor.shutdownNow();
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException | TimeoutException ignore) {
        } finally {
            future.cancel(true);
            executor.shutdownNow();
        }
        // Reached after interruption, after a failure inside the task, after cancellation and
        // after a timeout. All of these are reported the same way.
        Logger.warn("LoggingFIFOBuffer timed out");
        throw new FileNotFoundException("LoggingFIFOBuffer timed out");
    }

}
