/*
 * Reads the current process's /proc/<pid>/status file and pulls out the VmPeak, VmRSS and VmSize
 * lines as byte counts. parseStatusFile opens the file, parseVmStatus scans it line by line, and
 * any IO failure yields a VmStatus of all zeros.
 */
package app.diagnostics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.LogUtils;
import app.util.Logger;

/**
 * Reads files from the /proc/ folder. Currently only used for the VM status.
 */
public final class ProcFileCollector {

    /**
     * Matches whole lines such as "VmRSS:\t   51200 kB"; group 1 is the suffix after Vm and group
     * 2 is the kilobyte count.
     */
    private final static Pattern vmStatusPattern =
                Pattern.compile("^Vm(Peak|RSS|Size):[\t ]*([0-9]+) kB$");

    /**
     * Values are in bytes; a value stays 0 when its line is missing from the file.
     */
    public static class VmStatus {
        public final long vmPeak; // peak virtual memory size
        public final long vmRss;  // resident set size
        public final long vmSize; // current virtual memory size

        VmStatus(long peak, long rss, long size) {
            vmPeak = peak;
            vmRss = rss;
            vmSize = size;
        }
    }

    private static VmStatus parseVmStatus(BufferedReader in) throws IOException {
        long peak = 0, rss = 0, size = 0;
        String line;
        while ((line = in.readLine()) != null) {
            Matcher m = vmStatusPattern.matcher(line);
            if (m.matches()) {
                final String name = m.group(1);
                // Converts kB to bytes, so 51200 kB becomes 52428800; a later line with the same
                // name overwrites the earlier value.
                long value = 1024 * Long.parseLong(m.group(2));
                switch (name) {
                    case "Peak":
                        peak = value;
                        break;
                    case "RSS":
                        rss = value;
                        break;
                    case "Size":
                        size = value;
                        break;
                    default:
                        Logger.warn("ProcFileCollector.parseVmStatus: unexpected name '%s'", name);
                }
            }
        }
        return new VmStatus(peak, rss, size);
    }

    public static VmStatus collectProcessStatus() {
        return parseStatusFile(getOwnStatusFile());
    }

    public static VmStatus parseStatusFile(File status_f) {
        BufferedReader stats_r = null;
        FileInputStream stats_in = null;
        try {
            stats_in = new FileInputStream(status_f);
            stats_r = new BufferedReader(new InputStreamReader(stats_in, StandardCharsets.UTF_8));
            return parseVmStatus(stats_r);
        } catch (IOException e) {
            Logger.error(e, "in ProcFileCollector.collectStatusParsed");
        } finally {
            // Closing both covers the case where the stream opened but wrapping it in the reader
            // failed.
            LogUtils.closeQuietly(stats_r);
            LogUtils.closeQuietly(stats_in);
        }
        // Reached only after an IOException, so callers get zeros rather than null.
        return new VmStatus(0, 0, 0);
    }

    private static File getProcPidDir(int pid) {
        final String folder_s = "/proc/" + Integer.toString(pid);
        final File pidFolder = new File(folder_s);
        return pidFolder;
    }

    private static File getOwnStatusFile() {
        // myPid gives this process's id, so the path becomes /proc/<own pid>/status.
        final File pidFolder = getProcPidDir(android.os.Process.myPid());
        final File status_f = new File(pidFolder, "status");
        return status_f;
    }
}
