/*
 * Base activity that takes its theme from RequestCodeHolder before the activity is created and
 * logs the theme's name. On each start it sets the secure flag unless the app is debuggable or
 * trusted-store installed.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PhoenixBaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = RequestCodeHolder.getRequestCode();
        // A stored 0 falls back to the light theme. setTheme runs before super.onCreate so the
        // theme is in place when the activity is created.
        this.setTheme(theme == 0 ? ResourceIds2.themeLight : theme);
        String themeName = UiUtils.ThemeUtils.resolveThemeAttribute(this, R.attr.themeName).string.toString();
        AnalyticsLogger.getInstance().logEvent(AnalyticsLogger.ThemeMapper.toThemeName(themeName), null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        if (!PhoenixUtils.AppSecurityChecks.isDebuggable(getApplicationContext())
                && !PhoenixUtils.AppSecurityChecks.isInstalledFromTrustedStore(getApplicationContext())) {
            UiUtils.setSecureFlag(this);
        }
        super.onStart();
    }
}
