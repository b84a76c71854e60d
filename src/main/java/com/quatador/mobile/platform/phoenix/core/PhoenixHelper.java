package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PhoenixHelper {
    static boolean isIdpTopLevelDomainSet(Context context) {
        BaseBundle phoenixBundle = PhoenixUtils.ManifestMetadata.getAppMetaData(context);
        return phoenixBundle != null && !TextUtils.isEmpty(phoenixBundle.getString(
                "phoenix_oath_idp_top_level_domain"));
    }

    static boolean isGooglePlayAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    static class PhoenixPrefs {
        static final long defaultLockInterval = RefreshInterval.FIFTEEN_SECONDS.getMillis();
        static String appPrefsPrefix;
        static String accountDeviceKey;
        static String appLockKey;

        static void removePhoenixPref(Context context, String key) {
            getPhoenixPrefs(context).edit().remove(key).apply();
        }

        static SharedPreferences getAppPrefs(Context context) {
            return context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE);
        }

        static boolean getAppBoolean(Context context, String key, boolean defaultValue) {
            return getAppPrefs(context).getBoolean(key, defaultValue);
        }

        static boolean getPhoenixBoolean(Context context, String key, boolean defaultValue) {
            return getPhoenixPrefs(context).getBoolean(key, defaultValue);
        }

        static long getAppLong(Context context, String key, long defaultValue) {
            return getAppPrefs(context).getLong(key, defaultValue);
        }

        static long getPhoenixLong(Context context, String key, long defaultValue) {
            return getPhoenixPrefs(context).getLong(key, defaultValue);
        }

        static SharedPreferences getPhoenixPrefs(Context context) {
            return context.getSharedPreferences(
                    "phoenix_preferences",
                    Context.MODE_PRIVATE);
        }

        static String getAppString(Context context, String key) {
            return getAppPrefs(context).getString(key, "");
        }

        static String getPhoenixString(Context context, String key) {
            return getPhoenixPrefs(context).getString(key, "");
        }

        static void initKeys(Context context) {
            String packageName = context.getPackageName();
            appPrefsPrefix = "v2_" + packageName + "_acpr";
            accountDeviceKey = "v2_" + packageName + "_acde";
            appLockKey = "v2_" + packageName + "_appr";
        }

        static void migrateLockPrefs(Context context) {
            // Device is secure but device credentials are unavailable: turn the locks off instead of migrating.
            if (AppLockManager.getInstance().isDeviceSecure(context) &&
                    !AppLockManager.getInstance().isDeviceCredentialAvailable(context)) {
                putPhoenixBoolean(context, "account_lock", false);
                putPhoenixBoolean(context, "app_lock", false);
                long defaultInterval = RefreshInterval.ONE_MINUTE.getMillis();
                putPhoenixLong(context, "app_lock_interval", defaultInterval);
                return;
            }
            if (getAppPrefs(context).contains(appPrefsPrefix)) {
                boolean acdeValue = getAppBoolean(context, appPrefsPrefix, true) ||
                        getAppBoolean(context, accountDeviceKey, true);
                putPhoenixBoolean(context, "account_lock", acdeValue);
            }
            if (getAppPrefs(context).contains(appLockKey)) {
                putPhoenixBoolean(context, "app_lock", getAppBoolean(context, appLockKey, false));
            }
            long defaultInterval = RefreshInterval.ONE_MINUTE.getMillis();
            long refreshInterval = getAppLong(context, "lt",
                    defaultInterval);
            if (refreshInterval == 200) {
                putPhoenixLong(context, "app_lock_interval", defaultLockInterval);
            } else {
                putPhoenixLong(context, "app_lock_interval", refreshInterval);
            }
            if (getAppPrefs(context).contains("allts")) {
                long allts = getAppLong(context, "allts", defaultInterval);
                putPhoenixLong(context, "app_background_time", allts);
            }
        }

        static void putAppBoolean(Context context, String key, boolean value) {
            getAppPrefs(context).edit().putBoolean(key, value).apply();
        }

        static void putPhoenixBoolean(Context context, String key, boolean value) {
            getPhoenixPrefs(context).edit().putBoolean(key, value).apply();
        }

        static void putAppLong(Context context, String key, long value) {
            getAppPrefs(context).edit().putLong(key, value).apply();
        }

        static void putPhoenixLong(Context context, String key, long value) {
            getPhoenixPrefs(context).edit().putLong(key, value).apply();
        }

        static void putAppString(Context context, String key, String value) {
            final SharedPreferences.Editor editor = getAppPrefs(context).edit();
            editor.putString(key, value);
            editor.apply();
        }

        static void putPhoenixString(Context context, String key, String value) {
            final SharedPreferences.Editor editor = getPhoenixPrefs(context).edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    static class CookieHelper {
        static String findCookieString(String responseJson, String cookieName) {
            try {
                JSONArray cookieJsonArray = new JSONArray(responseJson);
                for (int i = 0; i != cookieJsonArray.length(); ++i) {
                    JSONObject jsonObject = cookieJsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    String value = jsonObject.getString("value");
                    if (cookieName.equals(name)) {
                        return name + "=" + value;
                    }
                }
            } catch (Exception e) {
                PhoenixUtils.Logger.logDebug("Utils", "findCookieStringFromJsonByName: There is exception when parsing cookies");
            }
            return "";
        }

        /**
         * Construct partial cookie header as a String of "name=value;" pairs.
         *
         * @param cookies a collection of cookie object to extract key and value
         * @return partial cookie header, which may be empty but not null
         */
        static String cookiesToString(List<HttpCookie> cookies) {
            if (cookies == null) {
                return "";
            }
            StringBuffer sb = new StringBuffer();
            for (HttpCookie cookie : cookies) {
                sb.append(cookie.getName()).append("=")
                        .append(cookie.getValue()).append(";");
            }
            return sb.toString();
        }

        static boolean isValidCookie(Context context, String expectedCookieName, String cookieString) {
            if (TextUtils.isEmpty(expectedCookieName)) {
                return false;
            }
            if (TextUtils.isEmpty(cookieString)) {
                return false;
            }
            List<HttpCookie> cookieList;
            try {
                cookieList = HttpCookie.parse(cookieString);
            } catch (Exception e) {
                PhoenixUtils.Logger.logError("Utils", "isValidCookie: cookie string is not parsable", e);
                return false;
            }
            // second check, has to be exactly 1 cookie, and the name should match
            if (cookieList == null || cookieList.size() != 1) {
                return false;
            }
            HttpCookie cookie = cookieList.get(0);
            if (!expectedCookieName.equals(cookie.getName())) {
                return false;
            }
            String cookieDomain = cookie.getDomain();
            String expectedDomain = AuthSession.getTopLevelDomain(context);
            // third check, if domain is not empty, has to be consistent with expected domain
            if (TextUtils.isEmpty(cookieDomain)) {
                return true;
            } else {
                if (expectedDomain.endsWith(cookieDomain)) {
                    return true;
                } else {
                    if (cookieDomain.startsWith(".")) {
                        cookieDomain = cookieDomain.substring(1);
                    }
                    return expectedDomain.equals(cookieDomain);
                }
            }
        }

        static List<HttpCookie> parseCookieList(String cookieListJson) {
            List<HttpCookie> cookieList = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(cookieListJson);
                for (int i = 0; i != jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    // skip the B and BX cookies once they have been marked as expired
                    if (("B".equals(name) || "BX".equals(name)) && AuthManagerImpl.cookieExpired) {
                        continue;
                    }
                    String value = jsonObject.getString("value");
                    String keyValueString = name + "=" + value;
                    HttpCookie cookie = HttpCookie.parse(keyValueString).get(0);
                    String cookieDomain = cookie.getDomain();
                    // only cookies with a domain are kept
                    if (!TextUtils.isEmpty(cookieDomain)) {
                        cookieList.add(cookie);
                    }
                }
            } catch (Exception e) {
                PhoenixUtils.Logger.logDebug("Utils", "parseJsonToCookieList: There is exception when parsing cookies");
            }
            return cookieList;
        }
    }

    static class JwtParser {
        static JSONObject decodePayload(String data) throws IllegalArgumentException, JSONException {
            if (data == null || data.isEmpty()) {
                throw new IllegalArgumentException("Null or empty argument");
            }
            // A JWT is base64url(header).base64url(payload).base64url(signature)
            String[] jwtParts = data.split("\\.");
            if (jwtParts.length != 3) {
                throw new IllegalArgumentException("Invalid data format, not a JWT header.payload.signature string");
            }
            byte[] payload = Base64.decode(jwtParts[1], Base64.URL_SAFE);
            String json = new String(payload, StandardCharsets.UTF_8);
            return new JSONObject(json);
        }
    }

    static class StringListJoiner {
        static String joinWithSeparator(List<String> strings) {
            if (strings == null || strings.size() == 0) {
                return "";
            }
            StringBuilder joinedString = new StringBuilder(strings.get(0));
            for (int i = 1; i < strings.size(); i += 1) {
                joinedString.append("\u0002");
                joinedString.append(strings.get(i));
            }
            return joinedString.toString();
        }

    }
}
