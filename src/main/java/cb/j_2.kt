/*
 * Property read with two receivers D and E, adding nothing beyond n_2.
 */
package cb

public interface j_2<D, E, out V> : n_2<D, E, V>, k_2<V>
