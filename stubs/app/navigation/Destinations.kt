// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.navigation

import android.content.Context
import androidx.lifecycle.LiveData
import app.modules.ModuleDescriptor
import app.nav2.Destination

/** The pages that the app opens for the SDK (implemented by app.podcast.nav.PodcastNavigator). */
interface Destinations : ModuleDescriptor {
    fun openDashboard(context: Context)
    fun openHome(context: Context)
    fun openPodcast(context: Context, podcastId: String, refreshPodcast: Boolean)
    fun openEpisode(context: Context, podcastId: String, episodeId: String, play: Boolean)
    fun getUiState(): LiveData<Destination?>
}
