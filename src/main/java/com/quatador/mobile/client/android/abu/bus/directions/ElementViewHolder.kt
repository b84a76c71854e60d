/*
 * Displays one DirectionOption as a numbered row with its label and picks the background by
 * selection state. The click listener is set once in init and reads the element from the latest
 * bind, so a recycled row reports the element it now shows.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.DrawableIds
import app.res.IdIds
import app.transit.DirectionOption
import java.util.Locale

internal class ElementViewHolder(
    itemView: View,
    private val onItemClicked: (DirectionOption) -> Unit,
) : RecyclerView.ViewHolder(itemView) {
    private val indexView: TextView = itemView.findViewById(IdIds.elementIndex)
    private val labelView: TextView = itemView.findViewById(IdIds.elementLabel)
    private var boundElement: DirectionOption? = null

    init {
        itemView.setOnClickListener { boundElement?.let { onItemClicked(it) } }
    }

    fun bind(
        element: DirectionOption,
        index: Int,
        selected: Boolean,
    ) {
        boundElement = element
        // Numbers are one-based: position 0 shows "1.", formatted with the default locale's
        // digits.
        indexView.text = String.format(Locale.getDefault(), "%d%s", index + 1, ".")
        labelView.text = element.label

        if (selected) {
            itemView.setBackgroundResource(DrawableIds.selectedItemBackground)
        } else {
            itemView.setBackgroundResource(DrawableIds.itemBackground)
        }
    }
}
