package app.tracks

import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView
import app.episodes.EpisodeUIModel
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk
import app.util.LinkAwareMovementMethod

class TrackInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val descriptionView: TextView = itemView.findViewById<TextView>(ViewIdRes.trackDescription)
    private val detailView: TextView = itemView.findViewById<TextView>(ViewIdRes.trackDetail)

    fun bind(track: EpisodeUIModel) {
        // HTML is parsed first so that plain web addresses in the text can then be turned into
        // links.
        descriptionView.text = HtmlCompat.fromHtml(track.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        descriptionView.linksClickable = true
        LinkifyCompat.addLinks(descriptionView, Linkify.WEB_URLS)
        // Without a movement method the link spans would not respond to taps.
        descriptionView.movementMethod = UrlClickHandler()
        detailView.text = track.detail
    }

    /**
     * Link taps go to the SDK navigator's handleUrl.
     */
    class UrlClickHandler : LinkAwareMovementMethod() {
        override fun onLinkClicked(url: String) {
            PodcastSdk.config.navigator.handleUrl(url)
        }
    }
}
