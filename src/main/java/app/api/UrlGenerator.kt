/*
 * Assembles a URL string from a base, a region-chosen RegionConfig value, a language suffix and a
 * dotted extension, joined in that order with no separators added.
 */
package app.api

import app.settings.AppSettings
import app.settings.SettingsHelper

data class UrlGenerator(
    private val baseUrl: String = "",
    private val selection: RegionConfig? = null,
    private val extension: String? = null,
    private val withLang: Boolean = true,
    private val targetLocale: SettingsHelper.AppLocale? = null,
) {
    fun build(): String {
        val lang = when {
            // An explicit targetLocale wins even when withLang is false. Otherwise withLang false
            // gives no suffix, and the app locale picks _en or _zh.
            targetLocale != null -> when (targetLocale) {
                SettingsHelper.AppLocale.English -> "_en"
                SettingsHelper.AppLocale.Chinese -> "_zh"
            }
            !withLang -> ""
            !AppSettings.isChineseLocale() -> "_en"
            else -> "_zh"
        }

        val selValue = selection?.getValueForRegion(AppSettings.getCurrentRegion()) ?: ""
        // A null or empty extension adds nothing, so no trailing dot appears.
        val ext = extension.let { if (it.isNullOrEmpty()) "" else ".$it" }
        return "$baseUrl$selValue$lang$ext"
    }

    companion object
}
