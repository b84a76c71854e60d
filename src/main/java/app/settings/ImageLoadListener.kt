/*
 * Callbacks for the stages of an image load, typed by the loaded resource.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView

interface ImageLoadListener<in T> {
    fun onLoadStarted(placeholder: Drawable?)
    fun onResourceReady(view: ImageView?, imageResource: T?)
    fun onLoadFailed(errorDrawable: Throwable?)
    fun onLoadCleared()
}
