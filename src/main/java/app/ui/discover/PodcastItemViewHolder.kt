/*
 * List item view holder that shows one podcast entry's thumbnail, title and description and
 * reports taps to an OnPodcastClickListener. bind stores the entry in a lateinit field, and the
 * click listener installed in init reads that field back. bind must therefore run before the item
 * can be clicked, because a click before the first bind throws on the uninitialized field. The
 * companion create inflates the item layout for a parent RecyclerView.
 */
package app.ui.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.DrawableRes
import app.podcast.nav.LayoutRes
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.discover.model.ListEntry
import app.util.DensityUtil

class PodcastItemViewHolder(
  itemView: View,
  private val eventHandler: OnPodcastClickListener
) : RecyclerView.ViewHolder(itemView) {

  interface OnPodcastClickListener {
    fun onPodcastClick(podcast: ListEntry)
  }

  private val thumbnail: ImageView = itemView.findViewById(ViewIdRes.podcastItemThumbnail)
  private val titleView: TextView = itemView.findViewById(ViewIdRes.podcastItemTitle)
  private val descriptionView: TextView = itemView.findViewById(ViewIdRes.podcastItemDescription)

  /**
   * Replaced on every bind, so a recycled holder reports the entry it currently shows.
   */
  private lateinit var podcast: ListEntry

  init {
    itemView.setOnClickListener { view -> onItemClick(view) }
  }

  fun bind(podcast: ListEntry) {
    this.podcast = podcast

    // The loader receives the URL, the target view, an 8 dp value converted to pixels, and the
    // placeholder drawable.
    PodcastSdk.sConfig.imageLoader.loadImage(
      podcast.imageUrl,
      thumbnail,
      DensityUtil.dpToPx(itemView.context, 8f).toFloat(),
      ResourcesCompat.getDrawable(itemView.resources, DrawableRes.thumbnailPlaceholder, null)
    )
    // This runs after the loader call, so a null URL still leaves the placeholder set on the view
    // at this point.
    if (podcast.imageUrl == null) {
      thumbnail.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, DrawableRes.thumbnailPlaceholder, null))
    }

    // Legacy-mode HTML parsing turns markup and entities in feed text into styled text, so &amp;
    // shows as & and tags are not displayed raw.
    titleView.text = HtmlCompat.fromHtml(podcast.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
    descriptionView.text = HtmlCompat.fromHtml(podcast.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
  }

  private fun onItemClick(view: View) {
    eventHandler.onPodcastClick(podcast)
  }

  companion object {
    fun create(parent: ViewGroup, eventHandler: OnPodcastClickListener): PodcastItemViewHolder {
      return PodcastItemViewHolder(
        itemView = LayoutInflater.from(parent.context).inflate(
          LayoutRes.podcastItem,
          parent,
          false
        ),
        eventHandler
      )
    }
  }

}
