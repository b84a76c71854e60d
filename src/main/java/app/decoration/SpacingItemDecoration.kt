package app.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An [RecyclerView.ItemDecoration] that adds spacing between items of a RecyclerView.
 *
 * @param firstSpacing The spacing for the first item
 * @param spacing The spacing in between items
 * @param lastSpacing The spacing for last item
 */
@Suppress("SameParameterValue")
class SpacingItemDecoration @JvmOverloads constructor(
    private val firstSpacing: Int = 0,
    private val spacing: Int = 0,
    private val lastSpacing: Int = 0
) : RecyclerView.ItemDecoration() {
    /**
     * Sets only left and right offsets, so items get horizontal gaps only. Example with (16, 8,
     * 24) and 3 items: left offsets 16, 8, 8, and the last item also gets right 24.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // NO_POSITION (e.g. a view being removed) leaves outRect untouched.
        if (itemPosition == RecyclerView.NO_POSITION) {
            return
        }

        val itemCount = parent.adapter?.itemCount ?: 0
        if (itemCount <= 0) {
            return
        }

        when {
            // A single item is both first and last, so it takes both edge spacings.
            itemCount == 1 -> outRect.set(firstSpacing, 0, lastSpacing, 0)
            itemPosition == 0 -> outRect.set(firstSpacing, 0, 0, 0)
            itemPosition == itemCount - 1 -> outRect.set(spacing, 0, lastSpacing, 0)
            else -> outRect.set(spacing, 0, 0, 0)
        }
    }
}
