package app.settings

import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

sealed class ImageTransformation {
    data class Blur(
        @FloatRange(from = 0.0, to = 1.0) val blurHeightRatio: Float = 0f,
        val maskColor: Long = 0xffffffffL,
        @FloatRange(from = 0.0, to = 25.0) val blurRadius: Float = 25f,
        val blurSampling: Int = 1
    ) : ImageTransformation()

    object DefaultTransformation : ImageTransformation()
    data class CircleBorder(@ColorInt val borderColor: Int, val borderWidth: Float): ImageTransformation()
    object CircleCropTransformation : ImageTransformation()
    data class RoundedCornerRadius(val roundedCornerRadius: Int = 0) : ImageTransformation()
}
