/*
 * Builds the query parameters that identify the app, SDK, locale and device on outgoing URLs.
 * Static helpers fill and encode a caller's parameter map, while an instance appends the same
 * identity fields, plus device id, notification state and an optional bucket override, to the
 * Uri.Builder it holds. LocaleInfo turns the default Locale into the intl code and language tag
 * used by both paths. buildThemedUri adds embedding and theme parameters on top of buildBaseUri,
 * and all three instance builders append to the one shared builder field.
 */
package com.quatador.mobile.platform.phoenix.core;

import resources.BucketKeys;
import resources.ThemeAttrs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps common URL params and builds the Uri with various config.
 */
class BaseUri {
    /**
     * The builder every instance method appends to; setUriBuilder and buildThemedUri assign it the
     * result of buildBaseUri, which is this same object after parameters were added, so each
     * further call adds another set of parameters to it.
     */
    private Uri.Builder uriBuilder;

    BaseUri(Uri.Builder uriBuilder) {
        this.uriBuilder = uriBuilder;
    }

    /**
     * Derives the intl code and language tag from a Locale and is built only through forLocale.
     */
    static class LocaleInfo {
        private String country;
        private String languageTag;

        /**
         * Keys are language-COUNTRY with lowercase language and uppercase country, matching the
         * key forLocale builds; each entry adds a script subtag for a Chinese locale.
         */
        private static Map<String, String> LANGUAGE_TAG_MAP = new HashMap<>();
        static {
            LANGUAGE_TAG_MAP.put("zh-CN", "zh-Hans-CN");
            LANGUAGE_TAG_MAP.put("zh-TW", "zh-Hant-TW");
            LANGUAGE_TAG_MAP.put("zh-HK", "zh-Hant-HK");
        }

        /**
         * Uses the same key format; a match replaces the country as the intl code, so en-GB yields
         * uk rather than gb.
         */
        private static Map<String, String> INTL_OVERRIDE_MAP = new HashMap<>();
        static {
            INTL_OVERRIDE_MAP.put("ar-JO", "xa");
            INTL_OVERRIDE_MAP.put("en-GB", "uk");
            INTL_OVERRIDE_MAP.put("en-JO", "xe");
            INTL_OVERRIDE_MAP.put("es-US", "e1");
            INTL_OVERRIDE_MAP.put("fr-CA", "cf");
            INTL_OVERRIDE_MAP.put("ko-KR", "us");
            INTL_OVERRIDE_MAP.put("pt-PT", "xp");
            INTL_OVERRIDE_MAP.put("zh-CN", "us");

        }

        private LocaleInfo(String country, String languageTag) {
            this.country = country;
            this.languageTag = languageTag;
        }

        /**
         * Java's Locale can report the older codes in, iw and ji; they become id, he and yi before
         * the key is built, so the map lookups and the Arabic check see the current codes.
         */
        private static String normalizeLanguage(String language) {
            switch (language) {
                case "in":
                    return "id";
                case "iw":
                    return "he";
                case "ji":
                    return "yi";
                default:
                    return language;
            }
        }

        /**
         * Example: zh_TW gives key zh-TW and language tag zh-Hant-TW, and with no override the
         * country stays TW, so getIntlCode returns tw; ko_KR keeps tag ko-KR, but the override
         * sets the intl code to us.
         */
        static LocaleInfo forLocale(Locale locale) {
            /* Defaults to "us" and "en-US" on a null locale.
             * The language tag is "[language]-[COUNTRY]", mapped to a script tag for some Chinese locales.
             * The intl code is the country code, except for a few overridden language/country pairs.
             */
            String country = "us";
            String languageTag = "en-US";
            if (locale != null) {
                String localeCountry = locale.getCountry();
                if (localeCountry != null) {
                    country = localeCountry;
                }
                String language = locale.getLanguage();
                if (language != null) {
                    language = normalizeLanguage(language);
                }
                if (language != null && localeCountry != null) {
                    // Lowercasing the language and uppercasing the country make the key match the
                    // map entries whatever casing the Locale used for its parts.
                    String languageLocaleKey = language.toLowerCase() + "-" + localeCountry.toUpperCase();
                    languageTag = mapLanguageTag(languageLocaleKey);

                    // The override lookup uses the key from before tag mapping, so zh-CN gets both
                    // the tag zh-Hans-CN and the intl code us.
                    if (INTL_OVERRIDE_MAP.containsKey(languageLocaleKey)) {
                        country = INTL_OVERRIDE_MAP.get(languageLocaleKey);
                    }
                }

                // Arabic always uses the "xa" intl code
                if ("ar".equalsIgnoreCase(language)) {
                    // Runs after the override map, so it wins over any override; for example,
                    // ar-EG becomes xa instead of eg.
                    country = "xa";
                }
            }

            return new LocaleInfo(country, languageTag);
        }

        /**
         * Returns the tag unchanged when no script mapping exists, so en-GB stays en-GB.
         */
        private static String mapLanguageTag(String tag) {
            if (LANGUAGE_TAG_MAP.containsKey(tag)) {
                return LANGUAGE_TAG_MAP.get(tag);
            }
            return tag;
        }

        /**
         * Lowercases the stored value, so a plain country such as DE becomes de; the override
         * values are already lowercase.
         */
        String getIntlCode() {
            return country.toLowerCase();
        }

        public String getLanguageTag() {
            return languageTag;
        }
    }

    /**
     * Writes into the caller's map and replaces any values already under these keys; the locale is
     * read from Locale.getDefault at each call, so a changed default locale shows up on the next
     * call.
     */
    static void addCommonParams(Context context, @NonNull Map<String, String> params) {
        params.put("appid", context.getPackageName());
        params.put("appsrcv", getAppVersion2(context));
        params.put("src", "androidphnx");
        params.put("srcv", "8.36.0");
        params.put("intl", LocaleInfo.forLocale(Locale.getDefault()).getIntlCode());
        params.put("language", LocaleInfo.forLocale(Locale.getDefault()).getLanguageTag());

    }

    /**
     * Returns the versionName of this app's own package, or an empty string when the lookup
     * throws; NameNotFoundException is logged only at debug level, while any other exception is
     * logged as an error.
     */
    static String getAppVersion2(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e){
            PhoenixUtils.Logger.logDebug("BaseUri", "getAppVersion(): Package name not found");
        } catch (Exception e) {
            PhoenixUtils.Logger.logError("BaseUri", "getAppVersion(): Exception while getting package info", e);
        }
        return "";
    }

    /**
     * url is a format pattern that receives the configured top-level domain, formatted with
     * Locale.US so the output does not depend on the device locale; with no configured domain the
     * result is an empty string, not the unformatted url.
     */
    static String formatTopLevelDomain(Context context, String url) {
        String topLevelDomain = PhoenixUtils.ManifestMetadata.getStringOrResource(
                context,
                "phoenix_oath_idp_top_level_domain",
                PhoenixUtils.ManifestMetadata.TOP_LEVEL_DOMAIN_RES_ID
        );
        if (!strings.StringUtils.isEmpty(topLevelDomain)) {
            return String.format(Locale.US, url, topLevelDomain);
        }
        return "";
    }

    /**
     * Adds the common parameters to the caller's map before encoding, so that map is changed as a
     * side effect.
     */
    @NonNull
    static String buildEncodedQuery(Context context, @NonNull Map<String, String> params) {
        addCommonParams(context, params);
        return encodeQuery(params);
    }

    /**
     * Entries are appended in the map's iteration order, and Uri.Builder percent-encodes keys and
     * values; the returned query has no leading question mark.
     */
    @NonNull
    static String encodeQuery(@NonNull Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Replaces the held builder with the base-parameter result and returns it for further
     * chaining.
     */
    Uri.Builder setUriBuilder(Context context) {
        uriBuilder = buildBaseUri(context);
        return uriBuilder;
    }

    /**
     * .asdk_embedded=1 is appended after all base parameters and before the theme parameter.
     */
    Uri.Builder buildThemedUri(Context context) {
        uriBuilder = buildBaseUri(context);
        uriBuilder.appendQueryParameter(".asdk_embedded", "1");

        TypedValue typedValue = new TypedValue();
        // Reads the string value of the theme attribute from the context's current theme; the
        // final true argument makes it follow references.
        context.getTheme().resolveAttribute(ThemeAttrs.themeAttr, typedValue, true);
        String theme = String.valueOf(typedValue.string);
        // A value such as device_dark is sent as dark, because substring(7) drops exactly the
        // seven characters of the device_ prefix.
        if (theme.startsWith("device_")) {
            uriBuilder.appendQueryParameter("theme", theme.substring(7));
        } else {
            uriBuilder.appendQueryParameter("theme", theme);
        }
        return uriBuilder;
    }

    /**
     * Appends the identity parameters, the Base64-encoded device id from the application context,
     * and push as 1 or 0 depending on whether notifications are enabled; .bucket is added only
     * when a non-empty override is stored in the default shared preferences.
     */
    @VisibleForTesting
    Uri.Builder buildBaseUri(Context context) {
        // Preference key of the debug bucket override
        String bucketOverrideKey;
        // A missing string resource is reported to analytics and replaced by a literal key, so the
        // preference lookup below still runs, using that literal.
        try {
            bucketOverrideKey = context.getString(BucketKeys.KEY_DEBUG_BUCKET_OVERRIDE);
        } catch (IndexOutOfBoundsException | Resources.NotFoundException e) {
            AnalyticsLogger aLogger = AnalyticsLogger.getInstance();
            aLogger.logErrorMessage("phnx_resource_not_found", "KEY_DEBUG_BUCKET_OVERRIDE not found with id: "+ BucketKeys.KEY_DEBUG_BUCKET_OVERRIDE);
            bucketOverrideKey = "Bucket key not found";
        }
        uriBuilder
                .appendQueryParameter("appid", context.getPackageName())
                .appendQueryParameter("appsrcv", getAppVersion2(context))
                .appendQueryParameter("src", "androidphnx")
                .appendQueryParameter("srcv", "8.36.0")
                .appendQueryParameter("intl", LocaleInfo.forLocale(Locale.getDefault()).getIntlCode())
                .appendQueryParameter("language", LocaleInfo.forLocale(Locale.getDefault()).getLanguageTag())
                .appendQueryParameter("sdk-device-id", PhoenixUtils.base64Encode(PhoenixUtils.DeviceInfo.getDeviceId(context.getApplicationContext())))
                .appendQueryParameter("push", String.valueOf(NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0));

        // The empty default means that with no stored override the .bucket parameter is skipped.
        String bucketOverride = PreferenceManager.getDefaultSharedPreferences(context).getString(bucketOverrideKey, "");
        if (!TextUtils.isEmpty(bucketOverride)) {
            uriBuilder.appendQueryParameter(".bucket", bucketOverride);
        }
        return uriBuilder;
    }
}
