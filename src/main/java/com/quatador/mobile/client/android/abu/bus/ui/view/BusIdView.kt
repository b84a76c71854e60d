package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

/**
 * The buses coming to a stop, one label each: the type icon, the bus id and the note icon, if any.
 */
class BusIdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    data class BusIdItem(
        val busId: String,
        @DrawableRes val type: Int,
        val typeTitle: String,
        @DrawableRes val note: Int?,
        val noteTitle: String?
    )

    fun updateBusIds(items: List<BusIdItem>) {
        removeAllViews()
        items.forEach { item ->
            addView(AppCompatTextView(context).apply {
                text = item.busId
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.type, 0, item.note ?: 0, 0)
                contentDescription = listOfNotNull(item.typeTitle, item.noteTitle)
                    .filter { it.isNotEmpty() }.joinToString(" ")
            })
        }
    }
}
