/*
 * Runs the logcat command as a child process, keeps the output lines that a per-process regex
 * selects, and joins them into one string. getLogsForProcess makes two passes, one for
 * warning-and-up lines and one for debug and info lines, each with its own line limit.
 * getAllLogsForProcess makes a single pass that keeps every level.
 */
package app.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import app.util.BoundedList;
import app.util.LogUtils;
import app.util.Logger;

public final class LogCatCollector {

    /**
     * n is handed to BoundedList as its limit; pattern decides which lines are kept, and a null
     * pattern keeps all of them.
     */
    private static String collectLogCat(final String[] args, final Pattern pattern, final int n) {
        final List<String> resultList = new BoundedList<String>(n);

        final List<String> cmdList = new ArrayList<String>(args.length + 1);
        cmdList.add("logcat");
        cmdList.addAll(Arrays.asList(args));
        final String[] cmdArray = cmdList.toArray(new String[cmdList.size()]);

        try {
            // Merging stderr into stdout means logcat's own error messages are read, and filtered,
            // just like log lines.
            Process logcat = (new ProcessBuilder(cmdArray)).redirectErrorStream(true).start();

            final BufferedReader in =
                    new BufferedReader(new InputStreamReader(logcat.getInputStream()), 8192);
            try {
                String line;
                // The -t option in the argument sets makes logcat print a fixed count of recent
                // lines and exit, so this loop reaches end of stream instead of waiting for new
                // entries.
                while ((line = in.readLine()) != null) {
                    if (pattern != null && !pattern.matcher(line).find()) {
                        continue;
                    }
                    resultList.add(line + "\n");
                }
            } finally {
                // close buffered logcat stream
                LogUtils.closeQuietly(in);
            }

        } catch (IOException e) {
            Logger.error(e, "in LogCatCollector.collectLogCat");
        }

        return resultList.toString();
    }

    private final static String[] shortLogArgs = {"-t", "100", "-v", "time"};
    private final static String[] timedLogArgs = {"-t", "1000", "-v", "time"};

    private final static String[] debugLogArgs = {"-t", "10000", "-v", "time", "*:D"};
    private final static String[] warningLogArgs = {"-t", "10000", "-v", "time", "*:W"};

    public static String getLogsForProcess(final int pid) {
        // - W warnings
        // - E errors
        // - F fatal
        Pattern warningAndUpPattern =
                Pattern.compile(" [WEF]/[^(]+\\(\\s*" + Integer.toString(pid) + "\\):");
        // - D debug
        // - I informational
        Pattern debugPattern =
                Pattern.compile(" [DI]/[^(]+\\(\\s*" + Integer.toString(pid) + "\\):");

        return "(Warning, Error and Fatal):\n"
                + collectLogCat(warningLogArgs, warningAndUpPattern, 1000) + "\n"
                + "(Debug and Info):\n"
                + collectLogCat(debugLogArgs, debugPattern, 100);
    }

    public static String getAllLogsForProcess(final int pid) {
        // Same pid test without the level part, so lines of every priority among the 1000 fetched
        // are kept.
        Pattern logcatPattern = Pattern.compile("\\(\\s*" + Integer.toString(pid) + "\\):");
        return collectLogCat(timedLogArgs, logcatPattern, 100);
    }
}
