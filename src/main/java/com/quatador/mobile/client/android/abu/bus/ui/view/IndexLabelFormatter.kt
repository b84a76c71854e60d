/*
 * Labels an option by its index as decimal text, ignoring the option string.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

internal object IndexLabelFormatter : (Int, String) -> String {
    override fun invoke(index: Int, option: String): String = index.toString()
}
