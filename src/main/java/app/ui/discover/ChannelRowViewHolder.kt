/*
 * Row view holder for a horizontally scrolling list of podcasts. The init block installs the
 * horizontal layout manager, spacing decoration and scroll listener once per holder. Each bind
 * then swaps in a new ChannelListAdapter built from the carousel item's podcasts, wired to the
 * shared click handler.
 */
package app.ui.discover

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.discover.adapter.ChannelListAdapter
import app.podcast.nav.ViewIdRes
import app.discover.model.CarouselItem
import app.util.DensityUtil

class ChannelRowViewHolder(
  itemView: View,
  private val clickHandler: PodcastViewHolder.PodcastClickListener,
  val channelsHandler: OnListScrolledListener
) : RecyclerView.ViewHolder(itemView) {


  private val recyclerView: RecyclerView = itemView.findViewById(ViewIdRes.channelList)

  init {
    recyclerView.layoutManager = LinearLayoutManager(
      itemView.context,
      LinearLayoutManager.HORIZONTAL,
      false
    )
    recyclerView.addItemDecoration(HorizontalSpacingDecoration())
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Any nonzero dx or dy triggers the callback, so it fires on each scroll step wherever the
        // list is positioned.
        if (dx != 0 || dy != 0) {
          channelsHandler.onScrolledToEnd()
        }
      }
    })
  }

  fun bind(channel: CarouselItem) {
    // A new adapter is created on every bind rather than updating an existing one.
    recyclerView.adapter = ChannelListAdapter(
      channel.podcasts,
      clickHandler
    )
  }

  class HorizontalSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {

      // The first item gets a 20 dp leading inset and every other item gets 12 dp before it. A
      // one-item list gets 20 dp on both sides.
      if (parent.getChildAdapterPosition(view) == 0) {
        outRect.left += DensityUtil.dpToPx(view.context, 20f)
      } else {
        outRect.left += DensityUtil.dpToPx(view.context, 12f)
      }

      val position = parent.getChildAdapterPosition(view)
      val adapter = parent.adapter
      // The non-null assertion requires an adapter to be attached, which holds once bind has run.
      if (position == adapter!!.itemCount - 1) {
        outRect.right += DensityUtil.dpToPx(view.context, 20f)
      }

    }
  }

  interface OnListScrolledListener {
    fun onScrolledToEnd()
  }
}
