/*
 * Shows one play record as an image, a title and a subtitle. bind stores the item as a view tag.
 * The click listener set once in init reads that tag and hands the item to the
 * PlayRecordClickListener, so bind must run before the row is tapped.
 */
package app.ui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.discover.model.ChannelEpisodeItem
import app.podcast.nav.DrawableRes2
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.util.DensityUtil

class PlayRecordViewHolder(itemView: View, private val eventHandler: PlayRecordClickListener) : RecyclerView.ViewHolder(itemView) {

    private val icon: ImageView = itemView.findViewById(ViewIdRes.playRecordImage)
    private val title: TextView = itemView.findViewById(ViewIdRes.playRecordTitle)
    private val subtitle: TextView = itemView.findViewById(ViewIdRes.playRecordSubtitle)

    init {
        itemView.setOnClickListener {
            val data = it.getTag(ViewIdRes.uiModelTag) as ChannelEpisodeItem
            eventHandler.onPlayRecordClick(data)
        }
    }

    fun bind(data: ChannelEpisodeItem) {
        itemView.setTag(ViewIdRes.uiModelTag, data)

        // The placeholder drawable is passed to the loader as well, along with 8 dp run through
        // DensityUtil.dpToPx as the third argument.
        PodcastSdk.sConfig.imageLoader.loadImage(data.imageUrl, icon, DensityUtil.dpToPx(itemView.context, 8f).toFloat(), ResourcesCompat.getDrawable(itemView.resources, DrawableRes2.imagePlaceholder, null))
        // When imageUrl is null, the placeholder is also set on the view directly after the loader
        // call, whatever the loader did with the null URL.
        if (data.imageUrl == null) {
            icon.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, DrawableRes2.imagePlaceholder, null))
        }
        // Title and subtitle are parsed as HTML, so tags and entities in them are rendered rather
        // than shown literally.
        title.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        subtitle.text = HtmlCompat.fromHtml(data.subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    interface PlayRecordClickListener {

        fun onPlayRecordClick(item: ChannelEpisodeItem)
    }
}
