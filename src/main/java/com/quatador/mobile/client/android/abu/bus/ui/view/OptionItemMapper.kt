/*
 * Maps an index through transform with its option, so index 2 gives transform(2, options[2]).
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

internal class OptionItemMapper<T>(
    private val transform: (Int, String) -> T,
    private val options: List<String>,
) : (Int) -> T {
    override fun invoke(index: Int): T = transform(index, options[index])
}
