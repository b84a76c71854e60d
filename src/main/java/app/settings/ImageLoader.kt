/*
 * Loads images with Glide from URLs or drawable resources and reports progress to an optional
 * callback. Each public load method gets its request from buildRequest, which applies size,
 * placeholder and bitmap transforms from an ImageLoadConfig and attaches an ImageLoadListener. The
 * callback's onLoadCleared is invoked before each load starts. The image goes either into an
 * ImageView or, when no view is given, into a SizedDrawableTarget of the requested size.
 */
package app.settings

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Size
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.context.ContextHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import transformation.RouteMarker
import transformation.ScheduleMarker
import app.settings.ImageLoadListener as ImageLoadCallback

object ImageLoader {

    /**
     * Turns each configured transformation into a Glide bitmap transformation. A rounded-corner
     * radius of zero or less yields null and is dropped by mapNotNull. Because the when is the
     * lambda's value, it must cover every ImageTransformation subtype.
     */
    private fun <T> applyTransforms(builder: RequestBuilder<T>, config: ImageLoadConfig?): RequestBuilder<T> {
        val transforms = (config?.transformations ?: emptyList()).mapNotNull<ImageTransformation, Transformation<Bitmap>> { transform ->
            when (transform) {
                is ImageTransformation.RoundedCornersTransformation -> if (transform.roundedCornerRadius > 0) RoundedCorners(transform.roundedCornerRadius) else null
                is ImageTransformation.CircleBorderTransformation -> RouteMarker(transform.color, transform.radiusPx)
                is ImageTransformation.CircleCropTransformation -> CircleCrop()
                is ImageTransformation.BlurTransformation -> ScheduleMarker(
                    transform.blurHeightRatio,
                    transform.maskColor,
                    transform.blurRadius,
                    transform.blurSampling
                )
                is ImageTransformation.DefaultTransformation -> CenterCrop()
            }
        }
        // With nothing left, the builder is returned untouched. Otherwise all transforms go into
        // one transform call and are applied in list order: [DefaultTransformation, rounded radius
        // 16] gives CenterCrop, then RoundedCorners(16).
        return if (transforms.isEmpty()) builder else builder.transform(*transforms.toTypedArray())
    }

    /**
     * Shared by all three load methods. The request is started from ContextHolder.context, not
     * from the view; the view is only handed to the listener so the callback can receive it.
     */
    private fun buildRequest(view: ImageView?, config: ImageLoadConfig?, callback: ImageLoadCallback<Drawable>?): RequestBuilder<Drawable> {
        val requestBuilder = Glide.with(ContextHolder.context).asDrawable()
        if (config != null && config.keepOriginalSize) {
            // Int.MIN_VALUE keeps the source's original size
            requestBuilder.override(Int.MIN_VALUE, Int.MIN_VALUE)
        }
        val placeHolder = config?.placeHolder
        when (placeHolder) {
            is ImageLoadConfig.PlaceHolder.DrawablePlaceHolder -> requestBuilder.placeholder(placeHolder.drawable)
            is ImageLoadConfig.PlaceHolder.ResourcePlaceHolder -> requestBuilder.placeholder(placeHolder.drawableRes)
            else -> {}
        }
        return applyTransforms(requestBuilder, config).listener(ImageLoadListener(callback, view))
    }

    fun loadUrlWithSize(url: String, size: Size?, config: ImageLoadConfig?, loadListener: ImageLoadCallback<Drawable>?) {
        // A null size or a non-positive dimension falls back to Int.MIN_VALUE for that axis, so
        // Size(200, 0) asks for width 200 and the source height. No view is passed, so the
        // callback's onResourceReady gets a null view.
        buildRequest(null, config, loadListener).also { loadListener?.onLoadCleared() }.load(url).into(
            SizedDrawableTarget(
                loadListener,
                if (size != null && size.getWidth() > 0) size.getWidth() else Int.MIN_VALUE,
                if (size != null && size.getHeight() > 0) size.getHeight() else Int.MIN_VALUE
            )
        )
    }

    fun loadUrlInto(url: String, view: ImageView, config: ImageLoadConfig?, loadListener: ImageLoadCallback<Drawable>?) {
        buildRequest(view, config, loadListener).also { loadListener?.onLoadCleared() }.load(url).into(view)
    }

    fun loadResource(@DrawableRes resId: Int, view: ImageView, config: ImageLoadConfig?, callback: ImageLoadCallback<Drawable>?) {
        buildRequest(view, config, callback).also { callback?.onLoadCleared() }.load(resId).into(view)
    }

    /**
     * Shares its name with app.settings.ImageLoadListener, which is why this file imports that
     * type as ImageLoadCallback. This class adapts Glide's RequestListener to it.
     */
    class ImageLoadListener(
        private val callback: ImageLoadCallback<Drawable>?,
        private val view: ImageView?
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            callback?.onLoadFailed(e)
            return false
        }

        /**
         * Hands the drawable and the stored view to the callback. Returning false lets Glide still
         * deliver the drawable to the target, so a view is filled as usual.
         */
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            return if (resource != null) {
                callback?.onResourceReady(view, resource)
                false
            } else {
                callback?.onLoadFailed(null)
                false
            }
        }
    }

    class SizedDrawableTarget(
        private val callback: ImageLoadCallback<Drawable>?,
        width: Int,
        height: Int
    ) : CustomTarget<Drawable>(width, height) {

        override fun onLoadCleared(placeholder: Drawable?) {
            callback?.onLoadCleared()
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {}

    }
}
