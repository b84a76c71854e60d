/*
 * Renders the train schedule result screen in Compose. It shows a loader while there are no tabs;
 * otherwise it shows a tab row, a scrolling legend of every capability, and a pager with one page
 * per tab. trainScheduleResultScreen picks the branch from TabsState. drawResultPager owns the
 * pager state and the per-tab expanded flags, and drawResultScreen chooses an empty view or
 * TrainList for each page. A settled page is reported through onTrainPageSelected, train taps go
 * straight to onTrainClicked, and the polling flag is passed down as State so that only the pages
 * read it.
 */
package app.railway.ui2

import app.config.ScaffoldConfig
import app.bus.theme.LocalBusColors
import app.bus.theme.LocalTextSize
import app.bus.ui.BusBannerColumn
import app.bus.ui.BusHorizontalPager
import app.bus.ui.BusMangoLoader
import app.bus.ui.ComposeTabLayout
import app.bus.ui.IndicatorStyle
import app.railway.model.Train
import app.res.R
import app.settings.AppSettings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TabsState
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Draws the legend: one 16dp icon and its label for each Capability entry, in declaration order,
 * inside a row that scrolls sideways and has 16dp of space at both ends.
 */
@Composable
private fun drawAllTrainCapabilities() {
    Box(
        modifier = Modifier.background(LocalBusColors.current.background_level_2),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(Modifier.width(16.dp))
            val capabilities = Capability.entries
            capabilities
                .forEachIndexed { index, capabilityItem ->
                    Image(
                        painter = painterResource(capabilityItem.iconRes),
                        contentDescription = stringResource(capabilityItem.labelRes),
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = (stringResource(
                            capabilityItem.labelRes
                        )),
                        fontSize = LocalTextSize.current.small.fontSize,
                        fontWeight = FontWeight.Normal,
                        color = LocalBusColors.current.text_primary,
                        lineHeight = LocalTextSize.current.small.lineHeight
                    )
                    // The 12dp gap goes only between items. With three entries, gaps follow index
                    // 0 and 1 but not 2, so the end padding stays exactly the 16dp added after the
                    // loop.
                    if (index != capabilities.size - 1) Spacer(Modifier.width(12.dp))
                }
            Spacer(Modifier.width(16.dp))
        }
    }
}

/**
 * Lays out the tab row, the legend and the pager in one column, with one page per TrainsTab. It
 * keeps, across recompositions, one expanded flag per tab and the index of the last settled page.
 */
@Composable
private fun drawResultPager(
    trains: ImmutableList<TrainsTab>,
    isFirstPollingFinished: State<Boolean>,
    onTrainPageSelected: (Int) -> Unit,
    onTrainClicked: (Train) -> Unit
) {
    // The page count is a lambda reading trains.size, so the pager reads the current list's size
    // when it asks for the count.
    val pagerState = rememberPagerState(pageCount = { trains.size })
    // Titles keep the order of trains, so a tab index and a page index mean the same TrainsTab,
    // and ComposeTabLayout can share pagerState with the pager.
    val resultTabsTitle = trains.map { stringResource(it.titleRes) }.toImmutableList()
    // One expanded flag per tab, all expanded at first
    val expandState = remember { mutableStateListOf<Boolean>().apply { addAll(resultTabsTitle.map { true }) } }
    // This mirrors the pager's page and is written only in onPageSettled, so each page can be told
    // whether it is the visible one.
    val currentPage = remember { mutableStateOf(pagerState.currentPage) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ComposeTabLayout(
            Modifier.fillMaxWidth(),
            IndicatorStyle.BusStyle,
            resultTabsTitle,
            pagerState = pagerState
        )

        drawAllTrainCapabilities()
        // weight(1f) gives the pager the height left over after the tabs and the legend.
        // onTrainPageSelected fires when a page settles, not on every frame of a swipe.
        BusHorizontalPager(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            pagerState = pagerState,
            onPageSettled = {
                currentPage.value = it
                onTrainPageSelected.invoke(it)
            }
        ) { index ->
            drawResultScreen(
                trains[index],
                expandState[index],
                onResetSelection = { expandState[index] = false },
                onTrainClicked = onTrainClicked,
                index == currentPage.value,
                isFirstPollingFinished
            )
        }
    }
}


/**
 * Picks the content of one page from its tab's result. Disabled shows the general empty view.
 * Trains with an empty list shows the no-train view. A non-empty list goes to TrainList. Any other
 * result leaves the centered Box empty.
 */
@Composable
private fun drawResultScreen(
    tab: TrainsTab,
    expanded: Boolean,
    onResetSelection: () -> Unit,
    onTrainClicked: (Train) -> Unit,
    isCurrentPage: Boolean,
    isFirstPollingFinished: State<Boolean>,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        when (val result = tab.result) {
            is TrainsTab.TabResult.Disabled -> {
                EmptyViewContent(
                    Modifier.fillMaxSize(),
                    R.drawable.img_railway_result_empty,
                    stringResource(R.string.railway_result_empty_title),
                    stringResource(R.string.railway_result_empty_description)
                )
            }

            is TrainsTab.TabResult.Trains -> {
                if (result.trains.isEmpty()) {
                    EmptyViewContent(
                        Modifier.fillMaxSize(), R.drawable.img_railway_result_no_train,
                        stringResource(R.string.railway_result_no_train_title),
                        stringResource(R.string.railway_result_no_train_description)
                    )
                } else {
                    // This is read on every composition of the page and is not remembered.
                    val isTrainAmenityEnabled = AppSettings.isTrainAmenityEnabled()
                    // The expanded value comes from this tab's slot in expandState, and the reset
                    // callback only ever sets that slot to false. Reading
                    // isFirstPollingFinished.value here makes a change in the polling flag
                    // recompose this page.
                    TrainList(
                        result.trains,
                        isTrainAmenityEnabled,
                        expanded,
                        isCurrentPage = isCurrentPage,
                        resetSelectionCallback = onResetSelection,
                        onTrainClicked,
                        ad = result.ad,
                        isFirstPollingFinished.value
                    )
                }
            }

            else -> {}
        }
    }
}

/**
 * Public entry point. It wraps the content in a BusBannerColumn with a default ScaffoldConfig and
 * shows a loader or the result pager, depending on the tab state.
 */
@Composable
fun trainScheduleResultScreen(
    state: TabsState,
    isFirstPollingFinished: State<Boolean>,
    onTrainPageSelected: (Int) -> Unit,
    onTrainClicked: (Train) -> Unit
) {
    BusBannerColumn(
        config = ScaffoldConfig()
    ) {
        // Any TabsState other than the two handled kinds draws nothing inside the banner column.
        when (state) {
            is TabsState.EmptyTabsState -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The loader is centered in a Box that fills the whole space while no tabs
                    // exist yet.
                    BusMangoLoader()
                }
            }

            is TabsState.Result -> {
                drawResultPager(
                    state.trainTabs,
                    isFirstPollingFinished,
                    onTrainPageSelected,
                    onTrainClicked
                )
            }

            else -> {}
        }
    }
}
