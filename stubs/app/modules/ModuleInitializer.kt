// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.modules

import androidx.lifecycle.LiveData
import app.model.UserState

/** A module that follows the signed-in user from the SDK start on. */
interface ModuleInitializer {
    fun initialize(userData: LiveData<UserState>)
}
