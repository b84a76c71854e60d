/*
 * Builds Google Maps marker icons for bike stations in one of two modes. The detailed mode
 * inflates a layout showing the station name and its counts. The compact mode draws a
 * single-number bubble and caches it by count and display mode. Compact icons share one
 * IconGenerator whose color is changed on each build, so the color must always be set right before
 * makeIcon, as every path here does. bikeStationDisplay can be changed at any time, and
 * maxTextWidth must be set before detailed icons are built for it to take effect.
 */
package app.bike

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.R
import app.settings.SettingsHelper.BikeStationDisplay
import app.transit.BikeStation
import com.google.maps.android.ui.IconGenerator
import java.util.HashMap

internal class BikeStationIconFactory(
    private val context: Context,
    private val compact: Boolean,
    var bikeStationDisplay: BikeStationDisplay,
) {
    /**
     * The lazy delegate defers building until first use, by which time iconGenerator below has
     * been initialized. The color is reset here because the shared generator may still hold the
     * free or occupied color from an earlier build.
     */
    private val defaultIcon by lazy {
        iconGenerator.setColor(ContextCompat.getColor(context, R.color.bike_marker_closed))
        BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(context.getString(R.string.bike_station_closed_marker)))
    }
    /**
     * This generator is shared by all compact icons, and its color is overwritten on every build.
     */
    private val iconGenerator = IconGenerator(context).apply {
        setStyle(4)
        setColor(ContextCompat.getColor(context, R.color.bike_marker_closed))
    }
    /**
     * Keys combine a count with the display mode, not the station, so any two open stations
     * showing the same number reuse one descriptor.
     */
    private val iconCache = HashMap<String, BitmapDescriptor>()
    /**
     * A null value leaves the name view's width unlimited.
     */
    var maxTextWidth: Int? = null

    fun getIcon(station: BikeStation, drawFull: Boolean): BitmapDescriptor {
        return if (drawFull) buildDetailedIcon(station) else resolveIcon(station)
    }

    fun clearCache() {
        iconCache.clear()
    }

    /**
     * A fresh generator and view are created on every call, and the result is never cached,
     * because each icon carries its own station name.
     */
    private fun buildDetailedIcon(station: BikeStation): BitmapDescriptor {
        val generator = IconGenerator(context).apply {
            setStyle(4)
        }
        val stationName: String
        val freeText: String
        val occupiedText: String
        // For a closed station the name is wrapped in the closed template and both counts stay
        // empty, so the count views are hidden further down.
        if (!station.isOpen) {
            generator.setColor(ContextCompat.getColor(context, R.color.bike_marker_closed))
            stationName = context.getString(R.string.bike_station_closed_name, station.getLocalizedName(compact))
            freeText = ""
            occupiedText = ""
        } else {
            stationName = station.getLocalizedName(compact)
            occupiedText = context.getString(R.string.bike_station_occupied_count, station.occupied)
            freeText = context.getString(R.string.bike_station_free_count, station.free)
        }

        val contentView = LayoutInflater.from(context).inflate(R.layout.bike_station_marker, null).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        val nameTextView = contentView.findViewById<TextView>(R.id.bike_station_name)
        val freeTextView = contentView.findViewById<TextView>(R.id.bike_station_free)
        val occupiedTextView = contentView.findViewById<TextView>(R.id.bike_station_occupied)

        // Keep the name inside the marker's available width
        maxTextWidth?.let { mtw ->
            nameTextView.maxWidth = mtw - ((contentView.paddingStart + contentView.paddingEnd) * 2) -
                (2 * contentView.resources.getDimensionPixelSize(R.dimen.bike_marker_padding))
        }
        nameTextView.text = stationName
        // An empty string hides the view with GONE, so it takes up no space in the measured
        // marker.
        if (freeText.isNotEmpty()) {
            freeTextView.text = freeText
            freeTextView.visibility = View.VISIBLE
        } else {
            freeTextView.visibility = View.GONE
        }
        if (occupiedText.isNotEmpty()) {
            occupiedTextView.text = occupiedText
            occupiedTextView.visibility = View.VISIBLE
        } else {
            occupiedTextView.visibility = View.GONE
        }

        generator.setContentView(contentView)
        return BitmapDescriptorFactory.fromBitmap(generator.makeIcon())
    }

    private fun resolveIcon(station: BikeStation): BitmapDescriptor {
        // Closed stations share defaultIcon in every mode; it lives outside iconCache, so
        // clearCache does not rebuild it.
        if (!station.isOpen) return defaultIcon

        // For a station with 5 free and 3 occupied, this yields "5_Free" in Free mode and
        // "3_Occupied" in Occupied mode.
        val cacheKey = when (bikeStationDisplay) {
            BikeStationDisplay.Free -> "${station.free}_Free"
            BikeStationDisplay.Occupied -> "${station.occupied}_Occupied"
        }

        // The icon is built only on a cache miss, and the color is set inside that block so each
        // cached bitmap gets the color for its own mode.
        return iconCache.getOrPut(cacheKey) {
            when (bikeStationDisplay) {
                BikeStationDisplay.Free -> {
                    iconGenerator.setColor(ContextCompat.getColor(context, R.color.bike_marker_free))
                    BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(station.free.toString()))
                }

                BikeStationDisplay.Occupied -> {
                    iconGenerator.setColor(ContextCompat.getColor(context, R.color.bike_marker_occupied))
                    BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(station.occupied.toString()))
                }
            }
        }
    }
}
