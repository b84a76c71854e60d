package app.bus.ui

import app.collections.ItemList

/**
 * Immutable snapshot; data is nullable independently of viewState.
 */
internal data class StreamState<Data>(
        val viewState: RefreshState,
        val data: ItemList<Data>?,
        val hasMoreData: Boolean
)
