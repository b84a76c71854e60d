/*
 * Adapts an optional two-argument callback to the image loader's listener: a ready resource
 * arrives as (drawable, null), a failure as (null, cause), and clear or start events are ignored.
 */
package app.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.functions.TwoArgFunction
import app.settings.ImageLoadListener

internal class DrawableCallback(
    private val callback: TwoArgFunction<Drawable?, Throwable?, Unit>?,
) : ImageLoadListener<Drawable> {

    override fun onLoadCleared() {

    }

    override fun onLoadFailed(cause: Throwable?) {
        callback?.invoke(null, cause)
    }

    override fun onLoadStarted(placeholderDrawable: Drawable?) {

    }

    override fun onResourceReady(imageView: ImageView?, resource: Drawable?) {
        callback?.invoke(resource, null)
    }
}
