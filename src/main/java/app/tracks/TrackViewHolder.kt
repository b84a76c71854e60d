/*
 * Binds one track row. The title and subtitle are rendered from HTML, the track image is loaded
 * through the PodcastSdk image loader, and taps on the subtitle are reported to
 * OnTrackClickListener. Successful image loads pass the bitmap to OnImageLoadListener. Both
 * listeners are supplied by whoever creates the holder.
 */
package app.tracks

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import app.episodes.EpisodeUIModel
import app.podcast.nav.DrawableRes2
import app.podcast.nav.ViewIdRes
import app.resources.ImageLoader
import app.resources.PodcastSdk
import app.util.DensityUtil

class TrackViewHolder(
    itemView: View,
    private val clickListener: OnTrackClickListener,
    private val loadListener: OnImageLoadListener
) : RecyclerView.ViewHolder(itemView) {


    private val imageView: ImageView = itemView.findViewById<ImageView>(ViewIdRes.trackImage)
    private val titleView: TextView = itemView.findViewById<TextView>(ViewIdRes.trackTitle)
    private val subtitleView: TextView = itemView.findViewById<TextView>(ViewIdRes.trackSubtitle)

    fun bind(track: EpisodeUIModel) {

        titleView.text = HtmlCompat.fromHtml(track.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
        subtitleView.text = HtmlCompat.fromHtml(track.subtitle ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        val placeholder = itemView.resources.getDrawable(DrawableRes2.placeholder)
        val imageLoader = PodcastSdk.config.imageLoader
        // The loader gets the 8 dp value converted through DensityUtil for this view's context,
        // the placeholder drawable, and a listener that forwards only successes.
        imageLoader.loadImage(track.imageUrl, imageView,
            DensityUtil.dpToPx(itemView.context, 8f).toFloat(), placeholder, loadListener = object: ImageLoader.ImageLoadListener {
                override fun onLoadSucceeded(view: ImageView?, drawable: Bitmap) {
                    loadListener.onImageLoaded(drawable)
                }
                // Failures are not reported to loadListener.
                override fun onLoadFailed(view: ImageView?, e: Throwable?) {
                }

            })
        // Set on every bind because holders are recycled. The lambda captures this track, so a
        // reused holder reports the track it now shows.
        subtitleView.setOnClickListener { clickListener.onTrackClick(track) }
    }

    interface OnTrackClickListener {
        fun onTrackClick(track: EpisodeUIModel)
    }

    interface OnImageLoadListener {
        fun onImageLoaded(bitmap: Bitmap)
    }
}
