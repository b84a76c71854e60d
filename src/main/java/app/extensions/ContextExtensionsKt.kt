/*
 * Builds contexts forced into light or dark night mode by copying the current configuration into a
 * configuration context. It also supplies the app drawable tinted with the dark app color from
 * settings.
 */
package app.extensions

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.R
import app.settings.SettingsHelper

fun Context.withLightMode(): Context {
    val newConfig = Configuration(resources.configuration)
    newConfig.uiMode = Configuration.UI_MODE_NIGHT_NO
    return createConfigurationContext(newConfig)
}

fun Context.withDarkMode(): Context {
    val newConfig = Configuration(resources.configuration)
    // Clears only the night bits before setting night-yes, so the UI type bits of the copied
    // configuration are kept.
    newConfig.uiMode = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
    return createConfigurationContext(newConfig)
}

/**
 * Returns the app drawable tinted with the app's dark color.
 */
fun Context.getTintedDrawable(settings: SettingsHelper? = null): Drawable{
    val appDrawable = ContextCompat.getDrawable(this, R.drawable.blz_sidekick_fab)
    // Uses the passed settings when given, otherwise builds a SettingsHelper from this context.
    val appColor = (settings ?: SettingsHelper(this)).appColorDarkValue
    appDrawable!!.colorFilter = PorterDuffColorFilter(appColor, PorterDuff.Mode.SRC_ATOP)
    return appDrawable
}
