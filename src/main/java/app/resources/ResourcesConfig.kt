package app.resources

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * The app's accent colour and the drawable the podcast pages use for their ribbon background.
 */
data class ResourcesConfig(
    @ColorInt val accessibilityColor: Int,
    @DrawableRes val drawable: Int,
)
