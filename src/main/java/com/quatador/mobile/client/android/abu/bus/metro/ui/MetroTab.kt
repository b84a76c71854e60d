package com.quatador.mobile.client.android.abu.bus.metro.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.metro.MetroCityConfig

/**
 * The fare and time choices of a metro city (its MetroCityConfig), one tab each; a choice goes to
 * onSelected with its position.
 */
class MetroTab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {

    var onSelected: ((Int) -> Unit)? = null

    fun bind(config: MetroCityConfig) {
        clearOnTabSelectedListeners()
        removeAllTabs()
        config.getDisplayLabels(context).forEach { addTab(newTab().setText(it)) }
        getTabAt(config.getSelectedIndex())?.select()
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                onSelected?.invoke(tab.position)
            }

            override fun onTabUnselected(tab: Tab) {}
            override fun onTabReselected(tab: Tab) {}
        })
    }
}
