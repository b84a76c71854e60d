// Stand-in for the podcast SDK (an outside SDK that no registry serves): only the members that the
// SDK start (app.setup.SdkSetup, app.resources.PodcastSdk) and podcast.PodcastHelper call.
package floatingplayer

import android.content.Context
import app.modules.MiniPlayerModule

/** The floating mini player; the stand-in keeps only whether it is shown. */
class FloatingPlayerModule(context: Context) : MiniPlayerModule {
    private var visible = false

    override fun show() {
        visible = true
    }

    override fun hide() {
        visible = false
    }

    override fun isVisible() = visible
}
