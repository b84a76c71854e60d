/*
 * Publishes the fragment's tracker as the podcast navigator's state while resumed, and on each
 * resume calls clearPlayback once, after a 100 ms delay, if the fragment is then visible. onCreate
 * must run before onPause or onResume, since both use the tracker it creates.
 */
package app.ui2

import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.Fragment
import app.nav2.Destination
import app.podcast.nav.PodcastNavigator

abstract class DeferredLoadFragment : Fragment() {

    private lateinit var uiPageState: Destination
    private var autoLoad = true
    private var contentLoaded = false

    abstract fun createTracker(): Destination

    private fun loadIfVisible() {
        // contentLoaded limits this to one call per resume; onPause resets it.
        if (!contentLoaded && autoLoad && isVisible) {
            clearPlayback()
            contentLoaded = true
        }
    }

    abstract fun clearPlayback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiPageState = createTracker()
    }

    override fun onPause() {
        super.onPause()
        // The identity check leaves the state alone when another screen has already replaced it.
        if (PodcastNavigator.state.value === uiPageState) {
            PodcastNavigator.setState(null)
        }
        contentLoaded = false
    }

    override fun onResume() {
        super.onResume()
        PodcastNavigator.setState(uiPageState)
        // Check visibility again after a short delay.
        Handler().postDelayed({ loadIfVisible() }, 100)
    }

}
