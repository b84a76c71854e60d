/*
 * Builds a Compose place-search screen from state passed in by the caller, and sends every user
 * action back through callback parameters, so the screen itself holds no state. The top bar holds
 * a search field that forwards text edits, IME search and clear clicks. Below it, a search-action
 * row sits above a Box that stacks, in order, an error or empty view, the result list and a
 * loading indicator, all driven by pageState. While action is DeleteHistory, a confirmation dialog
 * is drawn over the content, and whichever button is pressed, the caller is asked to dismiss it.
 */
package placesearch.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import analytics.LogSource
import bus.ui.actionbar.BusTopAppBarLayout
import com.quatador.mobile.client.android.abu.bus.place.PlaceItem
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchStatus
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchViewModel
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import app.place2.PlaceSearchError
import kotlinx.collections.immutable.ImmutableList
import app.bus.ui.BusMangoLoader
import app.res.DimenIds
import app.res.DrawableIds
import app.res.ResourceIds
import app.ui.core.BusSearchBarWithText
import app.bus.theme.LocalTextStyles
import app.extensions.sendYi13nEvent

/**
 * Shows a preset image, title and subtitle for three PlaceSearchError values. The subtitle text
 * comes from string resources for the two remote cases and is fixed for the no-history case.
 */
@Composable
private fun PlaceSearchEmptyView(
    modifier: Modifier = Modifier,
    error: PlaceSearchError?
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The else branch covers a null error and any other enum value, so the Box is composed
        // with nothing inside it.
        when (error) {
            PlaceSearchError.PLACE_SEARCH_REMOTE_ERROR -> EmptyViewContent(
                modifier = Modifier.align(Alignment.TopCenter),
                imageRes = DrawableIds.emptyRemoteError,
                title = stringResource(id = ResourceIds.remoteErrorTitle),
                subtitle = stringResource(id = ResourceIds.remoteErrorMessage),
                buttonText = ""
            )
            PlaceSearchError.PLACE_SEARCH_NO_HISTORY_RESULT -> EmptyViewContent(
                modifier = Modifier.align(Alignment.TopCenter),
                imageRes = DrawableIds.emptyNoHistory,
                title = stringResource(id = ResourceIds.noHistoryResultMessage),
                subtitle = "",
                buttonText = ""
            )
            PlaceSearchError.PLACE_SEARCH_NO_REMOTE_RESULT -> EmptyViewContent(
                modifier = Modifier.align(Alignment.TopCenter),
                imageRes = DrawableIds.emptyNoResult,
                title = stringResource(id = ResourceIds.noRemoteResultTitle),
                subtitle = stringResource(id = ResourceIds.noRemoteResultMessage),
                buttonText = ""
            )
            else -> null
        }
    }
}

/**
 * Composes nothing unless status.loading is true, so when idle it neither takes space nor covers
 * the list beneath it.
 */
@Composable
private fun PlaceSearchLoader(
    modifier : Modifier = Modifier,
    status: PlaceSearchStatus
) {
    if (status.loading) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = modifier
        ) { BusMangoLoader(modifier = Modifier
                .size(28.dp)
                .align(Alignment.TopCenter)
            )}
    }
}

/**
 * A single result row at least 64dp tall, with the horizontal-margin dimension on both ends. The
 * whole row is clickable, and a null onClick makes a click do nothing.
 */
@Composable
private fun PlaceSearchResultCell(
    item: PlaceItem.PoiItemBase,
    onClick: ((poi: PlaceItem.PoiItemBase) -> Unit)? = null
) {
    // The Context is read during composition because getDisplayAddress needs it to build the
    // address text.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 64.dp)
            .clickable { onClick?.invoke(item) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Spacer(modifier = Modifier.width(
            dimensionResource(
                id = DimenIds.horizontalMargin
            )
        ))
        // The painter comes from item.layoutRes. Color.Unspecified leaves the drawable's own
        // colours untinted, and a null contentDescription keeps the icon out of accessibility
        // announcements.
        Icon(
            modifier = Modifier
                .size(24.dp)
                .align(Alignment.CenterVertically),
            painter = painterResource(id = item.layoutRes),
            contentDescription = null,
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text whatever width is left after the icon, the spacers and the
        // trailing margin, so long names are cut by maxLines instead of pushing the margin out of
        // the row.
        PlaceSearchResultInfo(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically),
            name = item.name,
            address = item.getDisplayAddress(context)
        )
        Spacer(modifier = Modifier.width(
            dimensionResource(
                id = DimenIds.horizontalMargin
            )
        ))
    }
}

/**
 * Chooses between two layouts based on whether the address is empty. The caller's modifier is
 * applied to the outermost element in both cases, so the weight and vertical centring still apply.
 */
@Composable
private fun PlaceSearchResultInfo(
    modifier: Modifier = Modifier,
    name: String,
    address : String
) {
    val textStyle = LocalTextStyles.current.body.copy(
        color = Color(0xFF26282A),
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp
    )
    // A non-empty address gives a Column with 12dp above and below: the name on one line, an 8dp
    // gap, then the address on up to two lines. An empty address gives a single one-line name
    // Text.
    if (address.isNotEmpty()) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = modifier
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = name,
                style = textStyle,
                maxLines = 1,
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 0.dp)
                    .wrapContentHeight()
                    )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                text = address,
                color = Color(0xFF979BA7),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.02.em,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
    } else Text(
        modifier = modifier,
        text = name,
        style = textStyle,
        maxLines = 1
    )

}

/**
 * Every entry is cast to PlaceItem.PoiItemBase, so callers must pass only that subtype in results.
 */
@Composable
private fun PlaceSearchResultList(
    modifier: Modifier = Modifier,
    results : ImmutableList<PlaceItem>,
    onResultClicked: ((poi: PlaceItem.PoiItemBase) -> Unit)? = null
) {
    LazyColumn(modifier = modifier) {
        itemsIndexed(results) { index, result ->
            val item = result as PlaceItem.PoiItemBase
            PlaceSearchResultCell(item = item, onClick = onResultClicked)
            // Dividers go between rows only. For example, with three results lastIndex is 2, so
            // dividers follow index 0 and index 1 and none follows the last row.
            if (index != results.lastIndex) Divider(
                modifier = Modifier.padding(
                    horizontal = dimensionResource(id = DimenIds.horizontalMargin)
                ),
                thickness = 1.dp,
                color = Color(0xFFE0E0E0)
            )
        }
    }
}

/**
 * The lint suppression is needed because the Scaffold content lambda ignores the padding value it
 * is given.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun PlaceSearchScreen(
    spaceId: LogSource,
    userInput: String,
    pageState: PlaceSearchStatus,
    action: PlaceSearchViewModel.PlaceSearchAction?,
    onSearchTextChanged: (input: String) -> Unit,
    onSearchActionClicked: (input: String) -> Unit,
    onSearchCleanClicked: () -> Unit,
    onResultClicked: (poi: PlaceItem.PoiItemBase) -> Unit,
    onSearchActionDeleteHistoryClicked: () -> Unit,
    requestDeleteHistory: () -> Unit,
    requestDismissDialog: () -> Unit
) {
    // The top bar has no action buttons. Its title slot holds the search bar, and the test tag
    // lets UI tests find that bar.
    Scaffold(
        topBar = {
            BusTopAppBarLayout(
                actions = {}, title = {
                BusSearchBarWithText(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 14.dp)
                        .testTag("place_search_search_bar"),
                    hint = stringResource(id = ResourceIds.searchBarHint),
                    input = userInput,
                    onTextChange = onSearchTextChanged,
                    onImeSearch = onSearchActionClicked,
                    onClearClick = onSearchCleanClicked
                )
            })
        }
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Action indices other than 0 are ignored. For index 0, the caller's callback runs
            // first, then an analytics event is sent with spaceId as its source.
            SearchActionLayout(
                searchAction = pageState.action,
                onSearchAction = {
                    // action index 0 deletes the search history
                    if (it == 0) {
                        onSearchActionDeleteHistoryClicked()
                        sendYi13nEvent("route_autocomplete_delete") { setSource(spaceId) }
                    }
                }
            )
            // Children of the Box are drawn in declaration order, so the list paints over the
            // full-size empty view and the loader paints over both.
            Box(contentAlignment = Alignment.TopStart) {
                PlaceSearchEmptyView(modifier = Modifier.fillMaxSize(), error = pageState.errorCode)
                // The plain Modifier lets the list size itself to its content rather than filling
                // the Box.
                PlaceSearchResultList(
                    modifier = Modifier,
                    results = pageState.result,
                    onResultClicked = onResultClicked
                )
                PlaceSearchLoader(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 136.dp),
                    status = pageState
                )
            }
        }
        // The dialog stays up for as long as the caller keeps action at DeleteHistory. When it ==
        // true, deletion is requested first, then requestDismissDialog runs on every button click,
        // so a false or null result only closes the dialog.
        if (action == PlaceSearchViewModel.PlaceSearchAction.DeleteHistory) {
            BusDialogDefaults.textDialog(
                title = stringResource(id = ResourceIds.deleteHistoryTitle),
                message = stringResource(id = ResourceIds.deleteHistoryMessage),
                positiveButtonText = stringResource(id = ResourceIds.deleteHistoryConfirm),
                negativeButtonText = stringResource(id = ResourceIds.deleteHistoryCancel),
                onButtonClick = {
                    if (it == true) requestDeleteHistory.invoke()
                    requestDismissDialog.invoke()
                }
            )
        }
    }
}
