/*
 * Unit-returning function description; the setter interfaces in h and i_2 extend it.
 */
package cb

public interface g_2<V> : f<Unit>
