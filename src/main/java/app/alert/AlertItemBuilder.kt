/*
 * Assembles the ordered list of dialog action items for a transit stop, from either a bare stop or
 * an estimation payload that carries its stop. Each public build method turns on private flags
 * through the chained enable and set calls, then calls buildItems. buildItems reads those flags,
 * the estimation status and two device checks to choose which TransitAlertItems factories to call
 * and in what order. The flags are never reset, so a second build call on the same instance keeps
 * every flag set by the first.
 */
package app.alert

import android.app.Activity
import app.dialog.ActionItemBuilder
import app.location.LocationHelper
import app.transit.EstimationStatus
import app.transit.Stop
import estimation.EstimationChangePayload

class AlertItemBuilder private constructor(
    private val activity: Activity,
    private val source: DataSource
) {

    private var withPrimary = false
    private var withSecondary = false
    /**
     * When non-null, this value adds a StopDelete item; null means no such item is added.
     */
    private var threshold: Int? = null
    private var withTransfer = false
    private var withStops = false

    constructor(activity: Activity, stop: Stop) : this(activity, DataSource.StopData(stop))

    constructor(activity: Activity, estimation: EstimationChangePayload) : this(
        activity,
        DataSource.EstimationData(estimation)
    )

    private fun enableStops(): AlertItemBuilder {
        withStops = true
        return this
    }

    private fun enablePrimary(): AlertItemBuilder {
        withPrimary = true
        return this
    }

    private fun enableTransfer(): AlertItemBuilder {
        withTransfer = true
        return this
    }

    private fun enableSecondary(): AlertItemBuilder {
        withSecondary = true
        return this
    }

    private fun setThreshold(threshold: Int): AlertItemBuilder {
        this.threshold = threshold
        return this
    }

    fun buildItems(): List<ActionItemBuilder> {
        // The result is true only for an estimation source whose status is NotExisted. For a stop
        // source the payload is null, the comparison is false, and the full list is built.
        val estimationData = source as? DataSource.EstimationData
        val estimationPayload = estimationData?.estimation
        val hasNoEstimation = estimationPayload?.status == EstimationStatus.NotExisted
        val stop = when (val data = source) {
            is DataSource.EstimationData -> data.estimation.stop
            is DataSource.StopData -> data.stop
        }

        val items = mutableListOf<ActionItemBuilder>()
        // Example: buildWithThreshold(3) on a stop source, with fine location permission and Play
        // services both present, gives bus route, StopDelete(3), arrival timer, arrival reminder,
        // get-off reminder, bus info, pass-by buses, map and route planning, in that order.
        if (!hasNoEstimation) {
            if (withPrimary) items.add(TransitAlertItems.createPrimaryItem(activity))
            if (withSecondary) items.add(TransitAlertItems.createSecondaryItem(activity))
            threshold?.let { threshold ->
                items.add(TransitAlertItems.createThresholdItem(activity, threshold))
            }
            items.add(TransitAlertItems.createBaseItem(activity))
            items.add(TransitAlertItems.createTailItem(activity))
            if (LocationHelper.hasFineLocationPermission(activity) &&
                LocationHelper.isGooglePlayServicesAvailable(activity)
            ) {
                items.add(TransitAlertItems.createConditionalItem(activity))
            }
            items.add(TransitAlertItems.createEndItem(activity))
            if (withTransfer) {
                items.add(TransitAlertItems.createTransferItem(activity))
            }
            if (LocationHelper.isGooglePlayServicesAvailable(activity)) {
                items.add(TransitAlertItems.createExtraItem(activity))
            }
            items.add(TransitAlertItems.createFinalItem(activity))
            if (withStops) {
                TransitAlertItems.addStopItems(items, stop, activity)
            }
        } else {
            // Without an estimation, only the bus route item and, if set, the threshold item
            // remain. The route item is added here even when withPrimary is false.
            items.add(TransitAlertItems.createPrimaryItem(activity))
            threshold?.let { threshold ->
                items.add(TransitAlertItems.createThresholdItem(activity, threshold))
            }
        }

        // Returns a read-only copy, so later changes to the working list cannot reach a list
        // already handed out.
        return items.toList()
    }

    fun buildWithThreshold(threshold: Int): List<ActionItemBuilder> =
        enablePrimary()
            .setThreshold(threshold)
            .enableTransfer()
            .buildItems()

    fun buildPrimaryAndSecondary(): List<ActionItemBuilder> =
        enablePrimary()
            .enableSecondary()
            .buildItems()

    fun buildPrimaryAndSecondaryAll(): List<ActionItemBuilder> =
        enablePrimary()
            .enableSecondary()
            .buildItems()

    fun buildSecondaryTransferStop(): List<ActionItemBuilder> =
        enableSecondary()
            .enableTransfer()
            .enableStops()
            .buildItems()

    private sealed class DataSource {
        data class StopData(val stop: Stop) : DataSource()
        data class EstimationData(val estimation: EstimationChangePayload) : DataSource()
    }
}
