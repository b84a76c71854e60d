package base

import androidx.fragment.app.Fragment
import app.nav2.Destination
import app.podcast.nav.PodcastNavigator

/** A podcast page: while it is shown, the podcast navigator's state is its page (createSearchRouter). */
abstract class BaseFragment : Fragment() {

    private val page: Destination by lazy { createSearchRouter() }

    abstract fun createSearchRouter(): Destination

    override fun onResume() {
        super.onResume()
        PodcastNavigator.setState(page)
    }

    override fun onPause() {
        super.onPause()
        if (PodcastNavigator.state.value === page) PodcastNavigator.setState(null)
    }
}
