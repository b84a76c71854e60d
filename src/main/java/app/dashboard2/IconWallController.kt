/*
 * Builds the dashboard's icon wall and launches the screen behind each icon. bind stores the
 * table, builds a region-dependent list of eight IconWallItems and inflates one view per item into
 * rows of four; show and hide toggle the table. onItemClicked reports a click name to the Tracker,
 * then starts the matching activity or, for bus price, passes a URL to IconWallNavigator;
 * DashboardMenuController calls it too. bind must run first, since the table and item list are
 * lateinit.
 */
package app.dashboard2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import app.dashboard.Tracker
import app.dashboard2.IconWallItem.AirportItem
import app.dashboard2.IconWallItem.BikeItem
import app.dashboard2.IconWallItem.BusPriceItem
import app.dashboard2.IconWallItem.HighSpeedRailItem
import app.dashboard2.IconWallItem.MrtItem
import app.dashboard2.IconWallItem.SettingsItem
import app.dashboard2.IconWallItem.TaiwanTravelItem
import app.dashboard2.IconWallItem.TrainScheduleItem
import app.dashboard2.IconWallItem.VehicleTrackingItem
import app.promotion.binding.ImageTextBinding
import app.res.R
import app.settings.AppSettings
import app.settings.Region2
import com.quatador.mobile.client.android.abu.bus.melmenia.MelmeNiaActivity
import com.quatador.mobile.client.android.transit.bus.bike.BikeActivity
import com.quatador.mobile.client.android.abu.bus.core.ui.DashBoardTableLayout
import com.quatador.mobile.client.android.abu.bus.metro.MetroActivity
import com.quatador.mobile.client.android.abu.bus.railway.RailwayActivity
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.client.android.abu.bus.trip.TripActivity
import com.quatador.mobile.client.android.abu.bus.tracker.compose.TrackerActivity

class IconWallController(private val i13nSender: Tracker, private val delegate: IconWallNavigator) {
    companion object {
        const val maxIcons = 8
    }

    private lateinit var tableLayout: DashBoardTableLayout
    private lateinit var iconWallConfig: List<IconWallItem>

    private fun buildConfig() {
        // The last slot depends on the region: settings for Taipei and Taiwan, bus price for
        // Taichung.
        val infoItem = when (AppSettings.getCurrentRegion()) {
            Region2.Taipei, Region2.Taiwan -> IconWallItem.SettingsItem
            Region2.Taichung -> IconWallItem.BusPriceItem
        }

        iconWallConfig = listOf(BikeItem, MrtItem, TrainScheduleItem, HighSpeedRailItem, AirportItem, VehicleTrackingItem, TaiwanTravelItem, infoItem)
    }

    private fun populateRows(layout: DashBoardTableLayout) {
        // Rows get zero height with weight 1, and cells get zero width with weight 1, so the table
        // is split evenly in both directions.
        val layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        val rowParams = TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f)
        var row: ViewGroup? = null
        for (i in iconWallConfig.indices) {
            // A new row starts at each multiple of four. With eight items, indices 0 and 4 open
            // the two rows, and each row holds four icons.
            if (i % 4 == 0) {
                row = TableRow(layout.context)
                layout.addView(row, layoutParams)
            }

            // Index 0 always creates a row, so row is non-null by the time any icon is added.
            row?.apply {
                addView(createIconView(this, iconWallConfig[i]), rowParams)
            }
        }
    }

    private fun createIconView(parent: ViewGroup, wallItem: IconWallItem): View {
        // The view is inflated with attachToRoot false so populateRows can add it with the row's
        // layout params. The binding gets the item for its style and this controller as its
        // handler.
        val binding = ImageTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        binding.setStyle(wallItem)
        binding.setHandler(this)
        return binding.root
    }

    fun bind(tableLayout: DashBoardTableLayout) {
        this.tableLayout = tableLayout
        buildConfig()
        populateRows(tableLayout)
    }

    fun hide() {
        tableLayout.visibility = View.GONE
    }

    fun onItemClicked(item: IconWallItem) {
        // Returns without any action if the table has no context.
        val context: Context? = tableLayout.context
        context ?: return

        // Each branch first sends its click name and then navigates. Some destinations use a start
        // helper, while others build an intent and start it on the context directly.
        when (item) {
            BikeItem -> {
                i13nSender.trackClick("bike_sharing")
                BikeActivity.start(context)
            }

            MrtItem -> {
                i13nSender.trackClick("mrt_route")
                MetroActivity.start(context)
            }
            TaiwanTravelItem -> {
                i13nSender.trackClick("taiwan_travel")
                val intent = TripActivity.createIntent(context)
                context.startActivity(intent)
            }

            TrainScheduleItem -> {
                i13nSender.trackClick("train_schedule")
                TrainScheduleHomeActivity.start(context)
            }

            VehicleTrackingItem -> {
                i13nSender.trackClick("vehicle_tracking")
                val intent = TrackerActivity.createIntent(context)
                context.startActivity(intent)
            }
            AirportItem -> {
                i13nSender.trackClick("airport_route")
                val intent = Intent(context, MelmeNiaActivity::class.java)
                context.startActivity(intent)
            }

            HighSpeedRailItem -> {
                i13nSender.trackClick("highspeedrail")
                RailwayActivity.start(context)
            }

            BusPriceItem -> {
                i13nSender.trackClick("bus_price")

                // Bus price opens the bus_price_url string as a URI instead of an activity, and
                // the delegate decides how to open it.
                val uri = Uri.parse(context.resources.getString(R.string.bus_price_url))
                delegate.openUri(uri)
            }

            // Uses the same settings screen and click name as the menu's settings entry.
            SettingsItem -> {
                i13nSender.trackClick("settings")
                context.startActivity(SettingsActivity.createIntent(context))
            }
        }
    }

    fun show() {
        tableLayout.visibility = View.VISIBLE
    }

    interface IconWallNavigator {
        fun openUri(uri: Uri)
    }
}
