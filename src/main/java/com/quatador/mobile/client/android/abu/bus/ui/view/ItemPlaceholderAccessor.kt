/*
 * Reads items at index, so an out-of-range index throws, then returns null.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

internal class ItemPlaceholderAccessor(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
