/*
 * Picks one of four fixed action-layout configurations for the search screen. The choice depends
 * on whether there is a query, whether the route results are empty, and the FTS flag.
 */
package app.search.viewmodel2

import app.res.DrawableIds
import app.res.ResourceIds
import app.transit.FavoriteRoute
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout

internal class SearchActionStates {
    fun selectState(
        routeResult: List<FavoriteRoute>,
        hasQuery: Boolean,
        showFtsActionLayout: Boolean
    ): SearchActionLayout.SearchActionData =
        if (!hasQuery) {
            // With no query, only the flag decides, and the route results are not looked at.
            if (showFtsActionLayout) altState else defaultState
        } else if (routeResult.isEmpty()) {
            // A query with no matching routes gives the plain create-group action, with no click
            // target.
            emptyState
        } else {
            routesState
        }

    companion object {
        /**
         * This is the only one of the four states that is visible outside the companion object.
         */
        val defaultState: SearchActionLayout.SearchActionData = SearchActionLayout.SearchActionData.PlainActionData(ResourceIds.manage_battle_radius)
        private val emptyState = SearchActionLayout.SearchActionData.PlainActionData(ResourceIds.create_new_group)
        /**
         * Clickable states carry two text ids, a drawable id and a trailing Int, which is 0 here
         * and 1 in altState.
         */
        private val routesState = SearchActionLayout.SearchActionData.ClickableActionData(ResourceIds.create_new_group, ResourceIds.routes_to_groups, DrawableIds.line_content_arrow_right, 0)
        private val altState = SearchActionLayout.SearchActionData.ClickableActionData(ResourceIds.manage_battle_radius, ResourceIds.create, DrawableIds.ic_chevron_down, 1)
    }
}
