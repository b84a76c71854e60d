/*
 * Builds the route search screen in Compose. The text bar and the keypad both write into one
 * shared input state, and each change runs search, which picks the view model query from the key
 * action. The view model's history, action layout, route groups, events and errors are collected
 * as Compose state that feeds the result list and the dialog. A change in the groups reruns the
 * latest query. Group edits go through the view model, while opening a route, timetable or map
 * starts another activity directly; onCreate ends by asking the view model to reload and list the
 * history.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import app.activity2.BaseActivity
import app.api.ApiUrls
import app.bus.theme.BusTheme
import app.repository.FavoriteGroupRepository
import app.res.R
import app.routesearch.ui.RouteSearchDialog
import app.routesearch.ui.RouteSearchScreen
import app.ui.core.BusSearchBarCompose
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import kotlinx.collections.immutable.toImmutableList
import searchresult.searchResultScreen

/**
 * Route search: the search bar and the bus-number keypad over the matching routes of the bus
 * database, or the search history while nothing is typed. A route opens the route screen and
 * goes into the history; its star adds it to, or removes it from, a favourite route group; a long
 * press offers its route screen, timetable page and map (RouteSearchDialog, which also asks before
 * the history is cleared and shows a failed group change).
 */
class RouteSearchComposeActivity : BaseActivity() {

    /**
     * Whether the user is logged in is read once, when the factory first creates the view model.
     */
    private val viewModel: RouteSearchComposeViewModel by viewModels {
        RouteSearchComposeViewModel.ViewModelFactory(PhoenixAccountManager.getInstance(this).isLoggedIn(this))
    }
    /**
     * Choosing a route hands it to this repository's add, which records it in the history.
     */
    private val history = FavoriteGroupRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                // The input is held here rather than in the view model, so the search bar and the
                // keypad share one value; remember keeps it across recompositions but not across
                // recreation.
                var input by remember { mutableStateOf(TextFieldValue()) }
                // The keypad starts as the bus-number keyboard; the switch button swaps the type
                // through switchKeyboardType.
                var keyboard by remember { mutableStateOf<KeyboardState>(KeyboardState.BusKeyboard(true)) }
                // Position reported by the keypad screen and passed back to it; null until it is
                // first reported.
                var quickActionY by remember { mutableStateOf<Float?>(null) }
                // LiveData and StateFlow sources become Compose state here, so each update
                // recomposes the screen.
                val results by viewModel.history.observeAsState()
                val action by viewModel.actionLayout.collectAsState()
                val groups by viewModel.routeGroupResult.observeAsState()
                val event by viewModel.events.collectAsState()
                // observed, a failed group change is shown as an error dialog
                viewModel.errors.observeAsState()
                // a route added to or removed from a group changes its star
                LaunchedEffect(groups) { viewModel.searchWithLatestQuery() }
                Column(Modifier.fillMaxSize()) {
                    // Typing and clearing both search by keyword; clearing passes empty text,
                    // which lists the history.
                    BusSearchBarCompose(
                        hint = getString(R.string.route_search_result_with_query_hint),
                        input = input,
                        requestFocus = false,
                        onTextChange = {
                            input = it
                            search(it.text, Key.Action.SearchKeyword)
                        },
                        drawable = null,
                        onClearClick = {
                            input = TextFieldValue()
                            search("", Key.Action.SearchKeyword)
                        }
                    )
                    // The result list and the keypad screen are stacked in one box that takes the
                    // height left under the search bar.
                    Box(Modifier.weight(1f)) {
                        searchResultScreen(
                            onBack = ::finish,
                            searchResult = (results ?: emptyList()).toImmutableList(),
                            searchAction = action,
                            routeGroups = groups?.toRouteGroup()?.toImmutableList(),
                            isCitySelected = true,
                            onSelectCityClicked = {},
                            onCleanHistoryClicked = viewModel::showIdle,
                            onRouteClicked = { route, _ -> RouteActivityV2.start(this@RouteSearchComposeActivity, route.route) },
                            onRouteLongClicked = viewModel::toggleFavorite,
                            onRouteFavoriteIconClicked = {},
                            onListScrolled = {},
                            requestSelectRoute = history::add,
                            requestRemoveRouteFromGroup = viewModel::removeRoute,
                            requestAddRouteFromGroup = viewModel::addRouteToGroup,
                            requestAddRouteToDefaultGroup = viewModel::addRouteToDefaultGroup
                        )
                        // Keypad keys replace the whole input and search with the key's own
                        // action. Example: a prefix key calls searchByPrefix with the new text.
                        RouteSearchScreen(
                            keyboardStatus = keyboard,
                            keyboardHeight = QUICK_ACTION_HEIGHT,
                            initKeyPadKey = RouteSearchKeyboardView.MAIN_LAYOUT,
                            showCitySelect = false,
                            quickActionY = quickActionY,
                            onCitySelectClicked = {},
                            onSwitchKeyboardClicked = { keyboard = keyboard.switchKeyboardType() },
                            provideCurrentUserInput = { input },
                            requestUpdateQuickActionY = { quickActionY = it },
                            requestUpdateUserInput = { value, type ->
                                input = value
                                search(value.text, type)
                            }
                        )
                    }
                }
                // Placed after the column so it draws above the screen; the current event decides
                // what it shows.
                RouteSearchDialog(
                    action = event,
                    onRouteDetailClicked = { route, _ -> RouteActivityV2.start(this@RouteSearchComposeActivity, route.route) },
                    onRouteTimeTableClicked = { route, _ -> BrowserActivity.start(this@RouteSearchComposeActivity, ApiUrls.getRouteInfoUrl(route.route.routeKey)) },
                    onRouteMapClicked = { route, _ -> RouteMapActivity.start(this@RouteSearchComposeActivity, route.route.routeKey) },
                    validateAccountResponder = viewModel,
                    onReloginRequest = viewModel::openAppPromo,
                    onReloginFlowCompleted = { viewModel.reload() },
                    requestMigration = {},
                    requestFeedBack = {},
                    requestSaveCityFilter = {},
                    requestCleanHistory = viewModel::clearHistory,
                    requestDialogDismiss = viewModel::dismissRouteDialog
                )
            }
        }
        // Runs after the UI is set, so the screen starts with empty input on the history list.
        viewModel.reload()
        viewModel.listHistory()
    }

    /**
     * The search that a key names; with no text, the history, whatever the key.
     */
    private fun search(text: String, type: Key.Action) {
        // Example: ("", SearchPrefix) returns here and lists the history.
        if (text.isEmpty()) return viewModel.listHistory()
        when (type) {
            Key.Action.SearchCategory -> viewModel.searchByCategory(text)
            Key.Action.SearchPrefix -> viewModel.searchByPrefix(text)
            Key.Action.SearchSuffix -> viewModel.searchBySuffix(text)
            else -> viewModel.searchByKeyword(text)
        }
    }

    companion object {
        /**
         * Passed to the keypad screen as its keyboardHeight.
         */
        private const val QUICK_ACTION_HEIGHT = 48

        fun createIntent(context: Context): Intent = Intent(context, RouteSearchComposeActivity::class.java)
    }
}
