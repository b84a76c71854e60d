package com.yahoo.mobile.client.share.crashmanager;

import android.content.Context;

import com.quatador.mobile.client.android.abu.bus.R;

import java.io.File;
import java.net.URI;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;

public class YCrashManagerConfig {
    /** Settings tables that a fatal report may include. */
    public enum SettingsType {
        SYSTEM,
        SECURE,
        GLOBAL
    }

    /**
     * The settings the crash manager runs with. The upload URLs come from the string resources
     * ycm_crashes_url (fatal reports) and ycm_exceptions_url (handled exceptions).
     */
    static final class FrozenConfig {
        final File reportDir;
        final String crashesUrl;
        final String exceptionsUrl;
        final boolean requireReportApproval = false;
        final boolean includeLogCat = true;
        final boolean includeLocaleName = true;
        final boolean includeCarrierName = true;
        final String[] includeBuildConfigDetails = new String[0];
        final boolean includeDisplayDetails = true;
        final boolean includeEnvironmentDetails = true;
        final boolean includeWebViewPackageInfo = true;
        final boolean includeSystemFeatureDetails = true;
        final EnumSet<SettingsType> includeSystemSettings = EnumSet.noneOf(SettingsType.class);

        FrozenConfig(Context context) {
            reportDir = new File(context.getFilesDir(), "ycrashmanager");
            reportDir.mkdirs();
            crashesUrl = atServer(context.getString(R.string.ycm_crashes_url));
            exceptionsUrl = atServer(context.getString(R.string.ycm_exceptions_url));
        }

        URL crashesURL() {
            return toUrl(crashesUrl);
        }

        URL exceptionsURL() {
            return toUrl(exceptionsUrl);
        }

        /**
         * With the bus.server system property set (local stand-in servers), the URL keeps its path
         * on that base URL, as the app's other hosts do.
         */
        private static String atServer(String url) {
            String server = System.getProperty("bus.server");
            return server == null ? url : server.replaceFirst("/*$", "") + URI.create(url).getRawPath();
        }

        private static URL toUrl(String url) {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                return null;
            }
        }
    }
}
