/*
 * A list screen snapshot: refresh state, optional items, more-data flag.
 */
package app.bus.ui

import kotlinx.collections.immutable.ImmutableList

internal data class StreamState<Data>(
        val viewState: RefreshState,
        val data: ImmutableList<Data>?,
        val hasMoreData: Boolean
)
