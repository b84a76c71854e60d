/*
 * Shows a reorderable list whose items the user drags by a handle. The ItemTouchHelper built with
 * DragCallback is attached when the adapter joins a RecyclerView and is handed to each
 * OptionViewHolder, whose handle starts the drag. Each move step reaches moveItem, which reorders
 * the list in place, notifies the view and calls onItemsChanged. Subclasses supply the title and
 * subtitle text for each position.
 */
package app.ui.histogram

import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

abstract class DraggableAdapter<T>(private val items: List<T>) : RecyclerView.Adapter<OptionViewHolder>() {

    private val itemTouchHelper = ItemTouchHelper(DragCallback())

    fun getItems(): List<T> = items

    override fun getItemCount(): Int = items.size

    fun getItem(position: Int): T = items[position]

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(getTitleAt(position), getSubtitleAt(position))
    }

    abstract fun getTitleAt(position: Int): String

    abstract fun getSubtitleAt(position: Int): String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        return OptionViewHolder(parent, itemTouchHelper)
    }

    /**
     * Hook called after each move; the default does nothing.
     */
    open fun onItemsChanged() {  }

    /**
     * items must accept set calls, since Collections.swap writes through the List. Example: moving
     * from 1 to 3 swaps 1 with 2, then 2 with 3, so the item ends at 3 and the two items after it
     * shift up by one.
     */
    fun moveItem(from: Int, to: Int) {
        // Bubble the moved item step by step towards its target position
        if (from < to) {
            for (i in from until to) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in from downTo to + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(from, to)
        onItemsChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private class DragCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            (recyclerView.adapter as? DraggableAdapter<*>)?.moveItem(from, to)
            // Returns true even when the adapter is not a DraggableAdapter, so ItemTouchHelper
            // treats the move as done either way.
            return true
        }


        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {  }

        /**
         * Long-press drag is off, so a drag starts only through startDrag from the handle.
         */
        override fun isLongPressDragEnabled() = false

        override fun isItemViewSwipeEnabled() = false
    }
}
