/*
 * Contract for loading an image from a possibly null URL, optionally into a view with a ratio and
 * placeholder, reporting success or failure to a listener.
 */
package app.resources

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

interface ImageLoader {
    fun loadImage(url: String?, view: ImageView? = null, ratio: Float? = null, placeHolder: Drawable? = null, listener: ImageLoadListener? = null)

    interface ImageLoadListener {
        fun onLoadSucceeded(targetRef: ImageView?, drawable: Bitmap?)
        fun onLoadFailed(targetRef: ImageView?, throwable: Throwable?)
    }
}
