// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package app.download

import app.modules.ModuleDescriptor

/** Episode downloads; the stand-in adds no feature. */
class DownloadModule : ModuleDescriptor
