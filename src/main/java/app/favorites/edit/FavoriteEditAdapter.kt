/*
 * Drives the favorites edit list: it holds group or stop items, tracks which ids are checked and
 * lets rows be reordered by dragging a handle. Each holder gets the shared ItemTouchHelper and
 * toggleSelection. A drag calls moveItem, which submits a reordered copy of the list, and when the
 * drag ends the new order goes to the listener's onItemsChanged. Selection changes made through
 * toggleSelection, selectAll or clearSelection call onSelectionUpdated, and callers read the ids
 * with getSelectedIds.
 */
package app.favorites.edit

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.transit.Stop

/**
 * [ListAdapter] for group/stop selection and reorder
 */
class FavoriteEditAdapter(
    selects: Set<Int> = setOf(),
    val listener: SelectionListener? = null
) : ListAdapter<FavoriteEditAdapter.EditItem, RecyclerView.ViewHolder>(ITEM_CALLBACK) {
    private val initialSelects: Set<Int> = selects

    /**
     * This is the working selection of item ids, seeded from the constructor set. getSelectedIds
     * hands out a copy.
     */
    private val selectedIds: MutableSet<Int> = selects.toMutableSet()

    /**
     * Dragging is vertical only. Swipe and long-press drag are off, so a drag starts only from the
     * handle's touch listener in EditViewHolder.
     */
    private val dragCallback = object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.DOWN or ItemTouchHelper.UP,
        0
    ) {
        override fun isItemViewSwipeEnabled() = false

        override fun isLongPressDragEnabled() = false

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            (recyclerView.adapter as? FavoriteEditAdapter)?.moveItem(
                from,
                to
            )
            // Returning true tells ItemTouchHelper the move was accepted, so it keeps tracking the
            // dragged row.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Do nothing
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // IDLE is reached when the dragged row is released, so the listener gets the final
            // order once per drag rather than on every step.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                listener?.onItemsChanged(currentList.toList())
            }
            super.onSelectedChanged(viewHolder, actionState)
        }
    }

    private val touchHelper: Lazy<ItemTouchHelper> = lazy {
        ItemTouchHelper(dragCallback)
    }

    init {
        // Stable ids let RecyclerView keep row identity across reorders and full rebinds.
        setHasStableIds(true)
    }

    /**
     * An Int's hashCode is the Int itself, so the stable id equals the item id.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun getItemViewType(position: Int): Int = getItem(position).viewType

    fun clearSelection() {
        selectedIds.clear()
        notifySelectionChanged()
        // A full rebind makes every checkbox redraw to match the cleared set.
        notifyDataSetChanged()
    }

    fun getSelectedIds(): Set<Int> {
        return selectedIds.toSet()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        touchHelper.value.attachToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        // isLast compares against itemCount, so only the final row takes the bottom border.
        when (item) {
            is FavoriteGroupEditItem ->
                (holder as? GroupViewHolder)?.bind(
                    item = item,
                    isChecked = selectedIds.contains(getItem(position).id),
                    isLast = position == itemCount - 1
                )
            is FavoriteStopEditItem ->
                (holder as? StopViewHolder)?.bind(
                    item = item,
                    isChecked = selectedIds.contains(getItem(position).id),
                    isLast = position == itemCount - 1
                )
        }
    }

    /**
     * Both holder kinds share the one lazily built ItemTouchHelper and report checkbox clicks
     * through toggleSelection.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        when (viewType) {
            EditItem.VIEW_TYPE_GROUP -> GroupViewHolder(
                parent = parent,
                itemTouchHelper = touchHelper.value,
                onItemSelected = ::toggleSelection
            )
            EditItem.VIEW_TYPE_STOP -> StopViewHolder(
                parent = parent,
                itemTouchHelper = touchHelper.value,
                onItemSelected = ::toggleSelection
            )
            else -> throw IllegalStateException("unknown viewType $viewType")
        }

    fun selectAll() {
        // This acts as a toggle. With 3 items and 2 selected, all 3 ids get selected; with all 3
        // selected, the set is emptied.
        val selectAll = selectedIds.size < itemCount
        selectedIds.clear()
        if (selectAll) {
            selectedIds.addAll(currentList.map { it.id })
        }
        notifySelectionChanged()
        notifyDataSetChanged()
    }

    private fun notifySelectionChanged() {
        listener?.onSelectionUpdated()
    }

    private fun moveItem(from: Int, to: Int) {
        // Same-position moves are dropped to skip a needless list submission.
        if (from == to) return

        // This works on a copy because ListAdapter's current list is read-only. For example, [A,
        // B, C] moved from 0 to 2 becomes [B, C, A].
        val newItems = currentList.toMutableList()
        val item = newItems.removeAt(from)
        newItems.add(to, item)
        submitList(newItems)
    }

    private fun toggleSelection(position: Int) {
        // Selection is keyed by item id, not position, so it survives reordering.
        val id = getItem(position).id
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        notifySelectionChanged()
    }

    interface SelectionListener {
        fun onSelectionUpdated()

        fun onItemsChanged(items: List<EditItem>)
    }

    sealed class EditItem(
        val viewType: Int
    ) {
        /**
         * This is the item's position in the list it was built from, and it is part of the content
         * comparison.
         */
        abstract val originalIndex: Int

        abstract val id: Int

        abstract val name: String

        companion object {
            const val VIEW_TYPE_GROUP = 0
            const val VIEW_TYPE_STOP = 1
        }

        abstract fun isSameItem(other: EditItem): Boolean

        abstract fun isContentSameAs(other: EditItem): Boolean
    }

    data class FavoriteGroupEditItem(
        override val originalIndex: Int,
        override val id: Int,
        override val name: String
    ) : EditItem(
        viewType = EditItem.VIEW_TYPE_GROUP
    ) {
        override fun isSameItem(other: EditItem): Boolean =
            other is FavoriteGroupEditItem &&
                id == other.id

        override fun isContentSameAs(other: EditItem): Boolean =
            other is FavoriteGroupEditItem &&
                name == other.name &&
                originalIndex == other.originalIndex
    }

    data class FavoriteStopEditItem(
        override val originalIndex: Int,
        override val id: Int,
        override val name: String,
        val stop: Stop
    ) : EditItem(
        viewType = EditItem.VIEW_TYPE_STOP
    ) {
        /**
         * Two stops match only when both the id and the stop's routeKey agree.
         */
        override fun isSameItem(other: EditItem): Boolean =
            other is FavoriteStopEditItem &&
                id == other.id &&
                stop.routeKey == other.stop.routeKey

        /**
         * Content equality looks at name and originalIndex only, not at the Stop itself.
         */
        override fun isContentSameAs(other: EditItem): Boolean =
            other is FavoriteStopEditItem &&
                name == other.name &&
                originalIndex == other.originalIndex
    }

    companion object {
        /**
         * DiffUtil checks are delegated to each item's own identity and content rules, so items of
         * different kinds never match.
         */
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<EditItem>() {
            override fun areItemsTheSame(
                oldItem: EditItem,
                newItem: EditItem
            ): Boolean = oldItem.isSameItem(newItem)

            override fun areContentsTheSame(
                oldItem: EditItem,
                newItem: EditItem
            ): Boolean = oldItem.isContentSameAs(newItem)
        }
    }
}
