package collections

import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableMap

/**
 * A map that cannot be changed after it is made, so Compose can treat it as stable.
 */
typealias ReadOnlyMap<K, V> = ImmutableMap<K, V>

fun <K, V> Map<K, V>.toReadOnlyMap(): ReadOnlyMap<K, V> = toImmutableMap()
