package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import app.context.ContextHolder;
import app.diagnostics.InstallationCollector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash reporting: uncaught exceptions and logged handled exceptions become reports that
 * CrashReportSender stores and uploads. Calls made before initialization leave no report.
 */
public class YCrashManager {
    private static YCrashManager instance;
    private static YCrashManagerCallback callback;
    private static final Map<String, String> tags = new LinkedHashMap<>();

    private final Breadcrumbs breadcrumbs = new Breadcrumbs();
    private final CrashContext context;
    private final CrashReportSender sender;

    private YCrashManager(Application application) {
        YCrashManagerConfig.FrozenConfig config = new YCrashManagerConfig.FrozenConfig(application);
        // The version code doubles as the session count that native dumps are checked against.
        context = new CrashContext(application, config, System.currentTimeMillis(),
                YCrashReportUtil.getVersionCode(application));
        context.setTags(tags);
        sender = new CrashReportSender(application, config,
                new CrashReportBuilder(application, config, breadcrumbs, context));
        CrashExceptionHandler.install(sender);
        sender.initialize();
    }

    /** Starts the crash manager for the application; later calls do nothing. */
    public static synchronized void initializeAsEmbraceWrapper() {
        if (instance == null) {
            instance = new YCrashManager((Application) ContextHolder.getContext().getApplicationContext());
        }
    }

    public static YCrashManagerCallback getCallback() {
        return callback;
    }

    public static synchronized void leaveBreadcrumb(String message) {
        if (instance != null) {
            instance.breadcrumbs.writeFirst(message);
        }
    }

    public static synchronized void logHandledException(Throwable throwable) {
        if (instance != null) {
            instance.sender.reportException(throwable, YCrashSeverity.INFO);
        }
    }

    /** Tags go into every report; at most 10 are kept. */
    public static synchronized void setTag(String key, String value) {
        tags.put(key, value);
        if (instance != null) {
            instance.context.setTags(tags);
        }
    }

    public static String getInstallationId() {
        return InstallationCollector.getInstallationId(ContextHolder.getContext());
    }
}
