/*
 * A Compose list over the view model's messages LiveData: placeholders until the first page
 * arrives, then one row per message that opens its URL in BrowserActivity, and a footer item whose
 * appearance requests the next page.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import android.os.Bundle
import android.text.format.DateUtils
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.breakingnews.BreakingNewsSingletons
import app.breakingnews.BreakingNewsViewModel
import app.breakingnews.BreakingNewsViewModelFactory
import app.bus.theme.BusTheme
import app.bus.ui.RefreshState
import app.remoteconfig.RemoteConfig
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import news.breaking2.BreakingNewsApiHolder

/**
 * The breaking-news list: pages of the news list of the remote config, each item opening its page
 * in the in-app browser; the next page is fetched when the end of the list shows.
 */
class BreakingNewsActivity : AppCompatActivity() {

    private val viewModel: BreakingNewsViewModel by viewModels {
        // The factory receives the news API service and the list id read from remote config when
        // the view model is first created.
        BreakingNewsViewModelFactory(BreakingNewsApiHolder.getService(), RemoteConfig.newsList.breakingNewsListId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModels returns the same view model after a configuration change, so a recreated
        // activity keeps its pages and does not refresh them.
        if (savedInstanceState == null) viewModel.fetchNews(refresh = true)
        setContent {
            BusTheme {
                val state by viewModel.messagesLiveData.observeAsState()
                Scaffold(topBar = BreakingNewsSingletons.titleComposable) { padding ->
                    LazyColumn(Modifier.padding(padding)) {
                        val current = state
                        // Before the first value or during the initial load, three placeholder
                        // rows are emitted and the builder returns, so no message rows or footer
                        // show.
                        if (current == null || current.viewState == RefreshState.InitLoading) {
                            items(3, itemContent = BreakingNewsSingletons.itemComposable)
                            return@LazyColumn
                        }
                        // A null data list shows no rows.
                        items(current.data.orEmpty()) { message ->
                            Column(
                                Modifier.fillMaxWidth().clickable { BrowserActivity.start(this@BreakingNewsActivity, message.url) }
                                    .padding(16.dp)
                            ) {
                                Text(message.title)
                                // Shown relative to the current time, such as "2 hours ago".
                                Text(DateUtils.getRelativeTimeSpanString(message.timeMillis).toString())
                            }
                            Divider()
                        }
                        if (current.hasMoreData) {
                            item {
                                BreakingNewsSingletons.sectionComposable(this)
                                // Keyed on the list size: the fetch runs when the footer is
                                // composed, and again only after a page arrives and changes the
                                // size while the footer stays in view; plain recomposition does
                                // not refetch.
                                LaunchedEffect(current.data?.size) { viewModel.fetchNews() }
                            }
                        }
                    }
                }
            }
        }
    }
}
