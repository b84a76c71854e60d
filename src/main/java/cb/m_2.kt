/*
 * Property read from a receiver of type T, either with get or by invoking it.
 */
package cb

public interface m_2<T, out V> : k_2<V>, (T) -> V {

    public interface a_2<T, out V> : k_2.a_2<V>, (T) -> V

    public operator fun get(receiver: T): V

    public val getter: m_2.a_2<T, V>

    public fun getDelegate(receiver: T): Any?
}
