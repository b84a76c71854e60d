/*
 * Opens podcast screens by starting PCTActivity with the intent built for each destination. It
 * also shares one observable current destination in the companion object, which setState writes
 * and state and getUiState expose read-only.
 */
package app.podcast.nav

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.nav2.Destination
import app.navigation.Destinations
import com.valsatec.android.podcast.ui.common.activity.PCTActivity

class PodcastNavigator : Destinations {
    companion object {
        /**
         * This exposes the mutable holder below only as read-only LiveData.
         */
        val state: LiveData<Destination?> get() = pageState

        private val pageState = MutableLiveData<Destination?>(null)

        /**
         * This assigns LiveData.value, so it must be called on the main thread.
         */
        fun setState(state: Destination?) {
            pageState.value = state
        }
    }

    override fun openDashboard(context: Context) {
        context.startActivity(PCTActivity.createDashboardIntent(context))
    }

    override fun openHome(context: Context) {
        context.startActivity(PCTActivity.createHomeIntent(context))
    }

    override fun openPodcast(context: Context, podcastId: String, refreshPodcast: Boolean) {
        context.startActivity(PCTActivity.createPodcastIntent(context, podcastId, refreshPodcast))
    }

    override fun openEpisode(context: Context, podcastId: String, episodeId: String, play: Boolean) {
        context.startActivity(PCTActivity.createEpisodeIntent(context, episodeId, podcastId, play))
    }

    /**
     * Every navigator instance returns the same companion LiveData, so all observers see one
     * shared destination.
     */
    override fun getUiState(): LiveData<Destination?> {
        return state
    }
}
