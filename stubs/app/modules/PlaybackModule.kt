// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.modules

interface PlaybackModule : ModuleDescriptor {
    val playerModule: PlayerModule?
    fun stop()
}
