/*
 * Binds a search podcast result to a card row. The cover is loaded through the SDK's configured
 * image loader with a placeholder, and the title and artist are rendered from HTML. A click
 * anywhere on the row calls onClick with this holder.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.DrawableRes2
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.util.DensityUtil
import search.ui.SearchPodcastUIModel

class CardViewHolder(
    itemView: View,
    onClick: (CardViewHolder) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    private val image: ImageView = itemView.findViewById(ViewIdRes.image)
    private val title: TextView = itemView.findViewById(ViewIdRes.title)
    private val subtitle: TextView = itemView.findViewById(ViewIdRes.subtitle)

    init {
        // The listener passes the holder, not the data, so the caller must look up the current
        // item itself.
        itemView.setOnClickListener { onClick(this) }
    }

    fun bind(data: SearchPodcastUIModel) {
        PodcastSdk.sConfig.imageLoader.loadImage(
            data.cover,
            image,
            DensityUtil.dpToPx(itemView.context, 8f).toFloat(),
            ResourcesCompat.getDrawable(itemView.resources, DrawableRes2.placeholder, null)
        )

        // Legacy mode parses tags and entities, so markup in titles is rendered rather than shown
        // raw.
        title.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        subtitle.text = HtmlCompat.fromHtml(data.artistName, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
