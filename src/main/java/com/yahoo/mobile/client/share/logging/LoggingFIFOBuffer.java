package com.yahoo.mobile.client.share.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The newest log lines, at most maxSize characters in all; the oldest lines go first. Crash
 * reports read it (toString, readLogs).
 */
public class LoggingFIFOBuffer {
    private final int maxSize;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private int size;
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public LoggingFIFOBuffer(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void add(long time, char level, String tag, String msg) {
        String line = format.format(new Date(time)) + " " + level + "/" + tag + ": " + msg + "\n";
        lines.addLast(line);
        size += line.length();
        while (size > maxSize && !lines.isEmpty()) {
            size -= lines.removeFirst().length();
        }
    }

    public synchronized String readLogs() {
        StringBuilder sb = new StringBuilder(size);
        for (String line : lines) {
            sb.append(line);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return readLogs();
    }
}
