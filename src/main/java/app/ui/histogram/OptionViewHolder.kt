/*
 * Row holder for DraggableAdapter that inflates its own layout, shows a title and subtitle, and
 * starts a drag with the adapter's ItemTouchHelper when its handle is touched.
 */
package app.ui.histogram

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.res.IdIds
import app.res.StringIds

/**
 * The touch listener never calls performClick, which this lint check would flag.
 */
@SuppressLint("ClickableViewAccessibility")
class OptionViewHolder(parent: ViewGroup, itemTouchHelper: ItemTouchHelper) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.getContext()).inflate(StringIds.optionItem, parent, false)
) {

    private val titleView: TextView = itemView.findViewById(IdIds.optionTitle)
    private val subtitleView: TextView = itemView.findViewById(IdIds.optionSubtitle)
    private val handle: ImageView = itemView.findViewById(IdIds.dragHandle)

    fun getSubtitleView(): TextView = subtitleView

    fun getTitleView(): TextView = titleView

    init {
        handle.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // Starting on ACTION_DOWN begins the drag at once, without a long press; returning
                // true consumes the touch.
                itemTouchHelper.startDrag(this)
                true
            } else {
                false
            }
        }
    }

    fun bind(title: String, subtitle: String) {
        titleView.text = title
        subtitleView.text = subtitle
    }
}
