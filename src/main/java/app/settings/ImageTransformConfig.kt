package app.settings

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

data class Config(
  val placeHolder: PlaceHolder? = null,
  val transformations: List<ImageTransformation>? = null,
  val keepOriginalSize: Boolean = false
) {
  sealed class PlaceHolder {
    data class DrawablePlaceHolder(val drawable: Drawable): PlaceHolder()
    data class ResourcePlaceHolder(@DrawableRes val drawableRes: Int) : PlaceHolder()
  }

  /**
   * Wraps a single transformation in a one-element list.
   */
  constructor(
    @DrawableRes drawableRes: Int,
    transformation: ImageTransformation
  ) : this(
    PlaceHolder.ResourcePlaceHolder(drawableRes),
    listOf(transformation)
  )

  constructor(
    @DrawableRes drawableRes: Int,
    transformations: List<ImageTransformation>? = null
  ) : this(
    PlaceHolder.ResourcePlaceHolder(drawableRes),
    transformations
  )

  /**
   * Sets the resource placeholder and no transformations.
   */
  constructor(
    @DrawableRes drawableRes: Int
  ) : this(
    PlaceHolder.ResourcePlaceHolder(drawableRes),
    null
  )

  /**
   * Always adds a RoundedCornerRadius, even at radius 0.
   */
  constructor(
    @DrawableRes drawableRes: Int,
    roundedCornerRadius: Int = 0
  ) : this(
    PlaceHolder.ResourcePlaceHolder(drawableRes),
    listOf(ImageTransformation.RoundedCornerRadius(roundedCornerRadius))
  )

  /**
   * A null drawable leaves no placeholder, yet the rounded-corner transformation is still added.
   */
  constructor(
    drawable: Drawable?,
    roundedCornerRadius: Int = 0
  ) : this(
    if (drawable != null) PlaceHolder.DrawablePlaceHolder(drawable) else null,
    listOf(ImageTransformation.RoundedCornerRadius(roundedCornerRadius))
  )
}
