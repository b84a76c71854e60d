/*
 * Shows a section header's title and an optional subtitle. Taps on the subtitle alone, not on the
 * title or the row, are reported to the ItemClickListener together with the bound SectionHeader.
 */
package app.ui.discover

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discover.model.SectionHeader
import app.podcast.nav.ViewIdRes
import app.text.StringUtils

/**
 * The title and subtitle UI
 */
class TitleSubtitleViewHolder(itemView: View, eventHandler: ItemClickListener) : RecyclerView.ViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(ViewIdRes.sectionTitle)
    private val subtitle: TextView = itemView.findViewById(ViewIdRes.sectionSubtitle)

    init {
        // The header is read from the row's tag at click time, so this single listener reports the
        // item from the latest bind; a row without the tag ignores the tap.
        subtitle.setOnClickListener { view ->
            val data = itemView.getTag(ViewIdRes.uiModelTag) as? SectionHeader
            data?.let {
                eventHandler.onItemClick(view.context, im = data)
            }
        }
    }

    fun bind(data: SectionHeader) {
        itemView.setTag(ViewIdRes.uiModelTag, data)

        title.text = data.title
        // A null or blank subtitle hides the view. The elvis branch runs only in that case,
        // because let returns Unit, not null, after showing the subtitle.
        data.subtitle?.takeIf { !StringUtils.isBlank(it) }?.let {
            subtitle.text = data.subtitle
            subtitle.visibility = View.VISIBLE
        } ?: kotlin.run {
            subtitle.visibility = View.GONE
        }
    }

    interface ItemClickListener {

        fun onItemClick(context: Context, im: SectionHeader)
    }
}
