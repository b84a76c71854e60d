package appsettings

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.settings.SettingsHelper

/**
 * Makes the language of the settings the app's language; AppCompat recreates the open screens
 * when it changes.
 */
fun applyAppLocale(context: Context) {
    val locale = SettingsHelper(context).appLocale
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.label))
}
