package app.dialog

import androidx.annotation.DrawableRes
import com.joanzapata.iconify.fonts.MaterialIcons

data class ActionItemBuilder(val item: ActionItem, val stopAction: TripType) {
    sealed class ActionItem(open val title: String, open val hashDivider: Boolean) {
        data class IconFont(
            override val title: String,
            val icon: MaterialIcons,
            override val hashDivider: Boolean = false
        ) : ActionItem(title, hashDivider)

        data class Url(
            override val title: String,
            val iconUrl: String,
            @DrawableRes val defaultIcon: Int,
            override val hashDivider: Boolean = false
        ) : ActionItem(title, hashDivider)

        data class Drawable(
            override val title: String,
            @DrawableRes val drawableRes: Int,
            override val hashDivider: Boolean = false
        ) : ActionItem(title, hashDivider)
    }

    /**
     * This when must cover every ActionItem subclass, so adding one fails to compile until it gets
     * a branch here. i is passed unchanged to each factory.
     */
    fun createRow(i: Int) = when (item) {
            is ActionItem.Drawable ->
                SheetAction.newDrawableAction(
                    i,
                    item.title,
                    item.drawableRes,
                    stopAction
                )
            is ActionItem.IconFont ->
                SheetAction.newIconifyAction(
                    i,
                    item.title,
                    stopAction,
                    item.icon
                )
            is ActionItem.Url ->
                SheetAction.newUrlIconAction(
                    i,
                    item.title,
                    stopAction,
                    item.iconUrl,
                    item.defaultIcon
                )
        }.apply {
            // Row visibility is copied from hashDivider, so items built with the default false
            // always get visible = false.
            setVisible(item.hashDivider)
        }
}
