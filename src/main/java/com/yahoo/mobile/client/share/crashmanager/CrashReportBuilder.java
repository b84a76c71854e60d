package com.yahoo.mobile.client.share.crashmanager;

import logging.BuildIdentifiers;
import logging.ByteUtils;
import app.util.Logger;
import logging.MultipartForm;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/* package */
class CrashReportBuilder {

// -----------------------------------------------------------------------------------------------
// Types
// -----------------------------------------------------------------------------------------------

    /** Internal helper class for building sections of the log part. */
    private static final class SectionBuilder {
        private final StringBuilder buffer;

        public SectionBuilder(int bufferSize) {
            buffer = new StringBuilder(bufferSize);
        }

        /** Appends the content as a labeled section. */
        public void appendSection(String name, String content) {
            // Null or blank content adds nothing, not even a header.
            if (content == null) {
                return;
            }

            // Remove leading and trailing whitespace.
            content = content.trim();

            // Skip sections without content.
            if (ByteUtils.isBlank(content)) {
                return;
            }

            // Insert a line break between sections.
            if (buffer.length() > 0) {
                // The separator goes only between sections, never before the first one.
                buffer.append("\n\n");
            }

            // Insert the section header:
            //     SectionName
            //     ===========
            buffer.append(name).append("\n");
            // The underline matches the name length. For example, "Logcat" gets six '='
            // characters.
            for (int i = 0; i < name.length(); i++) {
                buffer.append("=");
            }
            buffer.append("\n");

            // Insert the section content.
            buffer.append(content).append("\n");
        }

        // Get the string built up by this section builder.
        @Override
        public String toString() {
            return buffer.toString();
        }
    }

    /** Internal helper class for building JSON metadata. */
    private static final class ReportFormBuilder {
        private final Map<String, Object> fields;

        public ReportFormBuilder(int fieldCount) {
            // Sized above fieldCount so the map does not rehash. For example, 50 fields request
            // capacity 66, which HashMap rounds up to 128.
            fields = new HashMap<>(fieldCount + fieldCount/3);
        }

        public void putString(String key, String value) {
            // Values that ByteUtils.isBlank() rejects are left out rather than written as empty.
            if (!ByteUtils.isBlank(value)) {
                fields.put(key, value);
            }
        }

        public void putMap(String key, Map<String, String> value) {
            // Null or empty collections are left out of the JSON.
            if (value != null && value.size() > 0) {
                fields.put(key, new JSONObject(value));
            }
        }

        public void putArray(String key, JSONArray value) {
            if (value != null && value.length() > 0) {
                fields.put(key, value);
            }
        }

        public void putObject(String key, JSONObject value) {
            if (value != null && value.length() > 0) {
                fields.put(key, value);
            }
        }

        // Converts the key-value pairs to a JSON string.
        public String toJson() {
            return ByteUtils.toJsonString(fields);
        }
    }

// -----------------------------------------------------------------------------------------------
// Fields
// -----------------------------------------------------------------------------------------------

    private final Application application;

    /** The crash manager configuration. */
    private final YCrashManagerConfig.FrozenConfig config;

    /** The log buffer, providing breadcrumbs. */
    private final Breadcrumbs logBuffer;

    /** The data source for application context. */
    private final CrashContext contextSource;

    /** The cached package info. */
    private final PackageInfo packageInfo;

// -----------------------------------------------------------------------------------------------
// CrashReportBuilder Implementation
// -----------------------------------------------------------------------------------------------

    /** Constructor. */
    CrashReportBuilder(Application application, YCrashManagerConfig.FrozenConfig config, Breadcrumbs logBuffer,
            CrashContext contextSource) {
        this.application = application;
        this.config = config;
        this.logBuffer = logBuffer;
        this.contextSource = contextSource;
        this.packageInfo = YCrashReportUtil.getPackageInfo(application);
    }

    /**
     * Builds the report form, returning null and logging on errors.
     *
     * @param report the crash report info
     * @param context the context snapshot
     * @param dumpFile the native crash file
     * @return the built report, or null on error
     */
    private MultipartForm buildForm(
            CrashReportInfo report,
            CrashContext.Snapshot context,
            File dumpFile) {
        try {
            // Any RuntimeException while building yields null instead of propagating to the
            // caller.
            return _buildForm(report, context, dumpFile);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashReportBuilder._buildForm");
            return null;
        }
    }

    /**
     * Builds the report form.
     *
     * @param report the crash report info
     * @param context the context snapshot
     * @param dumpFile the native crash file
     * @return the built report, or null on error
     */
    private MultipartForm _buildForm(
            CrashReportInfo report,
            CrashContext.Snapshot context,
            File dumpFile) {
        byte[] rawPart;
        if (dumpFile == null) {
            // JVM stack trace with system details.
            String rawString = buildRawDetails(report);
            // buildRawDetails() always writes raw_version, so its JSON is never empty here.
            rawPart = stringToBytes(rawString);
        } else {
            // Native crash dump binary.
            rawPart = readRawFile(dumpFile);
        }

        // Fail the report if the raw part is null.
        if (rawPart == null) {
            // A missing raw part drops the whole report.
            Logger.info("Not queuing report (null raw part): %s", dumpFile);
            return null;
        }

        String logString = buildLogSection(report);
        // Null when every log section is empty. checksumOf() then returns null and log_checksum is
        // omitted.
        byte[] logPart = stringToBytes(logString);

        String metadataString = buildMetadata(report, context, rawPart, logPart);
        byte[] metadataPart = ByteUtils.toUtf8Bytes(metadataString);
        // Hex SHA-1 of the exact metadata bytes sent: 20 digest bytes become 40 characters. Any
        // change to metadataPart after this line would break the match.
        byte[] metaSha1Part = ByteUtils.toUtf8Bytes(ByteUtils.toHex(ByteUtils.sha1(metadataPart)));

        // Conservatively calculate the approximate report size for the metadata, raw, and log
        // parts. This allows the multipart form to allocate the buffer once.
        int reportLength = 0;

        // Each constant approximates one part's header overhead. The total is only the initial
        // buffer size given to MultipartForm. For example, the 40-byte sha1 part counts as 191.
        reportLength += metaSha1Part.length + 151;  // 'meta_sha1' part
        reportLength += metadataPart == null ? 0 : metadataPart.length + 152;  // 'meta' part
        reportLength += rawPart.length + 178;  // 'raw' part
        reportLength += logPart != null ? logPart.length + 178 : 0;  // `log` part

        // Build the multipart form, reusing the previously-computed bytes so that the built
        // report matches the checksum.
        MultipartForm form = new MultipartForm(reportLength);
        form.addPart("meta_sha1", metaSha1Part, "text/plain");
        form.addPart("meta", metadataPart, "application/json");
        form.addFilePart("raw", rawPart, "application/octet-stream", "raw.gz");
        form.addFilePart("log", logPart, "application/octet-stream", "log.gz");
        form.finish();

        return form;
    }

    /**
     * Builds the metadata part.
     *
     * @param report the crash report info
     * @param context the context snapshot
     * @param rawPart the binary raw part
     * @param logPart the binary log part
     * @return the metadata json string
     */
    private String buildMetadata(
            CrashReportInfo report,
            CrashContext.Snapshot context,
            byte[] rawPart,
            byte[] logPart) {
        String proguardMappingId = BuildIdentifiers.getProguardMappingId(application);

        ReportFormBuilder form = new ReportFormBuilder(50);

        // These version strings are fixed literals, not read from the build.
        form.putString("metadata_version", "1.0");
        form.putString("sdk_version", "4.8.0");
        form.putString("raw_format", report.reportType);
        // The checksums cover the same arrays that are later added to the form, so they match the
        // sent parts.
        form.putString("raw_checksum", checksumOf(rawPart));
        form.putString("log_checksum", checksumOf(logPart));
        form.putString("app_installer_name", context.packageName);

        // 0 maps to "false", 1 to "true" and any other value to null.
        int instantStatus = context.versionCode;
        String instantValue;
        if (instantStatus == 0) {
            instantValue = "false";
        } else if (instantStatus == 1) {
            instantValue = "true";
        } else {
            instantValue = null;
        }

        form.putString("app_is_instant", instantValue);
        form.putString("app_mem_total", report.nativeHeapSize);
        form.putString("app_mem_used", report.nativeHeapAllocated);
        form.putString("app_mem_vm_peak", report.nativeHeapFree);
        form.putString("app_mem_vm_rss", report.threadCount);
        form.putString("app_mem_vm_size", report.systemMemory);
        form.putString("app_package_name", report.packageName);
        form.putString("app_process_id", report.crashType);
        form.putString("app_release_name", context.releaseName);
        form.putString("app_start_date", report.crashDate);
        form.putString("app_state", context.appState);
        form.putString("app_version_code", report.versionCode);
        form.putString("app_version_name", report.versionName);
        form.putString("dev_carrier", context.carrierName);
        form.putString("dev_disk_free", report.heapSize);
        form.putString("dev_disk_total", report.heapAllocated);
        form.putString("dev_google_play_status", report.googlePlayServices);
        form.putString("dev_locale", context.locale);
        form.putString("dev_orientation", context.orientation);
        form.putArray("dev_package_info", report.webViewPackages);

        JSONObject jsException = report.exceptionInfo;
        // A missing exception object or name gives "", which putString() omits.
        String exName = jsException != null ? jsException.optString("name", "") : "";
        form.putString("exception_name", exName);

        form.putString("hw_brand", report.brand);
        form.putString("hw_cpu_abi", report.cpuAbi);
        // Read at build time rather than taken from the report info.
        form.putString("hw_cpu_arch", YNativeCrashManager.cpuArch());
        form.putString("hw_model", report.model);
        form.putString("hw_product", report.product);
        form.putString("install_id", report.installationId);
        form.putString("is_silent", report.foregroundFlag);
        form.putString("is_uncaught", report.silentFlag);
        form.putString("net_state", context.networkState);
        form.putString("net_type", context.networkType);
        form.putString("os_version", report.osVersion);
        form.putString("proguard_mapping_id", proguardMappingId);
        form.putString("report_date", report.time);
        form.putString("report_id", report.reportId);
        form.putString("report_severity", report.severity);
        // The name and version come from the callback registered at build time and may be null.
        form.putString("sdk_delegate_name", callbackName());
        form.putString("sdk_delegate_version", callbackVersion());
        form.putString("stack_digest", report.stackTraceDigest);
        form.putMap("tags", context.tags);
        form.putString("username", context.username);

        // Serialize the metadata to a JSON string.
        return form.toJson();
    }

    /**
     * Builds the raw part.
     *
     * @param report the crash report information
     * @return the raw part as a string
     */
    private static String buildRawDetails(CrashReportInfo report) {
        ReportFormBuilder form = new ReportFormBuilder(10);

        form.putString("raw_version", "2.0");
        form.putObject("exception_info", report.exceptionInfo);
        form.putString("android_build_details", report.osBuildDetails);
        form.putString("build_config_details", report.buildConfigDetails);
        form.putString("crash_details", report.configurationDetails);
        form.putString("display_details", report.displayDetails);
        form.putString("environment_details", report.environmentDetails);
        form.putString("system_feature_details", report.systemFeatureDetails);
        form.putString("system_setting_details", report.systemSettingDetails);
        form.putString("thread_details", report.threadDetails);

        // Serialize the raw details to a JSON string.
        return form.toJson();
    }

    /**
     * Builds the log part.
     *
     * @param report the crash report information
     * @return the log part as a string
     */
    private static String buildLogSection(CrashReportInfo report) {
        // Approximate buffer size for all sections.
        final int capacity = 16 * 1024;

        // 16 KiB is only the initial capacity; the StringBuilder grows past it.
        SectionBuilder sections = new SectionBuilder(capacity);

        // Sections appear in this fixed order, and empty ones are skipped.
        sections.appendSection("Breadcrumbs", report.tag);
        sections.appendSection("Application Log", report.logFile);
        sections.appendSection("Logcat", report.logCat);

        return sections.toString();
    }

    /** Returns the application callback name. */
    private static String callbackName() {
        // A failing callback is logged and treated as absent, so the report is still built.
        YCrashManagerCallback callback = YCrashManager.getCallback();

        if (callback != null) {
            try {
                return callback.getCallbackName();
            } catch (RuntimeException ex) {
                Logger.error(ex, "in YCrashManagerCallback.getCallbackName");
            }
        }

        return null;
    }

    /** Returns the application callback version. */
    private static String callbackVersion() {
        YCrashManagerCallback callback = YCrashManager.getCallback();

        if (callback != null) {
            try {
                return callback.getCallbackVersion();
            } catch (RuntimeException ex) {
                Logger.error(ex, "in YCrashManagerCallback.getCallbackVersion");
            }
        }

        return null;
    }

    /**
     * Reads a file in binary format.
     *
     * @param file the input file
     * @return the file bytes
     */
    private static byte[] readRawFile(File file) {
        return ByteUtils.readFile(file);
    }

    /**
     * Converts a string to the bytes of a form part.
     *
     * @param value the source string
     * @return the part bytes, or null if the string is empty
     */
    private static byte[] stringToBytes(String value) {
        // value must be non-null. An empty string means there is no part.
        if (value.isEmpty()) {
            return null;
        }
        return ByteUtils.decodeString(value);
    }

    /**
     * Returns true if the application callback reports the exception as uncaught.
     *
     * @param th the exception thrown
     * @return the callback's answer, or false if there is no exception, no callback or it fails
     */
    private static boolean isCallbackUncaught(Throwable th) {
        YCrashManagerCallback callback = YCrashManager.getCallback();

        // A null throwable or no callback means "not uncaught", without calling anything.
        if (th != null && callback != null) {
            try {
                return callback.isUncaughtException(th);
            } catch (RuntimeException ex) {
                Logger.error(ex, "in YCrashManagerCallback.isUncaughtException");
            }
        }

        return false;
    }

    /**
     * Calculates the sha1 hash of the specified bytes.
     *
     * @param bytes the part contents
     * @return the hex sha1 hash, or null if the bytes are null
     */
    private static String checksumOf(byte[] bytes) {
        return bytes == null ? null : ByteUtils.toHex(ByteUtils.sha1(bytes));
    }

    /**
     * Builds a complete report from an arbitrary Java exception.
     *
     * @param throwable the exception to report
     * @param severity the severity to report
     * @param thread the thread that threw the exception, or null
     * @return the built report
     */
    public MultipartForm buildForException(
            Throwable throwable,
            YCrashSeverity severity,
            Thread thread) {
        // The snapshot is taken before the breadcrumbs are serialised.
        CrashContext.Snapshot contextSnapshot = contextSource.createSnapshot();
        CrashReportInfo report;

        // Serialize items from the log buffer ('breadcrumbs').
        String tagString = logBuffer.toString();

        // Build the crash report info.
        if (severity == YCrashSeverity.FATAL) {
            CrashReportInfo.Builder builder = CrashReportInfo.forJavaException(application, throwable);
            // A supplied thread marks the report uncaught; otherwise the callback decides.
            // The silent flag field is the one written as "is_uncaught".
            builder = builder.withSilentFlag(thread != null || isCallbackUncaught(throwable));
            builder = builder.withSeverity(severity);
            builder = builder.withTag(tagString);
            builder = builder.withCrashRecord(contextSnapshot);
            builder = builder.withPackageInfo(packageInfo);
            builder = builder.withThreadDetails(thread);
            builder = builder.withDefaultLogFile();
            // Passes the process id when logcat capture is configured, otherwise -1.
            builder = builder.withLogCat(config.includeLogCat ? contextSnapshot.processId : -1);
            builder = builder.withConfigurationDetails(config.includeLocaleName);
            builder = builder.withGooglePlayServices();
            builder = builder.withOsBuildDetails();
            builder = builder.withConfig(config);

            report = builder.build();
        } else {
            // Non-fatal exceptions include less context data.

            CrashReportInfo.Builder builder = CrashReportInfo.forJavaException(application, throwable);
            // The non-fatal path skips runtime state, device details, thread info, logcat and
            // applyConfig().
            // The foreground flag field is the one written as "is_silent".
            builder = builder.withForegroundFlag(true);
            builder = builder.withSeverity(severity);
            builder = builder.withTag(tagString);
            builder = builder.withCrashRecord(contextSnapshot);
            builder = builder.withPackageInfo(packageInfo);

            report = builder.build();
        }

        // Compose the multipart report. The raw part is provided by the crash report info (no
        // dump file is needed).
        return buildForm(report, contextSnapshot, null);
    }

    /**
     * Builds a complete report from a native crash file.
     *
     * @param dumpFile the crash dump file
     * @return the built report
     */
    public MultipartForm buildForNativeCrash(File dumpFile) {
        // The context comes from data stored alongside the dump file, not from the current
        // process.
        CrashContext.Snapshot contextSnapshot = YCrashReportUtil.readContextData(dumpFile);

        // Without context data the report is not queued.
        if (contextSnapshot == null) {
            Logger.info("Not queuing native crash (missing context): %s", dumpFile);
            return null;
        }

        // Skip crashes whose recorded version code differs from the installed one.
        int versionCode = packageInfo != null ? packageInfo.versionCode : -1;
        // Compared against the installed versionCode, or -1 without package info. On any mismatch
        // the dump is dropped.
        if (contextSnapshot.sessionCount != versionCode) {
            Logger.info("Not queuing native crash (mismatched versionCode): %s", dumpFile);
            return null;
        }

        // Read the breadcrumbs stored for the dump file.
        String tagString = YCrashReportUtil.readReportString(dumpFile);

        // Build the crash report info from the current context.
        CrashReportInfo.Builder builder = CrashReportInfo.forDumpFile(application, dumpFile);
        // Native dumps are always reported as uncaught and FATAL.
        builder = builder.withSilentFlag(true);
        builder = builder.withSeverity(YCrashSeverity.FATAL);
        builder = builder.withTag(tagString);
        builder = builder.withCrashRecord(contextSnapshot);
        builder = builder.withPackageInfo(packageInfo);
        builder = builder.withLogCat(config.includeLogCat ? contextSnapshot.processId : -1);

        CrashReportInfo report = builder.build();

        // Compose the multipart report.
        return buildForm(report, contextSnapshot, dumpFile);
    }
}
