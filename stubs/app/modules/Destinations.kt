// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.modules

import android.content.Context
import androidx.lifecycle.LiveData
import app.nav2.Destination

interface Destinations : ModuleDescriptor {
    fun destinationLiveData(): LiveData<Destination>
    fun playEpisode(context: Context, podcastId: String, episodeId: String, openWithExpandedPlayer: Boolean)
    fun openPodcast(context: Context, podcastId: String, openWithExpandedPlayer: Boolean)
    fun openLibrary(context: Context)
    fun openPlayer(context: Context)
}
