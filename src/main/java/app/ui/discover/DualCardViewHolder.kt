/*
 * Shows one or two follow cards side by side with an optional footer, and sends card taps and
 * footer-button taps to the callbacks given at construction. Views are looked up once, and bind
 * fills them for each list position. A click finds its FollowDbItem through a view tag that bind
 * sets, so the listeners installed in init stay correct as the holder is recycled for other items.
 */
package app.ui.discover

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.follow.FollowDbItem
import app.podcast.nav.ViewIdRes
import app.resources.PodcastSdk

class DualCardViewHolder(
        view: View,
        onItemClicked: (Context, FollowDbItem) -> Unit,
        onFooterButtonClicked: (Context) -> Unit) : RecyclerView.ViewHolder(view) {
    /**
     * Both cards use the same child IDs, so each card's children are looked up inside that card; a
     * lookup from the root would return the first match for both.
     */
    private val firstCard: ViewGroup = view.findViewById(ViewIdRes.firstCard)
    private val firstImage: ImageView = firstCard.findViewById(ViewIdRes.cardImage)
    private val firstTitle: TextView = firstCard.findViewById(ViewIdRes.cardTitle)
    private val firstSubtitle: TextView = firstCard.findViewById(ViewIdRes.cardSubtitle)

    private val secondCard: ViewGroup = view.findViewById(ViewIdRes.secondCard)
    private val secondImage: ImageView = secondCard.findViewById(ViewIdRes.cardImage)
    private val secondTitle: TextView = secondCard.findViewById(ViewIdRes.cardTitle)
    private val secondSubtitle: TextView = secondCard.findViewById(ViewIdRes.cardSubtitle)

    private val footer: ViewGroup = view.findViewById(ViewIdRes.cardFooter)

    init {
        view.findViewById<View>(ViewIdRes.cardFooterButton)
            .setOnClickListener { onFooterButtonClicked.invoke(it.context) }
        // These listeners are set once, and each reads its item from the tag at click time, so a
        // card whose tag is null (the hidden second card) ignores taps.
        arrayOf(firstCard, secondCard).forEach {
            it.setOnClickListener { view ->
                val followDbItem = view.getTag(ViewIdRes.uiModelTag) as? FollowDbItem
                if (followDbItem != null) {
                    onItemClicked.invoke(view.context, followDbItem)
                }
            }
        }
    }

    fun bind(firstItem: FollowDbItem, secondItem: FollowDbItem?, showFooter: Boolean, width: Int) {
        PodcastSdk.sConfig.imageLoader
                .loadImage(firstItem.imageUrl, firstImage, firstImage.layoutParams.width / 2f)
        // A null displayName gives an empty title; the name is parsed as HTML, so tags and
        // entities are rendered rather than shown literally.
        firstTitle.text = HtmlCompat.fromHtml(firstItem.displayName ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        firstSubtitle.text = firstItem.alias
        firstCard.setTag(ViewIdRes.uiModelTag, firstItem)
        // A recycled holder keeps the tag and visibility from its previous item, so both branches
        // set them; without the null tag, a hidden card could still hold the old item.
        if (secondItem == null) {
            secondCard.setTag(ViewIdRes.uiModelTag, null)
            secondCard.visibility = View.GONE
        } else {
            PodcastSdk.sConfig.imageLoader
                    .loadImage(secondItem.imageUrl, secondImage, secondImage.layoutParams.width / 2f)
            secondTitle.text =
                    HtmlCompat.fromHtml(secondItem.displayName ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            secondSubtitle.text = secondItem.alias
            secondCard.setTag(ViewIdRes.uiModelTag, secondItem)
            secondCard.visibility = View.VISIBLE
        }
        footer.visibility = if (showFooter) View.VISIBLE else View.GONE
        // Overrides the whole row's layout width with the caller's value in pixels on every bind.
        itemView.layoutParams.width = width
    }
}
