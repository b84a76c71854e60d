/*
 * Models a titled choice that carries a typed payload, in one of three visual forms: a drawable
 * resource, a Material icon, or an image URL with an optional placeholder drawable. The private
 * constructor keeps these nested subclasses the only kinds.
 */
package bus.ui.view

import androidx.annotation.DrawableRes
import com.joanzapata.iconify.fonts.MaterialIcons

sealed class Action<T> private constructor(
    open val title: String,
    open val payload: T
) {

    data class DrawableAction<T>(
        override val title: String,
        override val payload: T,
        @DrawableRes val drawableRes: Int
    ) : Action<T>(
        title, payload, 
    )

    data class IconAction<T>(
        override val title: String,
        override val payload: T,
        val icon: MaterialIcons
    ) : Action<T>(
        title, payload
    )

    data class UrlAction<T>(
        override val title: String,
        override val payload: T,
        val url: String,
        @DrawableRes val placeHolder: Int?
    ) : Action<T>(
        title, payload
    )
}
