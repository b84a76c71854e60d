/*
 * Property read from two receivers, D and E, through f or by direct invocation.
 */
package cb

public interface n_2<D, E, out V> : k_2<V>, (D, E) -> V {
    public interface a_2<D, E, out V> : k_2.a_2<V>, (D, E) -> V

    public fun f(receiver1: D, receiver2: E): V

    public val getter: n_2.a_2<D, E, V>
}
