/*
 * Holds one privacy settings row: its type, label and optional drawable icon.
 */
package privacy

import androidx.annotation.DrawableRes

data class PrivacySettingsLink(
    val type: Int,
    val text: String,
    @DrawableRes val icon: Int? = null,
)
