/*
 * Binds one stop row of a RecyclerView: the route and path title, the stop name, the estimate
 * subtitle, the bus id chips, the buffer zone or segmentation separators, the divider and the
 * accessibility description. The adapter passes bind or update the row's StopViewModel and the one
 * above it, because the divider depends on the previous row's crowding level. bind also writes
 * into the view model: it stores the bus list in previousList and may set displayBubble, so the
 * next bind compares against this one. Clicks and long clicks go to a weakly held
 * OnRangeChangeListener with the adapter position and the clicked view id.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusIdView
import app.ui.core.OnRangeChangeListener
import estimation.bindTextAndBackground
import app.extensions.isPrefixOf
import app.res.DrawableIds
import app.res.IdIds
import app.res.ResourceIds
import app.res.StringIds
import app.res.ValueIds
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.transit.Bus
import app.transit.CrowdingLevel
import stoplist.StopViewModel
import java.lang.ref.WeakReference

class StopViewHolder(
    parent: ViewGroup,
    callback: OnRangeChangeListener
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(StringIds.item_stop, parent, false)
),
    View.OnClickListener, View.OnLongClickListener {

    private val titleText: TextView = itemView.findViewById(IdIds.title_text)
    private val subtitleText: TextView = itemView.findViewById(IdIds.subtitle_text)
    private val topSeparator: StopSeparator = itemView.findViewById(IdIds.top_separator)
    private val bottomSeparator: StopSeparator = itemView.findViewById(IdIds.bottom_separator)
    private val divider: View = itemView.findViewById(IdIds.divider)
    private val stopNameLayout: BusStopNameLayout = itemView.findViewById(IdIds.stop_name_layout)
    private val busIdView: BusIdView = itemView.findViewById(IdIds.bus_id_view)
    private val stopBusLayout: StopBusLayout = itemView.findViewById(IdIds.stop_bus_layout)

    private var stopName: String? = null
    /**
     * Held weakly so the holder does not keep the listener alive. If the listener has been
     * collected, clicks are silently ignored. setListener can swap it after construction.
     */
    private var listenerRef: WeakReference<OnRangeChangeListener> = WeakReference(callback)
    private var busList: List<Bus> = emptyList()

    @ColorInt
    private val normalColor: Int = ContextCompat.getColor(parent.context, ValueIds.stop_name_normal)

    /**
     * Read once when the holder is created, so a later settings change only affects holders
     * created after it.
     */
    @ColorInt
    private val selectedColor: Int = SettingsHelper(parent.context).appColorDarkValue

    /**
     * Default separator texts. bind never changes the bottom separator's text, so it keeps
     * buffer_zone_end for the holder's whole life.
     */
    init {
        bottomSeparator.setText(ResourceIds.buffer_zone_end)
        topSeparator.setText(ResourceIds.buffer_zone_start)
    }

    /**
     * Maps each bus to a chip. The note icon is set only for the Dog note, with an empty title
     * otherwise. LowFloor and FuKang share the accessible icon but get different titles, and any
     * other type falls back to the default icon titled with the bus id itself.
     */
    private fun toBusIdItems(list: List<Bus>): List<BusIdView.BusIdItem> = list.map {
        val note: Int?
        val noteTitle: String?
        if (it.busNote == Bus.BusNote.Dog) {
            note = DrawableIds.ic_bus_note_dog
            noteTitle = itemView.context.getString(ResourceIds.bus_note_dog)
        } else {
            note = null //no note exist
            noteTitle = ""
        }
        val type: Int
        val typeTitle: String
        if (it.busType == Bus.BusType.LowFloor) {
            type = DrawableIds.ic_bus_accessible
            typeTitle = itemView.context.getString(ResourceIds.bus_type_low_floor)
        } else if (it.busType == Bus.BusType.FuKang) {
            type = DrawableIds.ic_bus_accessible
            typeTitle = itemView.context.getString(ResourceIds.bus_type_fu_kang)
        } else if (it.busType == Bus.BusType.DoubleDecker) {
            type = DrawableIds.ic_bus_double_decker
            typeTitle = itemView.context.getString(ResourceIds.bus_type_double_decker)
        } else {
            type = DrawableIds.ic_bus_default
            typeTitle = it.busId
        }
        BusIdView.BusIdItem(it.busId, type, typeTitle, note, noteTitle)
    }

    @SuppressLint("SetTextI18n")
    fun bind(vm: StopViewModel, previous: StopViewModel?) {
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
        busIdView.setOnClickListener(this)
        stopBusLayout.setOnClickListener(this)

        val stopEstimationInfo = vm.stopEstimation
        val stop = stopEstimationInfo.stop

        titleText.text = stop.routeName + " - " + stop.pathName

        stopNameLayout.stopName = stop.stopName ?: ""
        stopNameLayout.setTextBold(vm.currentPosition)

        subtitleText.bindTextAndBackground(
            stopEstimationInfo.estimate,
            AppSettings.isChineseLocale()
        )

        stopName = stop.stopName
        busList = stopEstimationInfo.estimate.data?.buses.orEmpty()

        // updateBusIds runs only when there are buses. An empty list leaves the previous ids in
        // the view, which is then hidden by the visibility rule further down.
        val busIdItemList: List<BusIdView.BusIdItem>? = if (busList.isNotEmpty()) {
            val busIdItemList = toBusIdItems(busList)
            busIdView.updateBusIds(busIdItemList)
            busIdItemList
        } else {
            null
        }

        // When the stored list from the last bind is not a prefix of the new one, the bubble is
        // switched on. Nothing here sets it back to false, so once shown it stays enabled for this
        // view model.
        if (!(vm.previousList isPrefixOf busList)) {
            vm.displayBubble = true
        }
        vm.previousList = busList

        // The top text is set again in each visible branch because a recycled holder may still
        // show segmentation text from an earlier row. A null status, from missing data, hides both
        // separators.
        when (stopEstimationInfo.estimate.data?.status) {
            CrowdingLevel.BufferZoneStart -> {
                topSeparator.visibility = View.VISIBLE
                topSeparator.setText(ResourceIds.buffer_zone_start)
                bottomSeparator.visibility = View.GONE
            }
            CrowdingLevel.SingleBufferZone -> {
                topSeparator.visibility = View.VISIBLE
                topSeparator.setText(ResourceIds.buffer_zone_start)
                bottomSeparator.visibility = View.VISIBLE
            }
            CrowdingLevel.BufferZoneEnd -> {
                topSeparator.visibility = View.GONE
                bottomSeparator.visibility = View.VISIBLE
            }
            CrowdingLevel.BufferZone -> {
                topSeparator.visibility = View.GONE
                bottomSeparator.visibility = View.GONE
            }
            CrowdingLevel.Segmentation -> {
                topSeparator.visibility = View.VISIBLE
                topSeparator.setText(ResourceIds.segmentation)
                bottomSeparator.visibility = View.GONE
            }
            else -> {
                topSeparator.visibility = View.GONE
                bottomSeparator.visibility = View.GONE
            }
        }

        // The nearest-location state takes priority over bus presence, and only that state makes
        // the stop name bold. This overrides the earlier setTextBold call with the same value.
        if (vm.currentPosition) {
            stopBusLayout.setState(StopBusLayout.StopBusState.NearestLocation)
            stopNameLayout.setTextBold(true)
        } else {
            if (busList.isNotEmpty()) {
                stopBusLayout.setState(StopBusLayout.StopBusState.WithBus)
                stopNameLayout.setTextBold(false)
            } else {
                stopBusLayout.setState(StopBusLayout.StopBusState.WithoutBus)
                stopNameLayout.setTextBold(false)
            }
        }
        // Chips show only when there are buses and the bubble is enabled, so setBusIdVisible(true)
        // later cannot reveal an empty list.
        busIdView.visibility =
            if (busList.isEmpty() || vm.displayBubble == false) {
                View.GONE
            } else {
                View.VISIBLE
            }
        val color = if (vm.selected) {
            selectedColor
        } else {
            normalColor
        }
        stopNameLayout.setTextColor(color)

        val previousCrowdingLevel = previous?.getStop()
        val currentCrowdingLevel = vm.getStop()
        // Example: a previous row at BufferZoneStart sets topFlag. A null previous row, the first
        // item, makes the argument true, so setDividerVisible hides the divider. All flags false
        // with a previous row gives false, and the divider shows.
        val topFlag =
            previousCrowdingLevel == CrowdingLevel.BufferZoneStart ||
                    previousCrowdingLevel == CrowdingLevel.SingleBufferZone
        val bottomFlag =
            currentCrowdingLevel == CrowdingLevel.BufferZoneEnd ||
                    currentCrowdingLevel == CrowdingLevel.SingleBufferZone
        val segmentFlag = previousCrowdingLevel == CrowdingLevel.Segmentation

        // The divider is hidden at buffer zone and segment boundaries and on the first item.
        setDividerVisible(!(!topFlag && !bottomFlag && !segmentFlag && previous != null))

        // This reads the subtitle text set by bindTextAndBackground above, so it must stay after that
        // call. A null or empty stop time falls back to the shorter description.
        val accessibleTextStopTime = busIdItemList?.firstOrNull()?.busId
        // Falls back to an empty string if the TextView text is null, so getString never receives
        // null.
        val accessibleTextTitle = subtitleText.text ?: ""
        val accessibleStopName = stop.stopName ?: ""

        itemView.contentDescription =
            if (accessibleTextStopTime?.isNotEmpty() == true) {
                itemView.context.getString(
                    ResourceIds.stop_description_with_bus,
                    accessibleTextTitle,
                    accessibleStopName,
                    accessibleTextStopTime
                )
            } else {
                itemView.context.getString(
                    ResourceIds.stop_description,
                    accessibleTextTitle,
                    accessibleStopName
                )
            }
    }

    /**
     * Performs a full rebind, so listeners, colours and view model state are reapplied exactly as
     * in bind.
     */
    fun update(vm: StopViewModel, previous: StopViewModel?) = bind(vm, previous)

    /**
     * Hiding is unconditional, but showing happens only when the last bound bus list was
     * non-empty.
     */
    fun setBusIdVisible(visible: Boolean) {
        if (visible) {
            if (busList.isNotEmpty()) {
                busIdView.visibility = View.VISIBLE
            }
        } else {
            busIdView.visibility = View.GONE
        }
    }

    /**
     * The flag maps inversely: true hides the divider and false shows it, matching how bind
     * computes its argument.
     */
    fun setDividerVisible(visible: Boolean) {
        divider.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun setListener(onItemClickListener: OnRangeChangeListener) {
        listenerRef = WeakReference(onItemClickListener)
    }

    /**
     * The position check skips clicks on a holder that is no longer bound to an adapter item, such
     * as one being removed.
     */
    override fun onClick(v: View) {
        listenerRef.get()?.let {
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                it.onRangeChanged(bindingAdapterPosition, v.id)
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        listenerRef.get()?.let {
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                it.onRangeCleared(bindingAdapterPosition, v.id)
            }
        }
        // The long click is always consumed, even when no listener is present or the position is
        // invalid, so the view's long click never passes on to other handling.
        return true
    }
}
