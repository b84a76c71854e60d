/*
 * Binds one favorite stop's BusEstimation to a favorites_cell row: route, path, stop, provider,
 * estimation badge and time since update. Clicks and long clicks go to a weakly held
 * OnRangeChangeListener, with the adapter position and the clicked view's id. bindEstimation and
 * bindTime can be called alone for partial updates. bindEstimation stores the last estimation text
 * in the itemView tag, so a row with accessibility focus announces its new description when the
 * text changes.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import app.res.R
import app.settings.AppSettings
import app.settings.TextFormatter
import app.transit.EstimationStatus
import app.ui.core.OnRangeChangeListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import estimation.BusEstimation
import estimation.EstimationChangePayload
import estimation.bindTextAndBackground
import estimation.formatDuration
import java.lang.ref.WeakReference

class FavoritesViewHolder(itemView: View, listener: OnRangeChangeListener) : RecyclerView.ViewHolder(itemView),
    View.OnClickListener, View.OnLongClickListener {
    private val estimationView: TextView by lazy {
        itemView.findViewById(R.id.estimation) as TextView
    }
    private val titleView: TextView by lazy {
        itemView.findViewById(R.id.title) as TextView
    }
    private val subtitleView: TextView by lazy {
        itemView.findViewById(R.id.sub_title) as TextView
    }
    private val priceView: TextView by lazy {
        itemView.findViewById(R.id.price) as TextView
    }
    private val arrivalView: TextView by lazy {
        itemView.findViewById(R.id.arrival) as TextView
    }
    private val timeView: TextView by lazy {
        itemView.findViewById(R.id.time) as TextView
    }
    /**
     * The holder does not keep the listener alive; once the listener is collected, clicks and long
     * clicks are ignored.
     */
    private val listenerRef = WeakReference(listener)

    /**
     * Fills the format string with title, subtitle, price, estimation and arrival, in that order,
     * and uses empty strings for null texts. It must run after those views are set.
     */
    private fun updateContentDescription() {
        itemView.contentDescription = itemView.context.getString(
            R.string.favorites_item_detail_cd,
            titleView.text ?: "",
            subtitleView.text ?: "",
            priceView.text ?: "",
            estimationView.text ?: "",
            arrivalView.text ?: ""
        )
    }

    companion object {
        fun create(parent: ViewGroup, listener: OnRangeChangeListener): FavoritesViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.favorites_cell, parent, false)
            return FavoritesViewHolder(view, listener)
        }
    }

    /**
     * The subtitle must be set before bindEstimation, because the NotExisted case overwrites it
     * with the alert text.
     */
    fun bind(item: BusEstimation) {
        val payload = item.estimate
        val stop = payload.stop
        titleView.text = stop.routeName
        subtitleView.text = stop.pathName
        titleView.requestLayout()
        arrivalView.text = stop.stopName
        priceView.text = TextFormatter.formatProvider(stop.provider)
        bindEstimation(payload)
        bindTime(item.updateTime)
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    fun bindTime(time: Long) {
        val context = timeView.context
        timeView.text = formatDuration(context, time)
    }

    override fun onClick(v: View) {
        val listener = listenerRef.get()
        if (listener != null) {
            // The position is NO_POSITION while the row is being removed or rebound; such clicks
            // are dropped.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            listener.onRangeChanged(bindingAdapterPosition, v.id)
        }
    }

    override fun onLongClick(v: View): Boolean {
        val listener = listenerRef.get()
        if (listener != null) {
            // Returning true consumes the long click even when nothing is forwarded, so no
            // ordinary click follows it.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return true
            listener.onRangeCleared(bindingAdapterPosition, v.id)
        }
        return true
    }

    fun bindEstimation(estimation: EstimationChangePayload) {
        // The flag passed to bindTextAndBackground is true only when AppSettings reports a Chinese
        // locale.
        val isTextEnabled = AppSettings.isChineseLocale()
        estimationView.bindTextAndBackground(estimation, isTextEnabled)
        // INVISIBLE keeps the layout space of the hidden views. The else branch shows them again,
        // because recycled holders may still have them hidden.
        if (estimation.status == EstimationStatus.NotExisted) {
            priceView.visibility = View.INVISIBLE
            timeView.visibility = View.INVISIBLE
            val toast = itemView.context.getString(R.string.toast_no_favorite_alert)
            subtitleView.text = toast
        } else {
            priceView.visibility = View.VISIBLE
            timeView.visibility = View.VISIBLE
        }
        // The tag keeps the last estimation text so changes can be announced
        val previous = itemView.tag as? String
        val next = estimationView.text
        // A null estimation text is stored as an empty string, so the next comparison sees ""
        // rather than null.
        itemView.tag = next ?: ""
        updateContentDescription()

        // An announcement is sent only for the focused row and only when the text changed. For
        // example, a tag of "3 min" and new text "2 min" trigger one; on the first bind the tag is
        // null and counts as "".
        if (itemView.isAccessibilityFocused) {
            val oldText = previous
                ?: ""
            val newText = next ?: ""
            if (oldText != newText) {
                val service = itemView.context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                val accessibilityManager = service as? AccessibilityManager
                if (accessibilityManager != null && accessibilityManager.isEnabled) {
                    // The announcement carries the whole content description, not just the
                    // estimation text.
                    val event = AccessibilityEvent.obtain()
                    event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                    event.className = FavoritesViewHolder::class.java.name
                    event.packageName = itemView.context.packageName
                    event.text.add(itemView.contentDescription)
                    accessibilityManager.sendAccessibilityEvent(event)
                }
            }
        }
    }
}
