/*
 * Sets up the app process once per launch: it initialises locale helpers, crash reporting and the
 * icon fonts, then applies the language saved in ThemeHelper. applySavedLocale records the chosen
 * language in overrideLocale, and onConfigurationChanged reapplies it so the override survives
 * later configuration changes such as rotation.
 */
package com.weltevio.bustracker;

import android.app.Application;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.icons.CustomIconFont;
import com.weltevio.bustracker.util.Logs;

import java.util.Locale;

import io.fabric.sdk.android.Fabric;

public class BusTrackerApp extends Application {
    /**
     * Stays null unless applySavedLocale finds a saved language that differs from the current one;
     * while null, onConfigurationChanged passes the new configuration through unchanged.
     */
    private Locale overrideLocale = null;

    @Override
    public void onCreate() {
        super.onCreate();

        LocaleUtils.init(this);

        Fabric.with(this, new Crashlytics());

        Iconify.with(new CustomIconFont())
                .with(new FontAwesomeModule())
                .with(new IoniconsModule())
                .with(new MaterialModule())
        ;
        // Runs after the helpers above are initialised, as the last startup step.
        applySavedLocale();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overrideLocale != null) {
            Locale.setDefault(overrideLocale);
            // A copy is changed so the incoming newConfig object keeps its own locale; only the
            // locale field differs from it.
            Configuration conf = new Configuration(newConfig);
            conf.locale = overrideLocale;
            this.getBaseContext().getResources().updateConfiguration(conf,
                    this.getBaseContext().getResources().getDisplayMetrics());

            Logs.logFormat("Locale : %s", new Object[]{overrideLocale.getDisplayLanguage()});
        }
    }


    public void applySavedLocale() {
        Configuration config = this.getBaseContext().getResources()
                .getConfiguration();

        ThemeHelper settings = new ThemeHelper(this);
        String lang = settings.getLanguage();
        // An empty saved language means no override. For example, saved "zh" with current "en"
        // sets the override, while saved "en" with current "en" leaves it null.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            overrideLocale = new Locale(lang);
            Locale.setDefault(overrideLocale);
            config.locale = overrideLocale;
            this.getBaseContext()
                    .getResources()
                    .updateConfiguration(config,
                            this.getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
