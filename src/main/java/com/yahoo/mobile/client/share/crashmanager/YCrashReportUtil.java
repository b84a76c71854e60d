/*
 * Manages crash report files in one report directory, along with the counters kept for sending
 * them. Report names carry a creation time and a severity level in the form
 * "<time>-<level>.ycmreport". Each report may have ".ycmb" breadcrumb and ".yctx" context side
 * files, named by appending a suffix to the main path. A report's approval is stored in the main
 * file's executable flag. Every listing first renames older ".ycrashreport" files into the current
 * form and then sorts with ReportNameComparator; pruning and the approval filters work on that
 * order. Send times and per-day sent counts live in the "YCrashManagerPrefs" shared preferences.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.diagnostics.PackageManagerCollector;
import app.util.Logger;
import diagnostics.ReportFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class YCrashReportUtil {
    /**
     * Suffixes of the side files that belong to a main report; deleting a report and cleaning up
     * orphans both walk this list.
     */
    private static final String[] fileSuffixes = { ".ycmb", ".yctx" };
    /**
     * Group 1 is the creation time in milliseconds and group 2 is the severity level; the
     * comparator and reportSeverity both read these two groups.
     */
    private static final Pattern reportNamePattern = Pattern.compile("^(\\d+)-(\\d+)" + Pattern.quote(".ycmreport") + "$");
    /**
     * Old-form name: a time, optionally followed by "-hx", which marks a non-fatal report during
     * migration.
     */
    private static final Pattern crashReportNamePattern = Pattern.compile("^(\\d+)(-hx)?" + Pattern.quote(".ycrashreport") + "$");
    /**
     * Tags temp names with this process's id, but the cleanup pattern below matches any "ycm-"
     * temp file, whatever process made it.
     */
    private static final String tempFilePrefix = "ycm-" + android.os.Process.myPid() + "-";
    private static final Pattern tempFilePattern = Pattern.compile("^ycm-.*" + Pattern.quote(".ytmp") + "$");

    /**
     * Set together with packageInfoLoaded under the class lock, so a null lookup result is cached
     * as well and not retried.
     */
    private static PackageInfo cachedPackageInfo = null;
    private static boolean packageInfoLoaded = false;

    /**
     * Set at the start of a migration pass and cleared by any successful rename, so later listings
     * scan again until a pass renames nothing.
     */
    private static boolean migrationDone = false;

    /**
     * @return A YCM report file name, or null.
     */
    private static String toNewReportName(String oldName) {
        // Example: "1500-hx.ycrashreport" gives "1500-" plus INFO's level, and "1500.ycrashreport"
        // gives "1500-" plus FATAL's level, each ending in ".ycmreport".
        Matcher oldMatcher = crashReportNamePattern.matcher(oldName);
        if (!oldMatcher.matches()) {
            return null;
        }
        return oldMatcher.group(1) + "-" + (oldMatcher.group(2)!=null ? YCrashSeverity.INFO : YCrashSeverity.FATAL).level() + ".ycmreport";
    }

    /**
     * @return The severity of the report, or null if unknown.
     */
    public static YCrashSeverity reportSeverity(String name) {
        Matcher m = reportNamePattern.matcher(name);
        if (m.matches()) {
            try {
                // The catch also covers NumberFormatException, a subclass, which is raised for
                // digits too long for an int; either way the result is null.
                return YCrashSeverity.fromLevel(Integer.parseInt(m.group(2)));
            } catch (IllegalArgumentException e) {
                Logger.error(e, "in reportSeverity");
            }
        }
        return null;
    }

    /**
     * Written with commit(), so the value is on disk before this returns.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    public static void markReportSentTime(Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences("YCrashManagerPrefs", 0).edit();
        ed.putLong("LastReportSentTime", System.currentTimeMillis());
        ed.commit();
    }

    public static long getMillisUntilNextReport(Context context, long minimumIntervalLength) {
        // A missing key reads as 0, so before the first send the elapsed time is huge and the
        // result is 0.
        long lastScheduledTime = context.getSharedPreferences("YCrashManagerPrefs", 0).getLong("LastReportSentTime", 0);
        long timeSinceLastReport = System.currentTimeMillis() - lastScheduledTime;
        // Example: with a 60000 ms interval and the last send 20000 ms ago, the result is 40000;
        // once 60000 ms or more have passed, it returns 0, meaning a send may happen now.
        if (timeSinceLastReport < minimumIntervalLength) {
            return minimumIntervalLength - timeSinceLastReport;
        }
        return 0;
    }

    /**
     * A report's approval is stored as the executable flag of its file.
     */
    public static boolean setReportApproved(File path, boolean isApproved) {
        Logger.debug("Setting %s approval to %s", path, isApproved);
        // setExecutable(boolean) changes the owner's permission only, and returns false when the
        // file is missing or the permission cannot be changed.
        if (!path.setExecutable(isApproved)) {
            Logger.warn("Setting %s approval to %s failed", path, isApproved);
            return false;
        }
        return true;
    }

    /**
     * Returns whether the flag file existed before this call, then makes the file match
     * hadUncaughtException: it is created if the argument is true and the file is absent, and
     * deleted if the argument is false and the file is present. Because the file persists across
     * process restarts, a launch can learn whether the previous run crashed. A failed create or
     * delete is only logged, so the next call may still see the old state.
     */
    public static boolean checkAndSetHadUncaughtException(File reportDirectory, boolean hadUncaughtException) {
        boolean seen;
        File flagFile = new File(reportDirectory, "HadUncaughtException");
        seen = flagFile.exists();
        if (hadUncaughtException && !seen) {
            try {
                if (!flagFile.createNewFile()) {
                    Logger.warn("Creating %s failed", flagFile);
                }
            } catch (IOException e) {
                Logger.error(e, "in YCrashReportUtil.checkAndSetHadUncaughtException");
            }
        } else if (seen && !hadUncaughtException) {
            if (!flagFile.delete()) {
                Logger.warn("Deleting %s failed", flagFile);
            }
        }
        return seen;
    }

    public static File createReportTempFile(File reportDirectory) {
        try {
            // Returns null on failure, so callers must check the result before writing.
            return File.createTempFile(tempFilePrefix, ".ytmp", reportDirectory);
        } catch (IOException e) {
            Logger.error(e, "in YCrashReportUtil.createReportTempFile");
            return null;
        }
    }

    /**
     * Deletes the main file first and then each side file; a deletion that fails, such as for a
     * side file that never existed, only logs a warning.
     */
    public static void deleteReportFiles(File reportMain) {
        deleteFile(reportMain);

        for (String suffix : fileSuffixes) {
            deleteFileAt(reportMain.getPath() + suffix);
        }
    }

    public static void deleteFileAt(String path) {
        deleteFile(new File(path));
    }

    /**
     * @return true if the deletion succeeded.
     */
    public static boolean deleteFile(File candidate) {
        Logger.debug("Deleting %s", candidate);
        if (!candidate.delete()) {
            Logger.warn("Deleting %s failed", candidate);
            return false;
        }
        return true;
    }

    /**
     * The list must be sorted with the entries to drop first, since the first size-minus-keep
     * entries are removed. Example: 5 reports with keep 3 deletes indices 0 and 1; a keep at or
     * above the size gives a count of 0 or less and deletes nothing.
     */
    private static void deleteExcessReports(File reportDirectory, List<String> reports, int keep) {
        int toDelete = reports.size() - keep;
        for (int i = 0; i < toDelete; ++i) {
            deleteFile(new File(reportDirectory, reports.get(i)));
        }
    }

    public static void deleteStaleTempFiles(File reportDirectory) {
        // Delete side files whose main report is gone, and temporary files older than one hour.
        for (String suffix : fileSuffixes) {
            deleteOrphanedFiles(reportDirectory, suffix);
        }
        long now = System.currentTimeMillis();
        // lastModified returns 0 for a file that vanished in the meantime, which makes its age
        // huge; the delete then fails and only logs.
        for (String staleTempFile : ReportFiles.listMatching(reportDirectory, tempFilePattern)) {
            File f = new File(reportDirectory, staleTempFile);
            long age = now - f.lastModified();
            if (age > 3600000) {
                deleteFile(f);
            }
        }
    }

    private static void deleteOrphanedFiles(File reportDirectory, String suffix) {
        for (String f : ReportFiles.listWithSuffix(reportDirectory, suffix)) {
            // The first part of the split name is taken as the main report's file name; a side
            // file with no main file beside it is removed.
            String[] fileNameParts = ReportFiles.splitName(f);
            File mainFile = new File(reportDirectory, fileNameParts[0]);
            if (!mainFile.exists()) {
                deleteFile(new File(reportDirectory, f));
            }
        }
    }

    /**
     * @return The report's breadcrumbs as text, or null if they can't be loaded.
     */
    public static String readReportString(File mainFilePath) {
        Breadcrumbs crashReport = loadCrashReport(mainFilePath);
        return crashReport!=null ? crashReport.toString() : null;
    }

    /**
     * @return A snapshot of the report's context, or null if it can't be loaded.
     */
    public static CrashContext.Snapshot readContextData(File mainFilePath) {
        CrashContext crashContext = loadReportContext(mainFilePath);
        return crashContext!=null ? crashContext.createSnapshot() : null;
    }

    /**
     * @return This app's package info, looked up once and then cached.
     */
    public static synchronized PackageInfo getPackageInfo(Context context) {
        if (!packageInfoLoaded) {
            cachedPackageInfo = PackageManagerCollector.getOwnPackageInfo(context);
            packageInfoLoaded = true;
        }
        return cachedPackageInfo;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // -1 signals that the package info could not be obtained.
        return packageInfo!=null ? packageInfo.versionCode : -1;
    }

    public static int getSentCountToday(Context context, boolean isFatal) {
        String countKey = isFatal ? "FatalReportSentCount" : "NonFatalReportSentCount";
        String epochKey = isFatal ? "FatalReportSentEpoch" : "NonFatalReportSentEpoch";
        SharedPreferences prefs = context.getSharedPreferences("YCrashManagerPrefs", 0);
        long lastEpoch = prefs.getLong(epochKey, 0);
        // Counts whole days since the epoch in UTC, so the count resets at UTC midnight rather
        // than local midnight. Example: a time of 3 days plus 5 ms gives day 3.
        long epoch = System.currentTimeMillis() / (24 * 60 * 60 * 1000);
        // A stored day other than today means the stored count belongs to an earlier day, so 0 is
        // reported.
        return lastEpoch == epoch ? prefs.getInt(countKey, 0) : 0;
    }

    /**
     * Written with commit(), so the values are on disk before this returns.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    public static void incrementSentCount(Context context, boolean isFatal) {
        String countKey = isFatal ? "FatalReportSentCount" : "NonFatalReportSentCount";
        String epochKey = isFatal ? "FatalReportSentEpoch" : "NonFatalReportSentEpoch";
        SharedPreferences prefs = context.getSharedPreferences("YCrashManagerPrefs", 0);
        long lastEpoch = prefs.getLong(epochKey, 0);
        long epoch = System.currentTimeMillis() / (24 * 60 * 60 * 1000);
        // Follows the same rule as getSentCountToday: a new day restarts from 0, so the first send
        // of a day stores 1 together with today's day number.
        int count = lastEpoch == epoch ? prefs.getInt(countKey, 0) : 0;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(countKey, 1+count);
        ed.putLong(epochKey, epoch);
        ed.commit();
    }

    public static String[] listDumpFiles(File reportDirectory) {
        return ReportFiles.listWithSuffix(reportDirectory, ".dmp");
    }

    /**
     * @param descending If true, higher severity levels come first; otherwise lower ones do.
     * @return The report file names, oldest first within the same severity level.
     */
    private static String[] listSortedReports(File reportDirectory, boolean descending) {
        // Runs before listing so that old-form files appear in the result under their new names.
        migrateOldReportNames(reportDirectory);
        String[] reportNames = ReportFiles.listWithSuffix(reportDirectory, ".ycmreport");
        Arrays.sort(reportNames, new ReportNameComparator(descending));
        return reportNames;
    }

    /**
     * @return The report file names, lower severity levels first, oldest first within a level.
     */
    private static String[] listReports(File reportDirectory) {
        return listSortedReports(reportDirectory, false);
    }

    public static String[] listReportsByApproval(File reportDirectory, boolean approved) {
        // Highest severity first, and oldest first within a level. With approved false, no
        // filtering happens and every report is returned.
        final String[] all = listSortedReports(reportDirectory, true);
        if (!approved) {
            return all;
        }
        List<String> suppliedReports = new ArrayList<>(all.length);
        for (String report : all) {
            File f = new File(reportDirectory, report);
            // Approval is read back from the executable flag that setReportApproved sets.
            if (f.canExecute()) {
                suppliedReports.add(report);
            }
        }
        return suppliedReports.toArray(new String[suppliedReports.size()]);
    }

    public static String[] listUnapprovedReports(File reportDirectory) {
        final String[] all = listSortedReports(reportDirectory, true);
        List<String> result = new ArrayList<>(all.length);
        for (String report : all) {
            File f = new File(reportDirectory, report);
            if (!f.canExecute()) {
                result.add(report);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Renames old "<time>[-hx].ycrashreport" report files to the "<time>-<level>.ycmreport" form.
     */
    private static synchronized void migrateOldReportNames(File reportDirectory) {
        if (migrationDone) {
            return;
        }
        migrationDone = true;
        for (String candidate : ReportFiles.listWithSuffix(reportDirectory, ".ycrashreport")) {
            String newName = toNewReportName(candidate);
            if (newName == null) {
                Logger.warn("migrateOldReportNames - invalid old name name: %s", candidate);
            } else {
                if (new File(reportDirectory, candidate).renameTo(new File(reportDirectory, newName))) {
                    Logger.info("migrateOldReportNames: %s -> %s", candidate, newName);
                    // A rename changed the directory, so the next call scans again.
                    migrationDone = false;
                } else {
                    Logger.warn("migrateOldReportNames failed to rename %s to %s", candidate, newName);
                }
            }
        }
    }

    public static void pruneReports(File reportDirectory, int keepFatal, int keepNonFatal) {
        // Ascending order puts lower severity levels first and the oldest first within a level, so
        // deleteExcessReports removes those first.
        String[] sortedReports = listReports(reportDirectory);
        List<String> fatalReports = new ArrayList<>(sortedReports.length);
        List<String> nonFatalReports = new ArrayList<>(sortedReports.length);

        for (String report : sortedReports) {
            // A name with an unreadable level gives null from reportSeverity and is counted as
            // non-fatal.
            if (reportSeverity(report) == YCrashSeverity.FATAL) {
                fatalReports.add(report);
            } else {
                nonFatalReports.add(report);
            }
        }
        // Fatal reports all share one level, so the oldest ones beyond keepFatal are removed;
        // non-fatal ones beyond keepNonFatal are removed lowest level first, oldest first within a
        // level.
        deleteExcessReports(reportDirectory, fatalReports, keepFatal);
        deleteExcessReports(reportDirectory, nonFatalReports, keepNonFatal);
    }

    public static Breadcrumbs loadCrashReport(File mainFilePath) {
        File mappedFile = new File(mainFilePath.getPath() + ".ycmb");
        if (mappedFile.exists()) {
            try {
                return new Breadcrumbs(mappedFile);
            } catch (FileNotFoundException ignored) {
            } catch (RuntimeException e) {
                Logger.error(e, "while loading %s", mappedFile);
            }
        }
        return null;
    }

    public static CrashContext loadReportContext(File mainFilePath) {
        File mappedFile = new File(mainFilePath.getPath() + ".yctx");
        if (mappedFile.exists()) {
            try {
                return new CrashContext(mappedFile);
            } catch (FileNotFoundException ignored) {
            } catch (RuntimeException e) {
                Logger.error(e, "while loading %s", mappedFile);
            }
        }
        return null;
    }

    /**
     * Orders report names by severity level, then by time; names outside the
     * "<time>-<level>.ycmreport" form fall back to plain string order.
     */
    private static class ReportNameComparator implements Comparator<String>, Serializable {
        final boolean descending;

        ReportNameComparator(boolean descending) {
            this.descending = descending;
        }

        private static int compareAscending(long a, long b) {
            if (a < b) {
                return -1;
            }
            return a == b ? 0 : 1;
        }

        private static int compareDescending(long a, long b) {
            return -compareAscending(a, b);
        }

        /**
         * Example with descending true: "100-3.ycmreport" sorts before "50-1.ycmreport" because
         * level 3 beats level 1, while "50-3.ycmreport" comes before "100-3.ycmreport" because
         * equal levels fall back to the older time in either direction.
         */
        private int compareReportNames(MatchResult a, MatchResult b) {
            long timestampA = Long.parseLong(a.group(1));
            long timestampB = Long.parseLong(b.group(1));
            int severityA = Integer.parseInt(a.group(2));
            int severityB = Integer.parseInt(b.group(2));

            // With the same severity, the oldest comes first.
            if (severityA == severityB) {
                return compareAscending(timestampA, timestampB);
            }

            // Otherwise by severity level, highest first when descending.
            return descending ? compareDescending(severityA, severityB) : compareAscending(severityA, severityB);
        }

        @Override
        public int compare(String filePathA, String filePathB) {
            Matcher reportMatcherA = reportNamePattern.matcher(filePathA);
            Matcher reportMatcherB = reportNamePattern.matcher(filePathB);
            try {
                // If either name fails the pattern, both names are compared as plain strings.
                return reportMatcherA.matches() && reportMatcherB.matches()
                    ? compareReportNames(reportMatcherA.toMatchResult(), reportMatcherB.toMatchResult())
                    : filePathA.compareTo(filePathB);
            } catch (IllegalStateException | NumberFormatException e) {
                // NumberFormatException arises when the digits overflow a long or an int; the pair
                // is then logged and compared as strings.
                Logger.error(e, "in reportNameComparator (%s, %s)", filePathA, filePathB);
            }
            return filePathA.compareTo(filePathB);
        }
    }

    public static String createReportName(YCrashSeverity severity) {
        // Uses the current time in milliseconds, so two reports created in the same millisecond
        // with the same severity get the same name.
        return (new GregorianCalendar()).getTimeInMillis() + "-" + severity.level() + ".ycmreport";
    }
}
