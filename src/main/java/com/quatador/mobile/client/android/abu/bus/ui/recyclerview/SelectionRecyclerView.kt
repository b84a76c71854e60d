/*
 * A single-choice list holding its own copy of the strings and the index of the chosen row. The
 * adapter binds each row to the platform single-choice layout. A click on a row moves the
 * selection there and rebinds every row, so only one row stays checked.
 */
package com.quatador.mobile.client.android.abu.bus.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A single-choice list of texts; selectPos is the chosen row, or null when none is chosen.
 */
class SelectionRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val items = mutableListOf<String>()

    var selectPos: Int? = null
        /**
         * Changed only by setItems or a row click.
         */
        private set

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = SelectionAdapter()
    }

    /**
     * Only the first of the selected positions is kept, since one row can be chosen.
     */
    fun setItems(list: List<String>, selected: Set<Int>) {
        items.clear()
        items.addAll(list)
        // Indices outside the new list are skipped, and "first" follows the set's iteration order.
        // For example, with three items and a set iterating 5 then 1, 5 is skipped and the result
        // is 1; with none in range it is null.
        selectPos = selected.firstOrNull { it in list.indices }
        adapter?.notifyDataSetChanged()
    }

    private inner class SelectionAdapter : Adapter<ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false)
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The cast holds because the root of simple_list_item_single_choice is a
            // CheckedTextView.
            val textView = holder.itemView as CheckedTextView
            textView.text = items[position]
            textView.isChecked = position == selectPos
            textView.setOnClickListener {
                // Read at click time rather than capturing position, which can be stale after
                // changes; the result is NO_POSITION while an update is pending.
                val clicked = holder.bindingAdapterPosition
                if (clicked == NO_POSITION) return@setOnClickListener
                selectPos = clicked
                // Rebinding all rows unchecks the previously chosen one.
                notifyDataSetChanged()
            }
        }
    }
}
