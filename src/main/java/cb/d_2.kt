@file:JvmName("d_2")

package cb

/**
 * Casts the given [value] to this class, or throws [ClassCastException] if it is not an instance of it.
 */
public fun <T : Any> c_2<T>.a(value: Any?): T {
    // The unchecked cast is sound only because a(value) has just accepted this exact value.
    if (a(value)) {
        @Suppress("UNCHECKED_CAST")
        return value as T
    } else {
        throw ClassCastException("Value cannot be cast to ${c()}")
    }
}
