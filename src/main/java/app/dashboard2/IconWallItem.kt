/*
 * Defines the fixed set of icon wall entries, each a singleton pairing a title string resource
 * with an icon drawable resource.
 */
package app.dashboard2

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.res.R

/**
 * Because the class is sealed, the only entries are the nine objects below. IconWallController and
 * DashboardMenuController dispatch on them by identity.
 */
sealed class IconWallItem(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
    object BikeItem : app.dashboard2.IconWallItem(R.string.icon_wall_bike, R.drawable.ic_icon_wall_bike)
    object MrtItem : app.dashboard2.IconWallItem(R.string.icon_wall_mrt, R.drawable.ic_icon_wall_mrt)
    object TrainScheduleItem : app.dashboard2.IconWallItem(R.string.icon_wall_train_schedule, R.drawable.ic_icon_wall_train_schedule)
    object HighSpeedRailItem : app.dashboard2.IconWallItem(R.string.icon_wall_high_speed_rail, R.drawable.ic_icon_wall_high_speed_rail)
    object AirportItem : app.dashboard2.IconWallItem(R.string.icon_wall_airport, R.drawable.ic_icon_wall_airport)
    object VehicleTrackingItem : app.dashboard2.IconWallItem(R.string.icon_wall_vehicle_tracking, R.drawable.ic_icon_wall_vehicle_tracking)
    object TaiwanTravelItem : app.dashboard2.IconWallItem(R.string.icon_wall_taiwan_travel, R.drawable.ic_icon_wall_taiwan_travel)

    /**
     * These two fill the region-dependent last slot of the icon wall: bus price for Taichung,
     * settings for Taipei and Taiwan.
     */
    object BusPriceItem : app.dashboard2.IconWallItem(R.string.icon_wall_bus_price, R.drawable.ic_icon_wall_bus_price)
    object SettingsItem : app.dashboard2.IconWallItem(R.string.icon_wall_settings, R.drawable.ic_icon_wall_settings)
}
