/*
 * Maps a position to formatter(position, items[position]). A position outside the list throws
 * IndexOutOfBoundsException before the formatter is called.
 */
package app.railway.ui2

import app.functions.OneArgFunction
import app.functions.TwoArgFunction

class IndexedItemMapper(
    private val formatter: TwoArgFunction<Int, Any?, Any?>,
    private val items: List<Any?>,
) : OneArgFunction<Int, Any?> {
    override operator fun invoke(position: Int): Any? = formatter.invoke(position, items[position])
}
