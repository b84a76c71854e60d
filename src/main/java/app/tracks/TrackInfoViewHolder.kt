/*
 * Fills a track detail row. The description is turned from HTML into clickable text that keeps its
 * own anchors and also links bare web addresses. Taps on any link go to the PodcastSdk navigator
 * through UrlClickHandler.
 */
package app.tracks

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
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
        // links. Linkify drops the existing link spans, so the HTML's own anchors are put back.
        val description = SpannableString(HtmlCompat.fromHtml(track.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY))
        // Each anchor is recorded with its start and end offsets before Linkify runs, because
        // those offsets are needed to reattach it afterwards.
        val anchors = description.getSpans(0, description.length, URLSpan::class.java)
            .map { Triple(it, description.getSpanStart(it), description.getSpanEnd(it)) }
        LinkifyCompat.addLinks(description, Linkify.WEB_URLS)
        anchors.forEach { (span, start, end) -> description.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        descriptionView.text = description
        descriptionView.linksClickable = true
        descriptionView.movementMethod = UrlClickHandler()
        detailView.text = track.detail
    }

    class UrlClickHandler : LinkAwareMovementMethod() {
        /**
         * Hands the tapped link's url to the configured navigator.
         */
        override fun onLinkClicked(url: String) {
            PodcastSdk.config.navigator.handleUrl(url)
        }
    }
}
