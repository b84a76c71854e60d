/*
 * Builds analytics parameter maps and sends events through OathAnalytics2. The static add helpers
 * each put one group of keys into the caller's map, or into a new HashMap when the map is null,
 * and return it, so they can be nested before a log call. The log methods run on a lazily created
 * singleton. Each creates an AnalyticsEvent2 with source p_android, adds the SDK version and OS
 * keys, and tracks it as a standard, uncategorized event. logSampledEvent passes a chosen
 * percentage of calls to logEvent, while ElapsedTimer and ThemeMapper are small standalone
 * helpers.
 */
package com.quatador.mobile.platform.phoenix.core;

import analytics.AnalyticsEvent2;
import analytics.EventTrigger;
import analytics.EventType;
import analytics.OathAnalytics2;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import strings.StringUtils;

/**
 * AnalyticsLogger is used for logging analytics for the oath sdk.
 * It also includes an ElapsedTimer.
 */

class AnalyticsLogger {

    private AnalyticsLogger() {
    }

    // internal implementation of singleton
    static volatile AnalyticsLogger instance;

    private static synchronized void ensureInstance() {
        // Checked again under the class lock, so two threads that both saw null in getInstance
        // still create only one instance.
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
    }

    // custom key-value pairs for analytics
    static Map<String, Object> addOrigin(@Nullable Map<String, Object> customKeyValuePairs, String origin) {
        // Changes and returns the caller's own map, overwriting any earlier p_e_origin; a new map
        // is made only for null, and addFlowType follows the same rule.
        if (customKeyValuePairs != null) {
            customKeyValuePairs.put("p_e_origin", origin);
            return customKeyValuePairs;
        } else {
            HashMap<String, Object> customKeyValuePairs1 = new HashMap<>();
            customKeyValuePairs1.put("p_e_origin", origin);
            return customKeyValuePairs1;
        }
    }

    // custom key-value pairs for analytics
    static Map<String, Object> addPathInfo(@Nullable Map<String, Object> customKeyValuePairs, String path) {
        // An empty path leaves the map untouched, so a null map comes back as null; among the add
        // helpers, only this one can return null.
        if (!StringUtils.isEmpty(path)) {
            Uri url = Uri.parse(path);
            if (customKeyValuePairs != null) {
                customKeyValuePairs.put("p_path", url.getPath());
                customKeyValuePairs.put("p_host", url.getHost());
                // _w holds the same address with its query and fragment removed by stripQuery.
                customKeyValuePairs.put("_w", stripQuery(url));
                return customKeyValuePairs;
            } else {
                customKeyValuePairs = new HashMap<>();
                customKeyValuePairs.put("p_path", url.getPath());
                customKeyValuePairs.put("p_host", url.getHost());
                customKeyValuePairs.put("_w", stripQuery(url));
            }
        }
        return customKeyValuePairs;
    }

    /**
     * Builds a language-country tag from the default locale; German in Austria, for example, gives
     * "de-AT".
     */
    static Map<String, Object> addLocale(@Nullable Map<String, Object> customKeyValuePairs) {
        Locale locale = Locale.getDefault();
        String analyticsLocale = locale.getLanguage();
        if (TextUtils.isEmpty(analyticsLocale)) {
            // An empty language falls back to "en" and an empty country to "US", so French with no
            // country gives "fr-US".
            analyticsLocale = Locale.ENGLISH.toString();
        }
        analyticsLocale += "-";
        final String country = locale.getCountry();
        analyticsLocale += TextUtils.isEmpty(country) ? Locale.US.getCountry() : country;
        if (customKeyValuePairs != null) {
            customKeyValuePairs.put("locale", analyticsLocale);
            return customKeyValuePairs;
        } else {
            HashMap<String, Object> customKeyValuePairs1 = new HashMap<>();
            customKeyValuePairs1.put("locale", analyticsLocale);
            return customKeyValuePairs1;
        }
    }

    static Map<String, Object> addFlowType(@Nullable Map<String, Object> customKeyValuePairs, String origin) {
        if (customKeyValuePairs != null) {
            customKeyValuePairs.put("p_flow_type", origin);
            return customKeyValuePairs;
        } else {
            HashMap<String, Object> customKeyValuePairs1 = new HashMap<>();
            customKeyValuePairs1.put("p_flow_type", origin);
            return customKeyValuePairs1;
        }
    }

    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            AnalyticsLogger.ensureInstance();
        }
        return instance;
    }

    /**
     * Copies only the scheme, authority and path into a new Uri, so the query string and fragment
     * are dropped.
     */
    static String stripQuery(final Uri url) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(url.getScheme());
        b.authority(url.getAuthority());
        b.path(url.getPath());
        return b.build().toString();
    }

    @VisibleForTesting
    Random createRandom() {
        return new Random();
    }

    // error logging with an error code and a custom message
    void logError(String logMessage, int errorCode, String customMessage) {
        AnalyticsEvent2 event = AnalyticsEvent2.create();
        event.setSource("p_android");
        Map<String, Object> customKeyValuePairs = new HashMap<>();
        customKeyValuePairs.put("sdk_ver", "8.36.0");
        customKeyValuePairs.put("p_os", "p_android");
        customKeyValuePairs.put("error_code", errorCode);
        customKeyValuePairs.put("p_e_msg", customMessage);
        event.setCustomParams(customKeyValuePairs);
        OathAnalytics2.trackEvent(logMessage, EventType.STANDARD, EventTrigger.UNCATEGORIZED, event);
    }

    // error logging with an error code, a custom message and custom key-value pairs
    void logErrorWithParams(String logMessage, int errorCode, String customMessage, @Nullable Map<String, Object> customKeyValuePairs) {
        AnalyticsEvent2 event = AnalyticsEvent2.create();
        event.setSource("p_android");
        if (customKeyValuePairs == null) {
            customKeyValuePairs = new HashMap<>();
        }
        customKeyValuePairs.put("sdk_ver", "8.36.0");
        customKeyValuePairs.put("p_os", "p_android");
        customKeyValuePairs.put("error_code", errorCode);
        customKeyValuePairs.put("p_e_msg", customMessage);
        event.setCustomParams(customKeyValuePairs);
        OathAnalytics2.trackEvent(logMessage, EventType.STANDARD, EventTrigger.UNCATEGORIZED, event);
    }

    // only log an error message
    void logErrorMessage(String logMessage, String errorMessage) {
        AnalyticsEvent2 event = AnalyticsEvent2.create();
        event.setSource("p_android");
        Map<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("sdk_ver", "8.36.0");
        errorInfo.put("p_os", "p_android");
        errorInfo.put("p_e_msg", errorMessage);
        event.setCustomParams(errorInfo);
        OathAnalytics2.trackEvent(logMessage, EventType.STANDARD, EventTrigger.UNCATEGORIZED, event);
    }

    // logs an event along with custom key-value pairs
    void logEvent(String eventName, @Nullable Map<String, Object> customKeyValuePairs) {
        AnalyticsEvent2 event = AnalyticsEvent2.create();
        event.setSource("p_android");
        Map<String, Object> globalKeyValuePairs = customKeyValuePairs != null ? customKeyValuePairs : new HashMap<String, Object>();
        globalKeyValuePairs.put("sdk_ver", "8.36.0");
        globalKeyValuePairs.put("p_os", "p_android");
        event.setCustomParams(globalKeyValuePairs);
        OathAnalytics2.trackEvent(eventName, EventType.STANDARD, EventTrigger.UNCATEGORIZED, event);
    }

    /**
     * Values outside 1 to 100 throw before any random draw takes place.
     */
    void logSampledEvent(String eventName, @Nullable Map<String, Object> customKeyValuePairs, int loggingThreshold) {
        if (loggingThreshold < 1 || loggingThreshold > 100) {
            throw new IllegalArgumentException("Sampling percentage must be between 1 and 100, inclusive");
        }

        // nextInt(100) yields 0 to 99, so the check below passes for loggingThreshold of those 100
        // values. A threshold of 25 logs when the draw is 0 to 24, and 100 always logs.
        final int random = createRandom().nextInt(100);
        if (loggingThreshold > random) {
            logEvent(eventName, customKeyValuePairs);
        }
    }

    /**
     * Measures time with SystemClock.elapsedRealtime, which keeps counting through sleep and
     * ignores wall-clock changes. start must come before stop. Without start, startTime is 0 and
     * stop records the whole time since boot. Before stop, getElapsedTime returns 0, and a second
     * stop measures again from the same start.
     */
    static class ElapsedTimer {

        private String name;
        private long startTime;
        private long elapsedTime;

        ElapsedTimer(String name) {
            this.name = name;
        }

        void start() {
            this.startTime = SystemClock.elapsedRealtime();
        }

        void stop() {
            this.elapsedTime = SystemClock.elapsedRealtime() - this.startTime;
        }

        long getElapsedTime() {
            return this.elapsedTime;
        }

        String getName() {
            return this.name;
        }
    }

    static class ThemeMapper {

        /**
         * Any unlisted value maps to phnx_theme_unknown, and a null argument throws
         * NullPointerException from the string switch.
         */
        static String toThemeName(String brandTheme) {
            switch (brandTheme) {
                case "dark":
                    return "phnx_theme_force_dark";
                case "light":
                    return "phnx_theme_force_light";
                case "device_dark":
                    return "phnx_theme_device_dark";
                case "device_light":
                    return "phnx_theme_device_light";
                default:
                    return "phnx_theme_unknown";
            }
        }

    }
}
