package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.webkit.WebViewCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

/**
 * Reads package info for the app, and its WebView if any.
 */
public final class PackageManagerCollector {

    /**
     * Null when there is no package manager, when no installer is recorded, or on a runtime error.
     */
    public static String getInstallerPackageName(Context context) {
        String installerName = null;
        PackageManager pm = getPackageManager(context);
        if (pm != null) {
            try {
                installerName = pm.getInstallerPackageName(context.getPackageName());
            } catch (RuntimeException e) {
                Logger.error(e, "in PackageManagerCollector.getInstallerPackageName");
            }
        }
        return installerName;
    }

    public static PackageInfo getOwnPackageInfo(Context context) {
        return getPackageInfo(context, context.getPackageName());
    }

    /**
     * Look up package information for the specified package.
     * @param context context used to obtain the package manager
     * @param packageName Name of package to query.
     * @return PackageInfo object or null if info retrieval failure.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        final PackageManager pm = getPackageManager(context);
        return (pm != null) ? queryPackageInfo(pm, packageName) : null;
    }

    /**
     * Flags 0 fills only the basic fields such as versionName and versionCode. Returns null for a
     * package that is not installed, logged only at info level, and for any other runtime error.
     */
    public static PackageInfo queryPackageInfo(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info("PackageManagerCollector.getPackageInfo: no such package: %s", packageName);
        } catch (RuntimeException e) {
            Logger.error(e, "in PackageManagerCollector.getPackageInfo");
        }
        return null;
    }

    /**
     * A null manager is only logged and returned as is, so every caller checks for null.
     */
    public static PackageManager getPackageManager(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Logger.warn("Context.getPackageManager returned null");
        }
        return packageManager;
    }

    /**
     * Get information for the current WebView package of the device.
     *
     * @return array containing at most 1 JSONObject package for the device's currently configured
     *      webview package.
     * @throws JSONException if there is an error encountered building the JSON response
     */
    public static JSONArray getWebViewPackagesJson(Context context) throws JSONException {
        JSONArray webViewPackages = new JSONArray();
        // Null when the device has no WebView provider, which leaves the array empty.
        PackageInfo webViewPackageInfo = WebViewCompat.getCurrentWebViewPackage(context);

        if (webViewPackageInfo != null) {
            JSONObject wvpObject = new JSONObject();
            wvpObject.put("packageName", webViewPackageInfo.packageName);
            wvpObject.put("versionName", webViewPackageInfo.versionName);
            // The int code is stored as a string, e.g. 123 becomes "123".
            wvpObject.put("versionCode", Integer.toString(webViewPackageInfo.versionCode));
            webViewPackages.put(wvpObject);
        }
        return webViewPackages;
    }
}
