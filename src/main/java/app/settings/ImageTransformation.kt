/*
 * Closed set of image transformations that loaders can match exhaustively; the object cases carry
 * no parameters and the data cases carry their settings.
 */
package app.settings

import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

sealed class ImageTransformation {
    /**
     * Annotations restrict blurHeightRatio to 0..1 and blurRadius to 0..25.
     */
    data class BlurTransformation(
        @FloatRange(from = 0.0, to = 1.0) val blurHeightRatio: Float = 0f,
        val maskColor: Long = 0xffffffffL,
        @FloatRange(from = 0.0, to = 25.0) val blurRadius: Float = 25f,
        val blurSampling: Int = 1
    ) : ImageTransformation()

    object DefaultTransformation : ImageTransformation()
    data class CircleBorderTransformation(@ColorInt val color: Int, val radiusPx: Float): ImageTransformation()
    object CircleCropTransformation : ImageTransformation()
    data class RoundedCornersTransformation(val roundedCornerRadius: Int = 0) : ImageTransformation()
}
