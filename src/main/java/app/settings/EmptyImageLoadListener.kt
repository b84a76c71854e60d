/*
 * No-op base implementation of ImageLoadListener, so subclasses override only the callbacks they
 * need and ignore the rest.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView

open class EmptyImageLoadListener<in T>: ImageLoadListener<T> {
    override fun onLoadFailed(errorDrawable: Throwable?) {

    }

    override fun onLoadCleared() {

    }

    override fun onLoadStarted(placeholder: Drawable?) {

    }

    override fun onResourceReady(view: ImageView?, imageResource: T?) {

    }

}
