// Stand-in for the podcast SDK's screen host (an outside SDK that no registry serves): only the
// members that app.podcast.nav.PodcastNavigator and app.discover.DiscoverFragment call. It shows the
// page that its intent names: the project's discover page (app.discover.DiscoverFragment) for home and
// dashboard, the project's podcast search (ui.search.SearchControlFragment) for search; the other pages as a
// line of text.
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.discover.DiscoverFragment
import app.nav.Destinations
import ui.search.SearchControlFragment

class PCTActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.getStringExtra(PAGE)) {
            "home", "dashboard" -> if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, DiscoverFragment.newInstance()).commit()
            }
            "search" -> if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, SearchControlFragment.create()).commit()
            }
            else -> setContentView(TextView(this).apply { text = page(intent) })
        }
    }

    fun navigate(type: Destinations.DestinationType, contentId: String? = null, episodeId: String? = null, play: Boolean = true) {
        setContentView(TextView(this).apply { text = listOfNotNull(type.name, contentId, episodeId).joinToString(" ") })
    }

    companion object {
        private const val PAGE = "page"
        private const val PODCAST_ID = "podcastId"
        private const val EPISODE_ID = "episodeId"

        private fun page(intent: Intent) =
            listOfNotNull(intent.getStringExtra(PAGE), intent.getStringExtra(PODCAST_ID), intent.getStringExtra(EPISODE_ID)).joinToString(" ")

        private fun intent(context: Context, page: String) = Intent(context, PCTActivity::class.java).putExtra(PAGE, page)

        fun createDashboardIntent(context: Context): Intent = intent(context, "dashboard")

        fun createHomeIntent(context: Context): Intent = intent(context, "home")

        fun createSearchIntent(context: Context): Intent = intent(context, "search")

        fun createPodcastIntent(context: Context, podcastId: String, refreshPodcast: Boolean): Intent =
            intent(context, "podcast").putExtra(PODCAST_ID, podcastId).putExtra("refresh", refreshPodcast)

        fun createEpisodeIntent(context: Context, episodeId: String, podcastId: String, play: Boolean): Intent =
            intent(context, "episode").putExtra(PODCAST_ID, podcastId).putExtra(EPISODE_ID, episodeId).putExtra("play", play)
    }
}
