/*
 * Draws one horizontal bar per rating histogram entry, sized by that entry's share of total. The
 * question option with the same rating value gives each bar its title and an optional image. The
 * entry equal to highlightRating is drawn fully opaque and may show that image, while the others
 * are faded. Bar widths are set in a posted task, once the container's width is known.
 */
package app.ui.histogram

import kotlin.math.roundToInt
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.extensions.loadUrl
import app.res.DimenIds
import app.res.DrawableIds
import app.res.StringIds
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse

class HistogramAdapter(
    private val items: List<RouteReportResponse.RatingHistograms.Histogram>,
    private val questions: List<RouteReportQuestion.RouteReportQuestionData.Option>,
    private val context: Context,
    private val total: Int?,
    private val highlightRating: Int?
) : RecyclerView.Adapter<HistogramViewHolder>() {
    override fun onBindViewHolder(holder: HistogramViewHolder, i: Int) {
        val item = items[i]
        // Throws NoSuchElementException when no option has the item's ratingValue, so each
        // histogram value needs a matching option.
        val question = questions.first { it.ratingValue == item.ratingValue }
        holder.getTitleView().text = question.alias
        val drawable = ContextCompat.getDrawable(context, DrawableIds.histogramBarBackground)
        // Alpha runs from 0 to 255, so 51 is about 20 percent opacity.
        drawable?.alpha = if (isHighlighted(item)) 255 else 51
        holder.getBarView().setBackground(drawable)

        // Posted so the container width is read after layout; during binding it can still be 0.
        holder.itemView.post {
            val barMaxWidth = holder.getBarContainer().getWidth()
            // The minimum bar width is added to every bar, so a zero count still shows a bar of
            // exactly that width.
            val borderWidth = context.getResources()?.getDimension(DimenIds.histogramBarMinWidth)?.toInt() ?: 0
            val layoutParams = holder.getBarView().getLayoutParams()
            val value = item.count ?: 0
            // A null total divides by 1. A zero total with a non-zero count gives Infinity, not
            // NaN. Example: count 3, total 12 and a 400 px container give weight 0.25, so
            // barMaxWidth * weight is 100.0 before rounding and borderWidth.
            val weight = value.toDouble() / (total ?: 1)
            if (value == 0 || weight.isNaN()) {
                layoutParams.width = borderWidth
                holder.getImageView().visibility = View.GONE
            } else {
                layoutParams.width = (barMaxWidth * weight).roundToInt() + borderWidth
                if (isHighlighted(item) && !question.image.isNullOrEmpty()) {
                    holder.getImageView().visibility = View.VISIBLE
                    holder.getImageView().loadUrl(question.image)
                } else {
                    holder.getImageView().visibility = View.GONE
                }
            }

            holder.getBarView().setLayoutParams(layoutParams)
        }
    }

    /**
     * False when highlightRating is null.
     */
    private fun isHighlighted(item: RouteReportResponse.RatingHistograms.Histogram) = highlightRating?.let { it == item.ratingValue } == true

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): HistogramViewHolder {
        val view = LayoutInflater.from(context).inflate(StringIds.histogramItem, parent, false)
        return HistogramViewHolder(view)
    }
}
