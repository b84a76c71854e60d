/*
 * Wraps one sheet entry together with the TripType it triggers, and turns it into a displayable
 * row. ActionItem is a sealed set of four icon kinds that share a title and a divider flag.
 * createRow maps each kind to a SheetAction factory, and toAction maps each kind to a Compose
 * Action. Both when expressions are exhaustive over the sealed class, so a new kind must be
 * handled in both.
 */
package app.dialog

import androidx.annotation.DrawableRes
import com.joanzapata.iconify.fonts.MaterialIcons
import app.res.DrawableIds
import app.settings.Region2
import bus.ui.view.Action

/**
 * stopAction is attached unchanged to whichever row or Action is built, whatever the item kind.
 */
data class ActionItemBuilder(val item: ActionItem, val stopAction: TripType) {
    /**
     * Every variant passes its title and divider flag up to the base, so createRow and toAction
     * can read them without knowing the variant.
     */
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

        /** A transfer station of the stop: its operator's logo at url; the first one of the list has the label (divider). */
        data class UrlItem(
            val text: String,
            val url: String,
            val stationType: Region2,
            val hasLabel: Boolean
        ) : ActionItem(text, hasLabel)
    }

    /**
     * i is passed unchanged as the first factory argument. The row's visibility then comes from
     * the divider flag, so an UrlItem with hasLabel false calls setVisible(false). UrlItem has no
     * default icon of its own and falls back to DrawableIds.iconDefault.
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
            is ActionItem.UrlItem ->
                SheetAction.newUrlIconAction(i, item.title, stopAction, item.url, DrawableIds.iconDefault)
        }.apply {
            setVisible(item.hashDivider)
        }

    /** The same item as a row of the Compose stop sheet (bus.ui.view.stopActionDialog). */
    fun toAction(): Action<TripType> = when (item) {
        is ActionItem.Drawable -> Action.DrawableAction(item.title, stopAction, item.drawableRes)
        is ActionItem.IconFont -> Action.IconAction(item.title, stopAction, item.icon)
        is ActionItem.Url -> Action.UrlAction(item.title, stopAction, item.iconUrl, item.defaultIcon)
        is ActionItem.UrlItem -> Action.UrlAction(item.title, stopAction, item.url, DrawableIds.iconDefault)
    }
}
