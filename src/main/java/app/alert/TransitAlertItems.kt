/*
 * Builds the individual action items shown in the transit alert dialog, each made of an icon, a
 * localized title and a TripType that identifies the action. The public create functions are thin
 * entries over private builders, each reading one string resource from the activity. addStopItems
 * turns the stop's transfer stations into URL items. It looks up station ids in StationCache, maps
 * each provider type to a TripType, drops stations of unmapped providers and picks names by the
 * app locale setting. Every call builds new objects, and nothing is kept between calls.
 */
package app.alert

import android.app.Activity
import app.dialog.ActionItemBuilder
import app.dialog.ActionItemBuilder.ActionItem
import app.dialog.TripType
import app.location.LocationHelper
import app.providers.ProviderInfo
import app.providers.ProviderType
import app.res.DrawableIds
import app.res.ResourceIds
import app.settings.SettingsHelper
import app.settings.StationCache
import app.transit.Stop

object TransitAlertItems {
    /**
     * Appends to the caller's list in place rather than returning a new one, so station items land
     * after whatever the caller has already added.
     */
    fun addStopItems(items: MutableList<ActionItemBuilder>, stop: Stop, activity: Activity) {
        TransitAlertItems.addTransitItems(items, stop, activity)
    }

    fun createSecondaryItem(activity: Activity): ActionItemBuilder = buildSecondaryItem(activity)

    fun createBaseItem(activity: Activity): ActionItemBuilder = buildBaseItem(activity)

    fun createConditionalItem(activity: Activity): ActionItemBuilder = buildConditionalItem(activity)

    fun createTailItem(activity: Activity): ActionItemBuilder = buildTailItem(activity)

    fun createPrimaryItem(activity: Activity): ActionItemBuilder = buildPrimaryItem(activity)

    /**
     * The threshold is passed on as the group id of a StopDelete item.
     */
    fun createThresholdItem(activity: Activity, threshold: Int): ActionItemBuilder =
        buildThresholdItem(activity, threshold)

    fun createTransferItem(activity: Activity): ActionItemBuilder = buildTransferItem(activity)

    fun createEndItem(activity: Activity): ActionItemBuilder = buildEndItem(activity)

    fun createExtraItem(activity: Activity): ActionItemBuilder = buildExtraItem(activity)

    fun createFinalItem(activity: Activity): ActionItemBuilder = buildFinalItem(activity)

    private fun addTransitItems(
        items: MutableList<ActionItemBuilder>,
        stop: Stop,
        activity: Activity
    ) {
        val settings = SettingsHelper(activity)
        val transferInfo = stop.transferInfo
        // A null lookup result becomes an empty list, so a stop without cached transfer stations
        // adds nothing.
        val stations = StationCache.getStationsByIds(transferInfo, activity).orEmpty()

        // The label flag goes by position in the station list, not by kept items. If the first
        // station's provider is unsupported, no added item carries the label. For example,
        // stations [unsupported, railway, bike] give two items, both with hasLabel false.
        val stationItems = stations.mapIndexedNotNull { index, stationInfo ->
            val showLabel = index == 0
            // The type code is resolved once here and reused by both the label lookup and the
            // branch choice below.
            val providerType = ProviderType.ProviderTypeLookup.fromCode(stationInfo.typeCode)

            // Only metro and light-rail providers get a label here. Every other provider yields
            // null, which counts as unsupported unless it matches a rail or bike branch below.
            val tripType = when (providerType) {
                ProviderType.TAIPEI_METRO -> LocationHelper.taipeiMetroLabel
                ProviderType.KAOHSIUNG_METRO -> LocationHelper.kaohsiungMetroLabel
                ProviderType.DANHAI_LIGHT_RAIL -> LocationHelper.danhaiLightRailLabel
                ProviderType.TAICHUNG_METRO -> LocationHelper.taichungMetroLabel
                ProviderType.TAOYUAN_METRO -> LocationHelper.taoyuanMetroLabel
                ProviderType.KAOHSIUNG_LIGHT_RAIL -> LocationHelper.kaohsiungLightRailLabel
                ProviderType.NEW_TAIPEI_METRO -> LocationHelper.taipeiMetroLabel
                ProviderType.ANKENG_LIGHT_RAIL -> LocationHelper.ankengLightRailLabel
                else -> null
            }

            when {
                // Branch order matters: rail and bike types are checked before tripType, so they
                // never reach the MrtType branch. Any provider that matches none of the branches
                // maps to null and is dropped by mapIndexedNotNull.
                providerType == ProviderType.TAIWAN_HIGH_SPEED_RAILWAY ->
                    ActionItemBuilder(createTransitData(stationInfo, settings, showLabel), TripType.HighSpeedRailType)
                providerType == ProviderType.TAIWAN_RAILWAY ->
                    ActionItemBuilder(createTransitData(stationInfo, settings, showLabel), TripType.TrainType)
                providerType == ProviderType.YOUBIKE ||
                providerType == ProviderType.CITYBIKE ||
                providerType == ProviderType.PINGTUNG_PUBLIC_BIKE ||
                providerType == ProviderType.T_BIKE ||
                providerType == ProviderType.KINMEN_YOU_BIKE ->
                    ActionItemBuilder(createTransitData(stationInfo, settings, showLabel), TripType.BikeType)
                tripType != null ->
                    ActionItemBuilder(createTransitData(stationInfo, settings, showLabel), TripType.MrtType(tripType))
                else -> null
            }
        }

        items.addAll(stationItems)
    }

    /**
     * Builds the URL entry for one station. Its station type comes from the same typeCode that
     * chose the TripType.
     */
    private fun createTransitData(
        item: ProviderInfo,
        appSettings: SettingsHelper,
        withLabel: Boolean
    ): ActionItem.UrlItem = ActionItem.UrlItem(
        text = when (appSettings.defaultAppLocale) {
            // Only the Chinese locale uses chineseName; every other locale value falls back to
            // name.
            SettingsHelper.AppLocale.Chinese -> item.chineseName
            else -> item.name
        },
        url = item.url,
        stationType = StationCache.getStationType(item.typeCode),
        hasLabel = withLabel
    )

    private fun buildSecondaryItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.addStops),
            drawableRes = DrawableIds.addStopsIcon
        )
        return ActionItemBuilder(data, TripType.AddStopsType)
    }

    private fun buildBaseItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.arrivalTimer),
            drawableRes = DrawableIds.arrivalTimerIcon
        )
        return ActionItemBuilder(data, TripType.ArrivalTimerType)
    }

    /**
     * Uses the same reminder icon as buildTailItem; the two differ only by title and TripType.
     * AlertItemBuilder adds this item only when fine location permission is held and Play services
     * are available.
     */
    private fun buildConditionalItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.getOffReminder),
            drawableRes = DrawableIds.reminderIcon
        )
        return ActionItemBuilder(data, TripType.GetOffReminderType)
    }

    private fun buildTailItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.arrivalReminder),
            drawableRes = DrawableIds.reminderIcon
        )
        return ActionItemBuilder(data, TripType.ArrivalReminderType)
    }

    private fun buildPrimaryItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.busRoute),
            drawableRes = DrawableIds.busRouteIcon
        )
        return ActionItemBuilder(data, TripType.BusRouteType)
    }

    /**
     * The title and icon are fixed; only the StopDelete payload varies with groupId.
     */
    private fun buildThresholdItem(activity: Activity, groupId: Int): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.remove),
            drawableRes = DrawableIds.removeIcon
        )
        return ActionItemBuilder(data, TripType.StopDelete(groupId))
    }

    private fun buildTransferItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.passByBuses),
            drawableRes = DrawableIds.passByBusesIcon
        )
        return ActionItemBuilder(data, TripType.PassByBusesType)
    }

    private fun buildEndItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.busInfo),
            drawableRes = DrawableIds.busInfoIcon
        )
        return ActionItemBuilder(data, TripType.BusInfoType)
    }

    private fun buildExtraItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.map),
            drawableRes = DrawableIds.mapIcon
        )
        return ActionItemBuilder(data, TripType.MapType2)
    }

    private fun buildFinalItem(activity: Activity): ActionItemBuilder {
        val data = ActionItem.Drawable(
            title = activity.getString(ResourceIds.routePlanning),
            drawableRes = DrawableIds.routePlanningIcon
        )
        return ActionItemBuilder(data, TripType.RoutePlanningType)
    }
}
