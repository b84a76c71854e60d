/*
 * Holds the title, bar, bar container and image views of one histogram row, looked up once when
 * the holder is created, so HistogramAdapter can reach them on each bind without searching again.
 */
package app.ui.histogram

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdIds

class HistogramViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView = view.findViewById(IdIds.histogramTitle)
    private val barView: View = view.findViewById(IdIds.histogramBar)
    private val imageView: ImageView = view.findViewById(IdIds.histogramImage)
    private val barContainer: View = view.findViewById(IdIds.histogramBarContainer)

    fun getTitleView(): TextView {
        return titleView
    }

    fun getBarView(): View {
        return barView
    }

    fun getBarContainer(): View {
        return barContainer
    }

    fun getImageView(): ImageView {
        return imageView
    }
}
