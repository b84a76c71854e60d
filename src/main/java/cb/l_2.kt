/*
 * Receiverless property read either by get or by invoking it directly.
 */
package cb

public interface l_2<out V> : k_2<V>, () -> V {

    public fun get(): V

    public val getter: l_2.a_2<V>

    public val delegate: Any?

    public interface a_2<out V> : k_2.a_2<V>, () -> V
}
