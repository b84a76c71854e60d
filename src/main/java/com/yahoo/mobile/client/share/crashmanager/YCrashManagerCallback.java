package com.yahoo.mobile.client.share.crashmanager;

import org.json.JSONObject;

/** Lets the host SDK take part in building reports. Any method may return null or false. */
public interface YCrashManagerCallback {
    boolean isRedundantException(Throwable throwable, YCrashSeverity severity);

    boolean isUncaughtException(Throwable throwable);

    JSONObject getExceptionInfo(Throwable throwable);

    String getStackTraceDigest(Throwable throwable);

    String getCallbackName();

    String getCallbackVersion();
}
