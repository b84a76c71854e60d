/*
 * Data binding adapters that let layout XML give an ImageView its image from a drawable resource
 * id, a URL passed to loadUrl, or an Iconify icon tinted with a colour int and sized in dp.
 */
package app.bus.ui

import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.databinding.BindingAdapter
import app.extensions.loadUrl
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.IconDrawable

@BindingAdapter("android:src")
fun setImageSrc(imageView: ImageView, @DrawableRes drawableRes: Int) {
    imageView.setImageResource(drawableRes)
}

@BindingAdapter("imageUrl")
fun setImageUrl(imageView: ImageView, imageUrl: String?) {
    // A null URL leaves the view's current image as it is instead of clearing it.
    imageUrl?.let { imageView.loadUrl(it) }
}

/**
 * With requireAll set, the adapter runs only when the view sets all three attributes.
 */
@BindingAdapter(value = ["icon", "iconColorInt", "iconSizeDp"], requireAll = true)
fun setIconDrawable(imageView: ImageView, icon: Icon, @ColorInt colorInt: Int, sizeDp: Int) {
    imageView.setImageDrawable(
        IconDrawable(imageView.context, icon)
            .color(colorInt)
            .sizeDp(sizeDp)
    )
}
