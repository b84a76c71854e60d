// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.navigation

import android.content.Context
import androidx.lifecycle.LiveData
import app.nav2.Destination

/**
 * The pages that the app opens for the SDK (implemented by app.podcast.nav.PodcastNavigator). It is the SDK's
 * navigation module too (app.modules.Destinations, which PodcastSdk looks up): the player and library open the
 * home page, the library its search page, an episode opens to play.
 */
interface Destinations : app.modules.Destinations {
    fun openDashboard(context: Context)
    fun openHome(context: Context)
    override fun openPodcast(context: Context, podcastId: String, refreshPodcast: Boolean)
    fun openEpisode(context: Context, podcastId: String, episodeId: String, play: Boolean)
    fun getUiState(): LiveData<Destination?>

    @Suppress("UNCHECKED_CAST")
    override fun destinationLiveData(): LiveData<Destination> = getUiState() as LiveData<Destination>
    override fun playEpisode(context: Context, podcastId: String, episodeId: String, openWithExpandedPlayer: Boolean) =
        openEpisode(context, podcastId, episodeId, true)
    override fun openLibrary(context: Context) =
        context.startActivity(com.valsatec.android.podcast.ui.common.activity.PCTActivity.createSearchIntent(context))
    override fun openPlayer(context: Context) = openHome(context)
}
