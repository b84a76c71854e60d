/*
 * Builds the field set of one crash report for either a Java exception or a native dump file. A
 * static factory creates a Builder, which fixes the report type and a generated id, then fills in
 * the basic device and package details and a timestamp. Callers chain further with* calls, often
 * driven by withConfig, and finish with build. Each static getter wraps one collector and turns a
 * RuntimeException into a logged null (or UNKNOWN for the dump type). That way one failing section
 * leaves its field null rather than stopping the report.
 */
package com.yahoo.mobile.client.share.crashmanager;

import diagnostics.ActionRow;
import diagnostics.ConfigurationCollector;
import diagnostics.DisplayCollector;
import diagnostics.DumpFileParser;
import diagnostics.ExceptionCollector;
import diagnostics.FeatureCollector;
import app.diagnostics.InstallationCollector;
import app.diagnostics.LogCatCollector;
import app.diagnostics.LogFileCollector;
import app.diagnostics.PackageManagerCollector;
import app.diagnostics.PlayServicesCollector;
import app.diagnostics.ReflectionDumper;
import app.diagnostics.ThreadDumper;
import app.util.Logger;
import reportsupport.ReportUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder whose package-private fields are written only by Builder; a field stays null unless
 * its with* method ran and the collector behind it succeeded.
 */
class CrashReportInfo {
    final String reportType;
    final String reportId;
    String threadDetails;
    String brand;
    String cpuAbi;
    String model;
    String product;
    String osVersion;
    String googlePlayServices;
    String osBuildDetails;
    String versionCode;
    String versionName;
    String packageName;
    String logCat;
    String logFile;
    String tag;
    String configurationDetails;
    String displayDetails;
    String environmentDetails;
    JSONArray webViewPackages;
    String systemFeatureDetails;
    String systemSettingDetails;
    String buildConfigDetails;
    String stackTraceDigest;
    JSONObject exceptionInfo;
    String time;
    String foregroundFlag;
    String severity;
    String silentFlag;
    String crashType;
    String crashDate;
    String heapSize;
    String heapAllocated;
    String threadCount;
    String systemMemory;
    String nativeHeapSize;
    String nativeHeapAllocated;
    String nativeHeapFree;
    String installationId;

    /**
     * Works on a single CrashReportInfo created in the private constructor; every with* method
     * writes into that instance and returns this so calls can be chained in any order.
     */
    static final class Builder {
        private final Context context;
        private final CrashReportInfo report;

        public Builder withThreadDetails(Thread thread) {
            report.threadDetails = getThreadDetails(thread);
            return this;
        }

        public Builder withPackageInfo(PackageInfo packageInfo) {
            // A null PackageInfo leaves versionCode and versionName unset instead of throwing;
            // versionCode is stored as its decimal string, e.g. 42 becomes "42".
            if (packageInfo != null) {
                report.versionCode = Integer.toString(packageInfo.versionCode);
                report.versionName = packageInfo.versionName;
            }
            return this;
        }

        public Builder withWebViewPackageInfo() {
            report.webViewPackages = getWebViewPackageInfo(context);
            return this;
        }

        /**
         * Returns the same instance the builder keeps writing to, so any with* call made after
         * build still changes the returned report.
         */
        public CrashReportInfo build() {
            return report;
        }

        public Builder withDefaultLogFile() {
            // Passes null as the last-exit log file name, leaving the choice of file to
            // LogFileCollector.
            return withLogFile(null);
        }

        public Builder withLogFile(String lastExitLogFile) {
            report.logFile = getLogFile(context, lastExitLogFile);
            return this;
        }

        public Builder withBasicDetails() {
            // Each step sets separate fields (installation id, device fields, package name), so
            // their order has no effect on the result.
            return withInstallationId()
                   .withDeviceInfo()
                   .withPackageName();
        }

        public Builder withTag(String tag) {
            report.tag = tag;
            return this;
        }

        public Builder withBuildConfigDetails(String[] configClasses) {
            report.buildConfigDetails = getBuildConfigDetails(configClasses);
            return this;
        }

        public Builder withConfigurationDetails(boolean includeAll) {
            report.configurationDetails = getConfigurationDetails(context, includeAll);
            return this;
        }

        public Builder withCrashRecord(CrashContext.Snapshot record) {
            // Each numeric value of the snapshot is stored as its decimal string, and the date
            // field is formatted through ReportUtils.formatTime.
            report.crashDate = ReportUtils.formatTime(record.bootTime);
            report.crashType = Integer.toString(record.processId);
            report.heapSize = Long.toString(record.availableMemory);
            report.heapAllocated = Long.toString(record.totalMemory);
            report.nativeHeapSize = Long.toString(record.totalStorage);
            report.nativeHeapAllocated = Long.toString(record.availableStorage);
            report.nativeHeapFree = Long.toString(record.uptime);
            report.threadCount = Long.toString(record.heapUsed);
            report.systemMemory = Long.toString(record.threadCount);
            return this;
        }

        public Builder withDisplayDetails() {
            report.displayDetails = getDisplayDetails(context);
            return this;
        }

        public Builder withEnvironmentDetails() {
            report.environmentDetails = getEnvironmentDetails();
            return this;
        }

        public Builder withExceptionInfo(Throwable throwable) {
            report.exceptionInfo = getExceptionInfo(throwable);
            return this;
        }

        public Builder withGooglePlayServices() {
            report.googlePlayServices = getGooglePlayServicesAvailability(context);
            return this;
        }

        public Builder withInstallationId() {
            report.installationId = getInstallationId(context);
            return this;
        }

        public Builder withLogCat(int exitSignal) {
            // A negative value skips collection and leaves logCat null. The collector variant
            // depends on reportType, which is fixed at construction: minidump and microdump
            // reports use getLogsForProcess, and anything else uses getAllLogsForProcess; e.g.
            // 1234 on a java_stacktrace_v2 report calls getAllLogsForProcess(1234).
            if (exitSignal >= 0) {
                report.logCat = getLogCat(exitSignal, report.isDumpReport());
            }
            return this;
        }

        public Builder withConfig(YCrashManagerConfig.FrozenConfig config) {
            // Runs only the optional collectors the frozen config enables; a zero-length class
            // list or an empty settings set skips that section, so its field stays null.
            String[] buildConfigClasses = config.includeBuildConfigDetails;
            if (buildConfigClasses.length > 0) {
                withBuildConfigDetails(buildConfigClasses);
            }
            if (config.includeDisplayDetails) {
                withDisplayDetails();
            }
            if (config.includeEnvironmentDetails) {
                withEnvironmentDetails();
            }
            if (config.includeWebViewPackageInfo) {
                withWebViewPackageInfo();
            }
            if (config.includeSystemFeatureDetails) {
                // Add system features to the report
                withSystemFeatureDetails();
            }
            if (!config.includeSystemSettings.isEmpty()) {
                withSystemSettings(config.includeSystemSettings);
            }
            return this;
        }

        public Builder withDeviceInfo() {
            // Build constants are read directly; only the CPU ABI goes through getCpuAbi.
            report.brand = Build.BRAND;
            report.cpuAbi = getCpuAbi();
            report.model = Build.MODEL;
            report.product = Build.PRODUCT;
            report.osVersion = Build.VERSION.RELEASE;
            return this;
        }

        public Builder withOsBuildDetails() {
            report.osBuildDetails = getOsBuildDetails();
            return this;
        }

        public Builder withPackageName() {
            report.packageName = context.getPackageName();
            return this;
        }

        public Builder withCurrentTime() {
            report.time = ReportUtils.formatTime(new Date());
            return this;
        }

        public Builder withFileTime(long timestamp) {
            report.time = ReportUtils.formatTime(timestamp);
            return this;
        }

        public Builder withForegroundFlag(boolean inForeground) {
            // false is stored as null rather than "false", so the flag is either "true" or unset.
            report.foregroundFlag = inForeground ? "true" : null;
            return this;
        }

        public Builder withSilentFlag(boolean isSilent) {
            // Same convention as the foreground flag: "true" or null.
            report.silentFlag = isSilent ? "true" : null;
            return this;
        }

        public Builder withSeverity(YCrashSeverity severity) {
            report.severity = severity.levelName();
            return this;
        }

        public Builder withStackTraceDigestFromFile(File reportFile) {
            report.stackTraceDigest = getStackTraceDigestFromFile(reportFile);
            return this;
        }

        public Builder withStackTraceDigest(Throwable throwable) {
            report.stackTraceDigest = getStackTraceDigest(throwable);
            return this;
        }

        public Builder withSystemFeatureDetails() {
            report.systemFeatureDetails = getSystemFeatureDetails(context);
            return this;
        }

        public Builder withSystemSettings(EnumSet<YCrashManagerConfig.SettingsType> typeSet) {
            report.systemSettingDetails = getSystemSettingDetails(context, typeSet);
            return this;
        }

        /**
         * Reachable only from inside CrashReportInfo; the two factories below call it and fix
         * reportType at this point.
         */
        private Builder(Context context, String reportType) {
            this.context = context;
            this.report = new CrashReportInfo(reportType);
        }
    }

    public boolean isDumpReport() {
        // Only these two type strings count; "java_stacktrace_v2" or any other value returns
        // false.
        return "minidump".equals(reportType) || "microdump".equals(reportType);
    }

    public static Builder forJavaException(Context context, Throwable throwable) {
        // Stamps the current time and derives both the exception JSON and the digest from the same
        // throwable, each preferring the registered callback over the built-in collector.
        return new Builder(context, "java_stacktrace_v2")
                .withBasicDetails()
                .withCurrentTime()
                .withExceptionInfo(throwable)
                .withStackTraceDigest(throwable);
    }

    public static Builder forDumpFile(Context context, File reportFile) {
        // Only a file detected as MINIDUMP takes this branch. Every other result, including
        // UNKNOWN from a failed detection, is built as a microdump and has its digest read from
        // the file. Both branches use the file's lastModified time rather than the current time.
        if (getDumpFileType(reportFile) == DumpFileParser.DumpFileType.MINIDUMP) {
            return new Builder(context, "minidump")
                    .withBasicDetails()
                    .withFileTime(reportFile.lastModified());
        } else {
            return new Builder(context, "microdump")
                    .withBasicDetails()
                    .withFileTime(reportFile.lastModified())
                    .withStackTraceDigestFromFile(reportFile);
        }
    }

    private CrashReportInfo(String reportType) {
        this.reportType = reportType;
        // The id is generated once per report, and both it and reportType are final.
        this.reportId = ReportUtils.generateId();
    }

    public static String getBuildConfigDetails(String[] configClasses) {
        // Emits one block per class name, separated by a newline: for ["com.a", "com.b"] the
        // result is "com.a:\n<fields of com.a.BuildConfig>\ncom.b:\n<fields>". An empty array
        // yields "".
        StringBuilder detailBuilder = new StringBuilder();
        for (String className : configClasses) {
            // Append .BuildConfig to className directly
            String buildConfigClassName = className + ".BuildConfig";

            try {
                // The separator goes only between blocks, never before the first one.
                if (detailBuilder.length() > 0) {
                    detailBuilder.append('\n');
                }
                // The header is appended before the class is loaded. A missing class or a failing
                // dump therefore still shows its name followed by "(exception text)\n", and the
                // loop carries on with the next name.
                detailBuilder.append(className);
                detailBuilder.append(":\n");
                detailBuilder.append(ReflectionDumper.dumpFields(Class.forName(buildConfigClassName)));

            } catch (ClassNotFoundException e) {
                detailBuilder.append('(')
                        .append(e)
                        .append(")\n");
                Logger.error(e, "in YCrashReportInfo.getBuildConfigDetails collecting %s ", buildConfigClassName);
            } catch (RuntimeException e) {
                detailBuilder.append('(')
                        .append(e)
                        .append(")\n");
                Logger.error(e, "in YCrashReportInfo.getBuildConfigDetails collecting %s ", buildConfigClassName);
            }
        }
        return detailBuilder.toString();
    }

    public static String getConfigurationDetails(Context applicationContext, boolean includeAll) {
        // Like the other getters below, a RuntimeException from the collector is logged and
        // becomes null, so one failing section cannot abort building the report.
        try {
            return ConfigurationCollector.collectConfiguration(applicationContext, includeAll);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getConfigurationDetails");
            return null;
        }
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static String getDisplayDetails(Context applicationContext) {
        try {
            return DisplayCollector.collectDisplay(applicationContext);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getDisplayDetails");
            return null;
        }
    }

    public static DumpFileParser.DumpFileType getDumpFileType(File reportFile) {
        try {
            return DumpFileParser.detectType(reportFile);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getDumpFileType");
            return DumpFileParser.DumpFileType.UNKNOWN;
        }
    }

    public static String getEnvironmentDetails() {
        try {
            return ReflectionDumper.dumpStaticGetters(Environment.class);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getEnvironmentDetails");
            return null;
        }
    }

    public static JSONObject getExceptionInfo(Throwable throwable) {
        JSONObject result = null;

        // Asks the registered callback first. ExceptionCollector is used when no callback is set,
        // the callback returns null, or it throws. The result is null only when both paths produce
        // nothing.
        YCrashManagerCallback crashCallback = YCrashManager.getCallback();
        if (crashCallback != null) {
            try {
                result = crashCallback.getExceptionInfo(throwable);
            } catch (RuntimeException e) {
                Logger.error(e, "in YCrashManagerCallback.getExceptionInfo");
            }
        }
        if (result == null) {
            try {
                result = ExceptionCollector.collectExceptionInfo(throwable);
            } catch (RuntimeException e) {
                Logger.error(e, "in ExceptionCollector.collectExceptionInfo");
            }
        }
        return result;
    }

    public static String getGooglePlayServicesAvailability(Context context) {
        try {
            return PlayServicesCollector.getPlayServicesStatus(context);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getGooglePlayServicesAvailability");
            return null;
        }
    }

    public static String getInstallationId(Context context) {
        try {
            return InstallationCollector.getInstallationId(context);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getInstallationId");
            return null;
        }
    }

    public static String getLogCat(int pid, boolean isDumpReport) {
        try {
            // isDumpReport picks getLogsForProcess for dump reports and getAllLogsForProcess
            // otherwise, both for the given pid.
            return isDumpReport ? LogCatCollector.getLogsForProcess(pid) : LogCatCollector.getAllLogsForProcess(pid);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getLogCat");
            return null;
        }
    }

    public static String getLogFile(Context context, String lastExitLogFile) {
        try {
            // Passes a fixed limit of 100 to LogFileCollector together with the optional last-exit
            // file name, which may be null.
            return LogFileCollector.collectLogFile(context, lastExitLogFile, 100);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getLogFile");
            return null;
        }
    }

    public static String getOsBuildDetails() {
        try {
            // Joins the Build fields with the Build.VERSION fields under a "VERSION" prefix; if
            // either dump throws, the whole result is null rather than a partial string.
            return ReflectionDumper.dumpFields(Build.class)
                    + ReflectionDumper.dumpFieldsWithPrefix(Build.VERSION.class, "VERSION");
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getOsBuildDetails");
            return null;
        }
    }

    public static String getStackTraceDigestFromFile(File reportFile) {
        try {
            return DumpFileParser.readStackTraceDigest(reportFile);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getStackTraceDigest(File)");
            return null;
        }
    }

    public static String getStackTraceDigest(Throwable throwable) {
        String digest = null;

        // Uses the same fallback order as getExceptionInfo: callback first, then
        // ExceptionCollector when the callback is absent, returns null or throws.
        YCrashManagerCallback crashCallback = YCrashManager.getCallback();
        if (crashCallback != null) {
            try {
                digest = crashCallback.getStackTraceDigest(throwable);
            } catch (RuntimeException e) {
                Logger.error(e, "in YCrashManager.getStackTraceDigest()");
            }
        }
        if (digest == null) {
            try {
                digest = ExceptionCollector.collectStackTraceDigest(throwable);
            } catch (RuntimeException e) {
                Logger.error(e, "in ExceptionCollector.collectStackTraceDigest()");
            }
        }
        return digest;
    }

    public static String getSystemFeatureDetails(Context applicationContext) {
        try {
            return FeatureCollector.getSystemFeatures(applicationContext);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getSystemFeatureDetails");
            return null;
        }
    }

    public static String getSystemSettingDetails(Context applicationContext, EnumSet<YCrashManagerConfig.SettingsType> typeSet) {
        try {
            // Sections are appended in the fixed order System, Secure, Global, each followed by a
            // blank line, and trim drops the trailing "\n\n". An empty set yields "", not null.
            StringBuilder buf = new StringBuilder();
            if (typeSet.contains(YCrashManagerConfig.SettingsType.SYSTEM)) {
                buf.append("System:\n");
                buf.append(ActionRow.getSystemSettings(applicationContext, null));
                buf.append("\n\n");
            }
            if (typeSet.contains(YCrashManagerConfig.SettingsType.SECURE)) {
                // The Secure section asks only for ANDROID_ID, while the System and Global
                // sections pass null to ActionRow.
                String[] includeSecureSettings = {"ANDROID_ID"};
                buf.append("Secure:\n");
                buf.append(ActionRow.getSecureSettings(applicationContext, includeSecureSettings));
                buf.append("\n\n");
            }
            if (typeSet.contains(YCrashManagerConfig.SettingsType.GLOBAL)) {
                buf.append("Global:\n");
                buf.append(ActionRow.getGlobalSettings(applicationContext, null));
                buf.append("\n\n");
            }
            return buf.toString().trim();
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getSystemSettingDetails");
            return null;
        }
    }

    public static String getThreadDetails(Thread thread) {
        try {
            return ThreadDumper.dumpThreads(thread);
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getThreadDetails");
            return null;
        }
    }

    public static JSONArray getWebViewPackageInfo(Context applicationContext) {
        try {
            return PackageManagerCollector.getWebViewPackagesJson(applicationContext);
        } catch (JSONException e) {
            Logger.error(e, "in YCrashReportInfo.getWebViewPackageInfo");
            return null;
        } catch (RuntimeException e) {
            Logger.error(e, "in YCrashReportInfo.getWebViewPackageInfo");
            return null;
        }
    }
}
