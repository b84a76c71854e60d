/*
 * Shows a fixed list of DirectionOption as RecyclerView rows, creating one ElementViewHolder per
 * row from the element item layout and passing each row's click back to the supplied callback with
 * the element that row is bound to.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resources.LayoutIds
import app.transit.DirectionOption

/**
 * Adapter to display simple list of [DirectionOption]. This class only supports constructions from that list.
 */
internal class ElementAdapter(
    private val elements: List<DirectionOption>,
    private val onElementClicked: (DirectionOption) -> Unit,
) : RecyclerView.Adapter<ElementViewHolder>() {
    /**
     * Starts at -1, which matches no position, so rows bind as unselected.
     */
    private var selectedIndex = -1

    override fun getItemCount(): Int = elements.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ElementViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.elementItem, parent, false)
        return ElementViewHolder(view) { onElementClicked(it) }
    }

    override fun onBindViewHolder(
        holder: ElementViewHolder,
        position: Int,
    ) {
        holder.bind(
            element = elements[position],
            index = position,
            selected = selectedIndex == position,
        )
    }
}
