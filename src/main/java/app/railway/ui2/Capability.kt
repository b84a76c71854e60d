/*
 * Each train feature is paired with a drawable icon and a string resource that serves as its label
 * or description.
 */
package app.railway.ui2

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.res.resources.R.drawable
import app.res.resources.R.string

enum class Capability(
    @DrawableRes val iconRes: Int,
    @StringRes val labelRes: Int,
) {
    /**
     * Entry order is display order, because enabledCapabilities walks the entries as declared, so
     * reordering them here moves the icons within the row.
     */
    Daily(drawable.ic_daily, string.adaptive_info_daily_description),
    ExtraTrain(drawable.ic_adaptive_info_extra, string.adaptive_info_extra_description),
    OverNight(drawable.ic_overnight, string.adaptive_info_over_night_description),
    WheelChair(drawable.ic_adaptive_info_wheelchair, string.adaptive_info_wheelchair_description),
    ParentChild(drawable.ic_parent_child, string.adaptive_info_parent_child_description),
    BreastFeed(drawable.ic_breastfeed, string.adaptive_info_breastfeed_description),
    Bike(drawable.ic_bike, string.adaptive_info_bike_description),
    ;
}
