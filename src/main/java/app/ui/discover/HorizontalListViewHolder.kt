/*
 * Hosts a nested horizontal list of play records inside a row of the outer list. The layout
 * manager and spacing are set once in init. Each bind swaps in a new PlayRecordAdapter over
 * data.items and passes on the listener from the constructor, so taps in the inner list reach it.
 */
package app.ui.discover

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.discover.adapter.PlayRecordAdapter
import app.discover.model.ChannelEpisodeList
import app.podcast.nav.ViewIdRes
import app.util.DensityUtil

class HorizontalListViewHolder(itemView: View, private val eventHandler: PlayRecordViewHolder.PlayRecordClickListener) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(ViewIdRes.playRecordList)

    init {
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.addItemDecoration(EdgePaddingDecoration())
    }

    fun bind(data: ChannelEpisodeList) {
        recyclerView.adapter = PlayRecordAdapter(data.items, eventHandler)
    }

    class EdgePaddingDecoration: RecyclerView.ItemDecoration() {

        /**
         * Offsets in dp: 20 before the first item, 12 before each other item, and 20 after the
         * last. With three items the left offsets are 20, 12 and 12, and only the third gets a
         * right offset; a single item gets 20 on both sides.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left += DensityUtil.dpToPx(view.context, 20f)
            } else {
                outRect.left += DensityUtil.dpToPx(view.context, 12f)
            }

            if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                outRect.right += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }

}
