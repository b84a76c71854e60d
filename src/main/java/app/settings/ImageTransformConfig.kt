/*
 * Bundles how an image load is presented: an optional placeholder, an optional list of
 * transformations, and whether the original size is kept. The secondary constructors are
 * shorthands that build the placeholder and transformation list, always leaving keepOriginalSize
 * false.
 */
package app.settings

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

data class ImageLoadConfig(
  val placeHolder: PlaceHolder? = null,
  val transformations: List<ImageTransformation>? = null,
  val keepOriginalSize: Boolean = false
) {
  /**
   * Placeholder is either a ready Drawable or a drawable resource id.
   */
  sealed class PlaceHolder {
    data class DrawablePlaceHolder(val drawable: Drawable): PlaceHolder()
    data class ResourcePlaceHolder(@DrawableRes val drawableRes: Int) : PlaceHolder()
  }

  /**
   * Wraps the single transformation in a one-element list.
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
   * Placeholder only; transformations stay null.
   */
  constructor(
    @DrawableRes modelId: Int
  ) : this(
    PlaceHolder.ResourcePlaceHolder(modelId),
    null
  )

  /**
   * Always adds a RoundedCornersTransformation, even at radius 0.
   */
  constructor(
    @DrawableRes drawableRes: Int,
    roundedCornerRadius: Int = 0
  ) : this(
    PlaceHolder.ResourcePlaceHolder(drawableRes),
    listOf(ImageTransformation.RoundedCornersTransformation(roundedCornerRadius))
  )

  /**
   * A null drawable gives no placeholder, but the rounded-corner transformation is still added,
   * even at radius 0.
   */
  constructor(
    placeholder: Drawable?,
    corner: Int = 0
  ) : this(
    if (placeholder != null) PlaceHolder.DrawablePlaceHolder(placeholder) else null,
    listOf(ImageTransformation.RoundedCornersTransformation(corner))
  )
}
