/*
 * View holder that shows a channel's podcasts in a two-column grid. The layout manager, a
 * GridChannelListAdapter tied to the click handler, and the spacing decoration are installed once
 * in init. bind only submits the channel's podcast list to that same adapter.
 */
package app.ui.discover

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.discover.adapter.GridChannelListAdapter
import app.podcast.nav.LayoutRes
import app.podcast.nav.ViewIdRes
import app.discover.model.ChannelUIModel
import app.util.DensityUtil

class GridChannelViewHolder(
  itemView: View,
  private val eventHandler: PodcastItemViewHolder.OnPodcastClickListener
) : RecyclerView.ViewHolder(itemView) {

  private val recyclerView: RecyclerView = itemView.findViewById(ViewIdRes.gridChannelList)

  init {
    recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
    recyclerView.adapter = GridChannelListAdapter(eventHandler)
    recyclerView.addItemDecoration(GridSpacingDecoration())
  }

  fun bind(channel: ChannelUIModel) {
    // The cast relies on init having installed a GridChannelListAdapter, so replacing the adapter
    // elsewhere makes this throw.
    val adapter = recyclerView.adapter as GridChannelListAdapter
    adapter.submitList(channel.podcasts)
  }

  private class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      // Even positions form the left column (20 dp outer left, 6 dp inner right), and odd
      // positions mirror that, giving a 12 dp gap between columns. A position of -1 gives -1 % 2 =
      // -1 and takes the odd branch.
      if (parent.getChildAdapterPosition(view) % 2 == 0) {
        outRect.left += DensityUtil.dpToPx(view.context, 20f)
        outRect.right += DensityUtil.dpToPx(view.context, 6f)
      } else {
        outRect.left += DensityUtil.dpToPx(view.context, 6f)
        outRect.right += DensityUtil.dpToPx(view.context, 20f)
      }
    }
  }

  companion object {
    fun create(parent: ViewGroup, eventHandler: PodcastItemViewHolder.OnPodcastClickListener)
        : GridChannelViewHolder {
      // The view is inflated with the parent for layout params but not attached, because
      // RecyclerView adds item views itself.
      return GridChannelViewHolder(
        itemView = LayoutInflater.from(parent.context).inflate(
          LayoutRes.gridChannel,
          parent,
          false
        ),
        eventHandler
      )
    }
  }

}
