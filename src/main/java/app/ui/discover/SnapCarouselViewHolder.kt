/*
 * Shows a PodcastListItem's items as a horizontal carousel nested in the outer list. init sets up
 * the layout manager, the gaps between items and a PagerSnapHelper once. Each bind builds a fresh
 * MyFollowingCarouselAdapter over data.items with the handler from the constructor.
 */
package app.ui.discover

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.discover.adapter.MyFollowingCarouselAdapter
import app.discover.model.PodcastListItem
import app.podcast.nav.ViewIdRes
import app.util.DensityUtil

/**
 * Horizontal carousel list that snaps one page at a time
 */
class SnapCarouselViewHolder(
        itemView: View, private val eventHandler: MyFollowingCarouselAdapter.MyFollowingCarouselEventHandler) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(ViewIdRes.carouselList)

    init {
        recyclerView.layoutManager =
                LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.addItemDecoration(EndSpacingDecoration())
        // Attached only once here: PagerSnapHelper settles each fling so that a single item ends
        // up centered.
        PagerSnapHelper().attachToRecyclerView(recyclerView)
    }

    fun bind(data: PodcastListItem) {
        recyclerView.adapter =
                MyFollowingCarouselAdapter(itemView.context, data.items, eventHandler)
    }

    private class EndSpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State) {
            // Adds an 8 dp gap after every item except the last, so items are separated with no
            // trailing space at the end; when there is no adapter, nothing is added.
            val childAdapterPosition = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter ?: return
            if (childAdapterPosition != adapter.itemCount - 1) {
                outRect.right += DensityUtil.dpToPx(view.context, 8f)
            }
        }
    }
}
