/*
 * Pages through followed items two at a time, with each page shown by a DualCardViewHolder whose
 * item and see-all clicks go to the MyFollowingCarouselEventHandler.
 */
package app.discover.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.follow.FollowDbItem
import app.podcast.nav.LayoutRes
import app.ui.discover.DualCardViewHolder
import app.util.DensityUtil
import app.util.getScreenWidth

class MyFollowingCarouselAdapter(
    context: Context,
    private val items: List<FollowDbItem>,
    val eventHandler: MyFollowingCarouselEventHandler
) : RecyclerView.Adapter<DualCardViewHolder>() {

    /**
     * This is the screen width minus 60 dp, converted to pixels, and every page except the last is
     * given it.
     */
    private val itemWidth: Int =
        getScreenWidth(context) - DensityUtil.dpToPx(context, 60.0f)

    // Each page shows two items
    override fun getItemCount(): Int {
        // The count rounds up: 5 items give 2 + 1 = 3 pages, and no items give 0.
        val haftCount = items.size / 2
        return haftCount + (items.size % 2)
    }

    override fun onBindViewHolder(holder: DualCardViewHolder, position: Int) {
        val item1 = items[position * 2]
        // On an odd-length list the last page has only one item; for example, page 2 of 5 items
        // shows item 4 alone.
        val item2 = if (position * 2 + 1 < items.size) {
            items[position * 2 + 1]
        } else {
            null
        }
        // Only on the page at position 4, and only when it has a second item, that item is
        // replaced by a see-all card. With 10 items, page 4 shows item 8 and see-all instead of
        // item 9.
        val showSeeAll = position == 4 && item2 != null
        holder.bind(
            item1,
            if (showSeeAll) {
                null
            } else {
                item2
            },
            showSeeAll,
            if (position == itemCount -1) {
                -1
            } else {
                itemWidth
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DualCardViewHolder =
        DualCardViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.dualCard, parent, false),
            { context, item -> eventHandler.onItemClick(context, item.id, item.displayName ?: "") },
            { context -> eventHandler.onSeeAllClick(context)}
        )

    interface MyFollowingCarouselEventHandler {
        fun onItemClick(context: Context, id: String, displayName: String)
        fun onSeeAllClick(context: Context)
    }

    companion object
}
