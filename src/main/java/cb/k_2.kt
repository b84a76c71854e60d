/*
 * Property description adding lateinit and const flags; nested a_2 is its accessor type.
 */
package cb

public interface k_2<out V> : b_2<V> {
    public val isLateinit: Boolean

    public val isConst: Boolean

    public interface a_2<out V> : f<V>
}
