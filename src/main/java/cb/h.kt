/*
 * Mutable property with no receiver, read like l_2, written through setter.
 */
package cb

public interface h<V> : l_2<V>, k_2<V> {
    public interface a_2<V> : g_2<V>, (V) -> Unit

    public val setter: h.a_2<V>
}
