/*
 * Static helpers, grouped into nested classes, for device identification, hashing and hex
 * conversion, cookie header assembly, manifest metadata lookup and URI query editing.
 * HashUtils.sha1Hex, built on digest and HexUtils.bytesToHex, feeds both the device ID and the
 * installer check. isDefaultTopLevelDomain reads its value through
 * ManifestMetadata.getStringOrResource, which tries the app's manifest meta-data before the string
 * resource. CookieHeaderBuilder.buildCookieHeaders wraps buildCookieString and adds a cookie from
 * CookieValueGenerator. None of the nested classes holds a mutable field.
 */
package com.quatador.mobile.platform.phoenix.core;

import acookie.ACookie;
import acookie.AcookieProvider;

import cookies.CookieData;
import cookies.CookieValueGenerator;

import resources.StringResources;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.HttpCookie;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PhoenixUtils {

    static class AppSecurityChecks {

        static boolean isDebuggable(Context context) {
            // True when the FLAG_DEBUGGABLE bit is set in the application flags.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        // Compares the SHA-1 of the installer package name with a known value
        static boolean isInstalledFromTrustedStore(Context context) {
            String appInstaller = context.getApplicationContext().getPackageManager()
                    .getInstallerPackageName(context.getApplicationContext().getPackageName());
            // A null installer name yields false without hashing.
            if (appInstaller != null) {
                return "799ca0c8eaaee7e1c3ecfc57d6541df0c93745cf".equals(HashUtils.sha1Hex(appInstaller));
            }
            return false;
        }
    }

    static class ClassChecker {
        static boolean isAccountKeyActivityPresent() {
            return isClassPresent("com.quatador.mobile.platform.phoenix.core.AccountKeyActivity");
        }

        static boolean isClassPresent(String className) {
            try {
                // Class.forName also loads and initializes the class, so its static initializers
                // run on the first successful check. A missing class gives false.
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

    }

    static class CookieHeaderBuilder {

        /**
         * Returns a one-entry map keyed "Cookie". Its value is buildCookieString's result,
         * followed by ";name=value" of the CookieValueGenerator cookie only when that cookie
         * exists and has not expired. For example, "a=1;b=2" plus cookie c=3 gives "a=1;b=2;c=3".
         */
        static Map<String, String> buildCookieHeaders(@NonNull Context context, @Nullable String userGuid) {
            Map<String, String> headers = new HashMap<>();
            CookieData cookieData = CookieValueGenerator.getInstance(context).getCookieData();
            String cookieString = buildCookieString(context, userGuid);

            StringBuilder builder = new StringBuilder();
            builder.append(cookieString);
            if (cookieData != null && cookieData.cookie != null && !cookieData.cookie.hasExpired()) {
                builder.append(";");
                builder.append(cookieData.cookie.getName());
                builder.append("=");
                builder.append(cookieData.cookie.getValue());
            }
            headers.put("Cookie", builder.toString());
            return headers;
        }

        /**
         * The A1 cookie has no leading separator. The A3 cookie, when the account has one, is
         * appended after ";" only when both its name and value are non-empty, e.g. "a=1;b=2".
         */
        static String buildCookieString(Context context, String userGuid) {
            StringBuilder builder = new StringBuilder();

            ACookie acookie = AcookieProvider.getInstance(context).getCookieForAccount(userGuid);

            HttpCookie acookieTk = acookie.getA1Cookie();
            HttpCookie acookieY = acookie.getA3Cookie();

            // The A1 cookie is appended whenever present, without the empty-name and empty-value
            // checks that A3 gets.
            if (acookieTk != null) {
                builder.append(acookieTk.getName());
                builder.append("=");
                builder.append(acookieTk.getValue());
            }
            if (acookieY != null && !TextUtils.isEmpty(acookieY.getName()) && !TextUtils.isEmpty(acookieY.getValue())) {
                builder.append(";");
                builder.append(acookieY.getName());
                builder.append("=");
                builder.append(acookieY.getValue());
            }
            return builder.toString();
        }
    }

    static class DeviceInfo {

        /**
         * Compares dotted numeric versions part by part, treating missing parts as zero. "1.2"
         * against "1.2.0" gives 0, and "1.10" against "1.9" gives 1 because 10 > 9. The result is
         * always -1, 0 or 1. A non-numeric part throws NumberFormatException.
         */
        static int compareVersions(String version1, String version2) {
            String[] components1 = version1.split("\\.");
            String[] components2 = version2.split("\\.");

            int len1 = components1.length;
            int len2 = components2.length;

            for (int i = 0; i < len1 || i < len2; i++) {
                int num1 = (i < len1) ? Integer.parseInt(components1[i]) : 0;
                int num2 = (i < len2) ? Integer.parseInt(components2[i]) : 0;

                if (num1 < num2) return -1;
                if (num1 > num2) return 1;
            }
            return 0;
        }

        static String getAndroidId(Context context) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        static String getBrand() {
            return Build.BRAND;
        }

        /**
         * SHA-1 hex of the serial followed by the Android ID. A serial that is empty or "unknown"
         * is left out, so the hash then rests on the Android ID alone. A null Android ID is
         * appended as the text "null".
         */
        static String getDeviceId(Context context) {
            StringBuilder builder = new StringBuilder();
            String serial = Build.SERIAL;
            if (TextUtils.isEmpty(serial) || serial.equals("unknown")) {
                serial = null;
            }
            String androidId = getAndroidId(context);
            if (serial != null) builder.append(serial);
            builder.append(androidId);
            return HashUtils.sha1Hex(builder.toString());
        }

        static String getManufacturer() {
            return Build.MANUFACTURER;
        }

        static String getModel() {
            return Build.MODEL;
        }

        /**
         * Uses the "device_name" global setting, and falls back to getDefaultDeviceName when that
         * setting is null or empty.
         */
        static String getDeviceName(Context context) {
            String deviceName;
            String globalDeviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
            if (TextUtils.isEmpty(globalDeviceName)) {
                deviceName = getDefaultDeviceName();
            } else {
                deviceName = globalDeviceName;
            }
            return deviceName;
        }

        /**
         * Uppercases only the first character. Null or empty input gives "", and a string that
         * already starts with an uppercase letter is returned unchanged.
         */
        private static String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        /**
         * Avoids repeating the maker when the model already begins with it. Maker "acme" with
         * model "acme x1" gives "Acme x1", while model "Z9" gives "Acme Z9". The startsWith check
         * is case-sensitive.
         */
        static String getDefaultDeviceName() {
            String manufacturer = getManufacturer();
            String model = getModel();
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }

        static int getSdkVersion() {
            return Build.VERSION.SDK_INT;
        }
    }

    static class HashUtils {

        /**
         * Lowercase hex SHA-1 of the UTF-8 bytes, 40 characters long. If digest returns null,
         * sha1WithCharset returns the input string unchanged instead.
         */
        static String sha1Hex(@NonNull String input) {
            return sha1WithCharset(input, "UTF-8");
        }

        private static String sha1WithCharset(@NonNull String input, String charset) {
            String algo = "SHA-1";
            byte[] hashed = digest(input, algo, charset);
            if (hashed != null) {
                return HexUtils.bytesToHex(hashed);
            }
            return input;
        }

        @VisibleForTesting
        static byte[] digest(@NonNull String input, @NonNull String algo, @NonNull String charset) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(algo);
                digest.update(input.getBytes(charset));
            } catch (Exception e) {
                return null;
            }
            return digest.digest();
        }

        private static String bytesToHexLower(byte[] bytes) {
            StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xFF maps the signed byte to 0..255, so -1 prints as "ff" rather
                // than "ffffffff".
                stringBuilder.append(String.format("%02x", b & 0xFF));
            }
            return stringBuilder.toString();
        }

        /**
         * Creates a SHA-256 hash of the input string.
         *
         * @param input The string to be hashed.
         * @return The hexadecimal representation of the SHA-256 hash, or null if the input is null or empty.
         */
        public static String sha256Hex(String input) {
            if (input == null || input.isEmpty()) {
                return null;
            }

            String algo = "SHA-256";
            byte[] hash = digest(input, algo, "UTF-8");

            if (hash != null) {
                return bytesToHexLower(hash);
            } else {
                return null;
            }
        }
    }

    static class HexUtils {

        /**
         * Writes two lowercase hex digits per byte. Formatter prints a negative Byte as its
         * unsigned value, so -1 becomes "ff" and the output is twice the array length.
         */
        public static String bytesToHex(byte[] bytes) {
            Formatter formatter = new Formatter();
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            String ret = formatter.toString();
            formatter.close();
            return ret;
        }

        /**
         * Reads hex digits in pairs, high digit first. "abc" is first padded to "0abc", which
         * gives {0x0a, 0xbc}.
         */
        static byte[] hexToBytes(String s) {
            if (s.length() % 2 != 0) {
                // Pad to an even number of hex digits
                s = "0" + s;
            }
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }

        /**
         * Big-endian: the lowest byte lands at index 7 and each shift exposes the next higher
         * byte, so 258 gives {0,0,0,0,0,0,1,2}. Because only the low 8 bits are kept at each step,
         * a negative value yields its two's-complement bytes.
         */
        static byte[] longToBytes(long x) {
            byte[] result = new byte[8];
            for (int i = 7; i >= 0; i--) {
                result[i] = (byte) (x & 0xFF);
                x >>= 8;
            }
            return result;
        }
    }

    static class Logger {
        static void logVerbose(String tag, String msg) {
        }

        static void logDebug(String tag, String msg) {
        }

        static void logError(String tag, String msg, Throwable throwable) {
        }

        static void logInfo(String tag, String msg) {
        }

        static void logWarning(String tag, String msg) {
        }
    }

    static class ManifestMetadata {

        static final int TOP_LEVEL_DOMAIN_RES_ID = StringResources.top_level_domain;

        /**
         * Returns the manifest meta-data bundle. It is null when the app declares none or when the
         * package lookup fails, and a failed lookup is reported to AnalyticsLogger.
         */
        static Bundle getAppMetaData(Context context) {
            Bundle bundle = null;
            try {
                // Checks for meta-data in the manifest
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA
                );
                if (ai != null) {
                    bundle = ai.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AnalyticsLogger.getInstance().logErrorMessage(
                        "phnx_get_app_info_failure", e.getMessage()
                );
            }
            return bundle;
        }

        /**
         * A non-empty meta-data value under key wins; otherwise the string resource defaultID is
         * read. If that resource cannot be found, the failure is logged and the result stays "".
         */
        static String getStringOrResource(Context context, String key, int defaultID) {
            Bundle bundle = getAppMetaData(context);
            String ret = "";
            if (bundle != null && !TextUtils.isEmpty(bundle.getString(key))) {
                ret = bundle.getString(key);
            } else {
                try {
                    ret = context.getString(defaultID);
                } catch (IndexOutOfBoundsException | Resources.NotFoundException e) {
                    AnalyticsLogger.getInstance().logErrorMessage(
                            "phnx_resource_not_found", "oath_idp_top_level_domain not found with id: " + TOP_LEVEL_DOMAIN_RES_ID
                    );
                }
            }
            return ret;
        }

    }


    /**
     * True only when the resolved domain equals "provider.example" exactly. A manifest entry under
     * "phoenix_oath_idp_top_level_domain" takes precedence over the string resource.
     */
    static boolean isDefaultTopLevelDomain(Context context) {
        return "provider.example".equals(
                ManifestMetadata.getStringOrResource(
                    context,
                    "phoenix_oath_idp_top_level_domain",
                    StringResources.top_level_domain)
        );
    }

    /**
     * A null uri gives an empty map. A name repeated in the query keeps only the first value that
     * getQueryParameter returns.
     */
    static HashMap<String, String> parseQueryParameters(Uri uri) {
        HashMap<String, String> ret = new HashMap<>();
        if (uri != null) {
            Set<String> keys = uri.getQueryParameterNames();
            if (keys != null) {
                for (String k: keys) {
                    String p = uri.getQueryParameter(k);
                    if (p != null) {
                        ret.put(k, p);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Encodes the string's bytes in the platform default charset as Base64 without padding or line
     * breaks, so "ab" gives "YWI" rather than "YWI=".
     */
    static String base64Encode(String param) {
        byte[] bytes = param.getBytes();
        return new String(Base64.encode(bytes, Base64.NO_PADDING|Base64.NO_WRAP));
    }

    static class UriQueryUtils {
        /**
         * Returns a builder, not a Uri, so callers must call build(). If key exists, the query is
         * rebuilt with each name once: key gets value, and every other name gets its first value.
         * For example, "?a=1&b=2&a=3" with a=9 gives "?a=9&b=2". If key is absent, the pair is
         * appended, so "?b=2" gives "?b=2&a=9".
         */
        static Uri.Builder replaceQueryParameter(Uri uri, String key, String value) {
            if (uri.getQueryParameterNames().contains(key)) {
                Uri.Builder builder = uri.buildUpon().clearQuery();
                for (String queryParamKey : uri.getQueryParameterNames()) {
                    if (key.equals(queryParamKey)) {
                        builder.appendQueryParameter(key, value);
                    } else {
                        builder.appendQueryParameter(queryParamKey, uri.getQueryParameter(queryParamKey));
                    }
                }
                return builder;
            } else {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter(key, value);
                return builder;
            }
        }
    }
}
