package app.railway.ui2

import app.functions.OneArgFunction

class ListIndexAccessor(private val items: List<Any?>) : OneArgFunction<Int, Any?> {
    // Reads the item only for its bounds check; no value is handed back.
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException; otherwise null is returned.
        items[index]
        return null
    }
}
