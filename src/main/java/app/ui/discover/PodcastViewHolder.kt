/*
 * Carousel item view holder that displays one podcast entry and forwards taps to a
 * PodcastClickListener. bind stores the entry as a view tag under ViewIdRes.podcastTag, and the
 * click listener from init reads it back from that tag. Thumbnail loading, placeholder fallback
 * and HTML text parsing follow the same steps as in PodcastItemViewHolder.
 */
package app.ui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.DrawableRes
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.discover.model.ListEntry
import app.util.DensityUtil

class PodcastViewHolder(
  itemView: View,
  private val clickHandler: PodcastClickListener,
) : RecyclerView.ViewHolder(itemView) {

  interface PodcastClickListener {
    fun onPodcastClick(podcast: ListEntry)
  }

  private val thumbnail: ImageView = itemView.findViewById(ViewIdRes.podcastThumbnail)
  private val titleView: TextView = itemView.findViewById(ViewIdRes.podcastTitle)
  private val subtitleView: TextView = itemView.findViewById(ViewIdRes.podcastSubtitle)

  init {
    itemView.setOnClickListener { view -> onItemClick(view) }
  }

  fun bind(podcast: ListEntry) {
    // The tag is the only place the entry is kept, and it is overwritten on each bind, so a
    // recycled view reports its current entry.
    itemView.setTag(ViewIdRes.podcastTag, podcast)

    PodcastSdk.sConfig.imageLoader.loadImage(
      podcast.imageUrl,
      thumbnail,
      DensityUtil.dpToPx(itemView.context, 8f).toFloat(),
      ResourcesCompat.getDrawable(itemView.resources, DrawableRes.thumbnailPlaceholder, null)
    )
    if (podcast.imageUrl == null) {
      thumbnail.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, DrawableRes.thumbnailPlaceholder, null))
    }

    titleView.text = HtmlCompat.fromHtml(
      podcast.title,
      HtmlCompat.FROM_HTML_MODE_LEGACY
    )

    // The subtitle shows the entry's description, parsed as HTML like the title.
    subtitleView.text = HtmlCompat.fromHtml(
      podcast.description,
      HtmlCompat.FROM_HTML_MODE_LEGACY
    )
  }

  private fun onItemClick(view: View) {
    // The cast is to a non-null type, so a click before any bind, when the tag is absent, throws
    // instead of reporting nothing.
    val podcast = itemView.getTag(ViewIdRes.podcastTag) as ListEntry
    clickHandler.onPodcastClick(podcast)
  }

}
