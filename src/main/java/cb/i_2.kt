/*
 * Mutable one-receiver property: read via m_2, written by setter(receiver, value).
 */
package cb

public interface i_2<T, V> : m_2<T, V>, k_2<V> {
    public interface a_2<T, V> : g_2<V>, (T, V) -> Unit

    public val setter: i_2.a_2<T, V>
}
