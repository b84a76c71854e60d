/*
 * Lists bus estimations for one favorites group, configuring its own layout manager, adapter and
 * divider decoration in init. submitEstimations hands a new list to a ListAdapter that matches
 * items by stop identity and sends small change payloads instead of full rebinds. Range callbacks
 * look up the estimation at the start of the range and forward it, with the group number, to the
 * hosting context if that context implements FavoriteActionListener.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import estimation.BusEstimation
import estimation.EstimationChangePayload
import app.extensions.getDimensionPx
import app.res.DimenIds
import app.res.DrawableIds
import app.ui.core.OnRangeChangeListener

/**
 * group is passed back with every listener callback so one host can tell several lists apart.
 */
class FavoritesRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val group: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr), OnRangeChangeListener {

    init {
        // -1 is MATCH_PARENT for both width and height.
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        // With clipping off, children and decorations may draw into the padding area.
        clipChildren = false
        clipToPadding = false
        layoutManager = LinearLayoutManager(context)
        adapter = FavoritesAdapter(this)
        addItemDecoration(DividerDecoration(context))
        // No item animator, so updated rows change in place without change animations.
        itemAnimator = null
    }

    /**
     * Lists are ignored if the adapter has been replaced by one of another type.
     */
    fun submitEstimations(estimations: List<BusEstimation>) {
        val adapter = adapter
        if (adapter is FavoritesAdapter) {
            adapter.submitList(estimations)
        }
    }

    override fun onRangeChanged(from: Int, to: Int) {
        // from must be a valid index: with 3 items, from = 3 returns early. Nothing is sent if the
        // context does not implement FavoriteActionListener.
        if (adapter == null || (adapter?.itemCount ?: 0) <= from) return
        (adapter as? FavoritesAdapter)?.currentList?.getOrNull(from)?.let { estimation ->
            (context as? FavoriteActionListener)?.onEstimationSelected(group, estimation)
        }
    }

    /**
     * Same guard and lookup as onRangeChanged, but reports onEstimationChanged.
     */
    override fun onRangeCleared(from: Int, to: Int) {
        if (adapter == null || (adapter?.itemCount ?: 0) <= from) return
        (adapter as? FavoritesAdapter)?.currentList?.getOrNull(from)?.let { estimation ->
            (context as? FavoriteActionListener)?.onEstimationChanged(group, estimation)
        }
    }

    /**
     * Draws a divider above every item except the first, in the gap that getItemOffsets reserves.
     */
    class DividerDecoration(context: Context) : ItemDecoration() {
        /**
         * If the drawable cannot be loaded, the gap is zero and onDraw draws nothing.
         */
        private val divider by lazy {
            ContextCompat.getDrawable(context, DrawableIds.listDivider)
        }
        private val inset by lazy {
            getDimensionPx(DimenIds.dividerInset, context)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val pos = parent.getChildAdapterPosition(view)
            if (pos == NO_POSITION) return
            val adapter = (parent.adapter ?: return)
            if (adapter.itemCount <= 0) return
            // Only rows after the first get a top gap equal to the divider's height; the first row
            // gets none.
            if (pos > 0) {
                val height = divider?.intrinsicHeight ?: 0
                outRect.set(0, height, 0, 0)
            } else {
                outRect.setEmpty()
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: State) {
            val divider = divider ?: return
            for (child: View in parent.children) {
                val pos = parent.getChildAdapterPosition(child)
                if (pos > 0) {
                    canvas.save()
                    // The divider spans the parent's width minus the inset on each side and ends
                    // at the child's top edge.
                    val left: Int = parent.left + inset
                    val right: Int = parent.right - inset
                    val top: Int = child.top - divider.intrinsicHeight
                    val bottom: Int = child.top
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }

    interface FavoriteActionListener {
        fun onEstimationSelected(group: Int, estimation: BusEstimation)

        fun onEstimationChanged(group: Int, estimation: BusEstimation)
    }

    /**
     * The range listener is passed to every view holder it creates.
     */
    private class FavoritesAdapter(onItemClickListener: OnRangeChangeListener) :
        ListAdapter<BusEstimation, ViewHolder>(DIFF_CALLBACK) {
        private val listener = onItemClickListener

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            FavoritesViewHolder.create(parent, listener)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is FavoritesViewHolder) {
                holder.bind(getItem(position))
            }
        }

        /*
         * Here for dealing with change payload, we want to make the processing light weight so we will listen to the major changed field, instead of
         * changes the whole bus estimation as payload.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
            // An empty payload list means a full rebind; otherwise only the changed parts are
            // updated.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                when (holder) {
                    is FavoritesViewHolder -> {
                        // Payloads are applied in order, so the latest one wins. An unknown
                        // payload type is ignored.
                        for (payload in payloads) {
                            when (payload) {
                                is Long -> holder.bindTime(payload)
                                is EstimationChangePayload -> holder.bindEstimation(payload)
                            }
                        }
                    }
                }
            }
        }

        companion object {
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<BusEstimation>() {
                // Identity is route key, stop id and path id, so a new estimate for the same stop
                // updates the existing row instead of replacing it.
                override fun areItemsTheSame(oldItem: BusEstimation, newItem: BusEstimation): Boolean = oldItem.estimate.stop.routeKey == newItem.estimate.stop.routeKey &&
                    oldItem.estimate.stop.stopId == newItem.estimate.stop.stopId &&
                    oldItem.estimate.stop.pathId == newItem.estimate.stop.pathId

                // Contents match only when route, stop and path names, update time, status and
                // remaining seconds are all equal.
                override fun areContentsTheSame(oldItem: BusEstimation, newItem: BusEstimation): Boolean {
                    if (oldItem.estimate.stop.routeName == newItem.estimate.stop.routeName) {
                        if (oldItem.estimate.stop.stopName == newItem.estimate.stop.stopName) {
                            if (oldItem.estimate.stop.pathName == newItem.estimate.stop.pathName) {
                                if (oldItem.updateTime == newItem.updateTime) {
                                    if (oldItem.estimate.status == newItem.estimate.status) {
                                        if (oldItem.estimate.remainingSeconds == newItem.estimate.remainingSeconds) {
                                            return true
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return false
                }

                // Status or remaining-time changes send the whole new estimate; a change in update
                // time alone sends just that time. Example: same status, remaining 120 becomes 60,
                // so the estimate is sent.
                override fun getChangePayload(oldItem: BusEstimation, newItem: BusEstimation): Any? = if (oldItem.estimate.status != newItem.estimate.status) {
                    newItem.estimate
                } else if (oldItem.estimate.remainingSeconds != newItem.estimate.remainingSeconds) {
                    newItem.estimate
                } else if (oldItem.updateTime != newItem.updateTime) {
                    newItem.updateTime
                } else {
                    // Reached only when the names differ; the default null payload triggers a full
                    // rebind.
                    super.getChangePayload(oldItem, newItem)
                }
            }
        }
    }
}
