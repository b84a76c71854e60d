/*
 * Starts image loads into the receiving ImageView through ImageLoader, from a drawable resource id
 * or a URL, wrapping the optional callback in DrawableCallback so it gets either the drawable or
 * the failure cause.
 */
package app.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.functions.TwoArgFunction
import app.settings.ImageLoadConfig
import app.settings.ImageLoader

fun ImageView.loadResource(
    @DrawableRes resId: Int,
    config: ImageLoadConfig? = null,
    callback: TwoArgFunction<Drawable?, Throwable?, Unit>? = null,
) {
    ImageLoader.loadResource(
        resId,
        this,
        config,
        DrawableCallback(
            callback,
        ),
    )
}

fun ImageView.loadUrl(
    url: String,
    config: ImageLoadConfig? = null,
    callback: TwoArgFunction<Drawable?, Throwable?, Unit>? = null,
) {
    ImageLoader.loadUrlInto(
        url,
        this,
        config,
        DrawableCallback(
            callback,
        ),
    )
}
