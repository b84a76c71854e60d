/*
 * Holds one snapshot of a place search: the listed items, whether a query is loading, an optional
 * error and the action the search bar shows. empty() gives the starting state, with no results, no
 * loading, no error and a plain action label.
 */
package com.quatador.mobile.client.android.abu.bus.place

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout.SearchActionData
import app.place2.PlaceSearchError
import app.res.ResourceIds

data class PlaceSearchStatus(
    val result: ImmutableList<PlaceItem>,
    val loading: Boolean,
    val errorCode: PlaceSearchError?,
    val action: SearchActionData
) {
    companion object {
        fun empty(): PlaceSearchStatus {
            return PlaceSearchStatus(
                result = persistentListOf<PlaceItem>(),
                loading = false,
                errorCode = null,
                action = SearchActionData.PlainActionData(ResourceIds.searchActionLabel)
            )
        }
    }
}
