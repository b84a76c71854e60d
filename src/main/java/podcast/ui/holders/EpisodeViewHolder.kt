/*
 * Binds one podcast episode row and routes taps to the listener: the play area calls onPlay, and
 * the rest of the row calls onDetails. bind stores the episode as a view tag that the click
 * handlers read back, so bind must run before any click. The row shows either a playing look, with
 * a progress bar and loader, or an idle look.
 */
package podcast.ui.holders

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import app.discover.model.EpisodeUIModel
import com.yahoo.widget.FujiLoader

import app.podcast.nav.DrawableRes2
import app.podcast.nav.StringRes2
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.util.DensityUtil

/**
 * showSubtitle is read only in init, so it fixes subtitle visibility for the holder's whole life,
 * whatever later binds contain.
 */
class EpisodeViewHolder(itemView: View, private val eventHander: EventListener, showSubtitle: Boolean = true) : RecyclerView.ViewHolder(itemView) {
    interface EventListener {
        fun onPlay(episode: EpisodeUIModel)
        fun onDetails(episode: EpisodeUIModel)
    }

    private val iconView: ImageView = itemView.findViewById(ViewIdRes.episodeImage)
    private val titleView: TextView = itemView.findViewById(ViewIdRes.episodeTitle)
    private val subtitleView: TextView = itemView.findViewById(ViewIdRes.episodeSubtitle)
    private val durationView: TextView = itemView.findViewById(ViewIdRes.episodeDuration)
    private val clickArea: View = itemView.findViewById(ViewIdRes.episodePlayArea)
    private val statusIcon: ImageView = itemView.findViewById(ViewIdRes.episodeStatusIcon)
    private val descriptionView: TextView = itemView.findViewById(ViewIdRes.episodeDescription)
    private val infoView: TextView = itemView.findViewById(ViewIdRes.episodeInfo)
    private val progressBar: ProgressBar = itemView.findViewById(ViewIdRes.episodeProgress)
    private val loader: FujiLoader = itemView.findViewById(ViewIdRes.episodeLoader)

    init {
        subtitleView.visibility = if (showSubtitle) View.VISIBLE else View.GONE
        loader.setColorFilter(PodcastSdk.sConfig.resourcesConfig.accessibilityColor, PorterDuff.Mode.SRC_ATOP)

        // The listeners are attached once and read the tag instead of capturing an episode, so a
        // recycled holder reports whichever episode was bound last.
        clickArea.setOnClickListener {
            val item = itemView.getTag(ViewIdRes.episodeDataTag) as EpisodeUIModel
            eventHander.onPlay(item)
        }
        itemView.setOnClickListener {
            val item = itemView.getTag(ViewIdRes.episodeDataTag) as EpisodeUIModel
            eventHander.onDetails(item)
        }
    }

    fun bind(data: EpisodeUIModel) {
        itemView.setTag(ViewIdRes.episodeDataTag, data)
        // With a URL, the image loader gets a 4 dp value converted to pixels and the placeholder.
        // Without a URL, the placeholder is set directly, so a recycled view doesn't keep an
        // earlier episode's image.
        data.imageUrl?.let {
            PodcastSdk.sConfig.imageLoader.loadImage(it, iconView, DensityUtil.dpToPx(itemView.context, 4f).toFloat(), ResourcesCompat.getDrawable(itemView.resources, DrawableRes2.episodePlaceholder, null))
        }
        if (data.imageUrl == null) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, DrawableRes2.episodePlaceholder, null))
        }
        titleView.text = HtmlCompat.fromHtml(data.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The subtitle falls back to alternateSubtitle, then to an empty string, and is parsed as
        // HTML like the title.
        subtitleView.text = HtmlCompat.fromHtml(data.subtitle ?: data.alternateSubtitle?.let { it } ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        durationView.text = data.durationText
        infoView.text = data.infoText
        // Hidden by default, so only the playing branch shows it, even on a recycled row.
        progressBar.visibility = View.INVISIBLE
        val progress = data.isActive
        // The row needs both isActive and isPlaying for the playing look; an active but paused
        // episode gets the idle look. The loader and the status icon are mutually exclusive,
        // chosen by isLoading.
        if (progress && data.isPlaying) {
            loader.visibility = if (data.isLoading) View.VISIBLE else View.GONE
            statusIcon.setImageResource(DrawableRes2.episodeActiveIcon)
            statusIcon.visibility = if (!data.isLoading) View.VISIBLE else View.GONE
            progressBar.progressTintList = ColorStateList.valueOf(PodcastSdk.sConfig.resourcesConfig.accessibilityColor)
            // The values are whole seconds, truncated: durationMs 125900 and positionMs 61500 give
            // max 125 and progress 61.
            progressBar.max = (data.durationMs / 1000).toInt()
            progressBar.progress = (data.positionMs / 1000).toInt()
            progressBar.visibility = View.VISIBLE
            descriptionView.text = itemView.resources.getString(StringRes2.activeEpisodeLabel)
        } else {
            loader.visibility = View.GONE
            statusIcon.visibility = View.VISIBLE
            // An empty description falls back to defaultDescription.
            descriptionView.text = if (data.description.isEmpty()) data.defaultDescription else data.description
            statusIcon.setImageResource(DrawableRes2.episodeIdleIcon)
        }
    }
}
