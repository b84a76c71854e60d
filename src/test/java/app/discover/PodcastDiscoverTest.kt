package app.discover

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.discover.adapter.DiscoverAdapter
import app.discover.model.CarouselItem
import app.discover.model.SectionHeader
import androidx.media.MediaBrowserServiceCompat
import app.ComposeScreen
import app.R
import app.TestEnvironment
import app.idleUntil
import app.resources.PodcastConfig
import app.resources.PodcastSdk
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.valsatec.android.podcast.service.media.server.PodcastService
import com.valsatec.android.podcast.ui.search.SearchBarView
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaSession
import podcast.playback.MediaPlaybackController
import ui.search.SearchViewModel

/** The podcast pages, opened as the app opens them: a podcast link that the main screen hands to the podcast SDK. */
// In the first test of a JVM the app's media browser did not connect to the service here (connected stayed false);
// the blank search, which needs no connection, runs first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PodcastDiscoverTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }

        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun serveMedia(app: Application): PodcastService {
            // One controller per process: each test's application gets its own, connected to this test's service.
            MediaPlaybackController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // The system hands the service's binder to the app's media browser; under Robolectric the test does.
            val service = Robolectric.buildService(PodcastService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PodcastService::class.java),
                service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
            )
            return service
        }

        fun openPodcastLink(link: String): PCTActivity {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(PCTActivity::class.java.name, next.component?.className)
            return Robolectric.buildActivity(PCTActivity::class.java, next).setup().visible().get()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private lateinit var service: PodcastService

    @Before
    fun bindMediaService() {
        service = serveMedia(app)
    }

    @Test
    @Config(shadows = [SessionTransportControls::class, RelayingMediaSession::class])
    fun playingAnEpisodeMovesTheServiceToPlayingWithTheEpisodeAsItsMetadata() {
        SessionTransportControls.callback = PodcastService::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat.Callback
        openPodcastLink("abubus://podcast/discovery")
        val controller = MediaPlaybackController.getInstance(app)
        idleUntil { controller.connected.value == true }
        val mediaController = MediaPlaybackController::class.java.getDeclaredField("mediaController")
            .apply { isAccessible = true }.get(controller) as MediaControllerCompat
        RelayingMediaSession.controller = mediaController.mediaController as MediaController
        // Each state that reaches the app's controller: its playbackState keeps only the last of those posted at once,
        // and here the two-second episode ends within the same frame that it starts playing in.
        val states = mutableListOf<Int>()
        mediaController.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.let { states += it.state }
            }
        })
        // As the discover page plays an episode of its play record (DiscoverPageFragmentViewModel.onEpisodeClicked).
        controller.playEpisode("p1", "e11", 2000)
        idleUntil { PlaybackStateCompat.STATE_PLAYING in states }
        assertEquals("Route 307 at dawn", controller.metadata.value?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    @Test
    fun thePodcastLinkOpensTheDiscoverPageWithTheChannelsOfTheDataSet() {
        val page = openPodcastLink("abubus://podcast/discovery")
        val rows = (page.findViewById<RecyclerView>(R.id.discover_recycler_view).adapter as DiscoverAdapter).items
        idleUntil { rows.any { it is SectionHeader && it.title == "City Stories" } }
        // Each channel: its title, then a row of its podcasts.
        val channels = rows.flatMap { row ->
            when (row) {
                is SectionHeader -> listOf(row.title)
                is CarouselItem -> row.podcasts.map { it.title }
                else -> emptyList()
            }
        }
        assertEquals(listOf("Commute Picks", "Morning Bus Talk", "Rail Notes", "City Stories", "Taipei Walks"), channels)
        assertTrue("Morning Bus Talk" in texts(page.window.decorView))
    }

    @Test
    fun aDiscoverPageThatFailsToLoadShowsTheErrorViewInsteadOfTheList() {
        // The podcast API answers 404 under another path: the service reports the failure and sends no channels.
        val config = PodcastSdk.sConfig
        PodcastSdk.sConfig = with(config) {
            PodcastConfig(context, subModules, networkConfig.copy(host = networkConfig.host + "missing/"), imageLoader, clickDelegate,
                resourcesConfig, toastMessageDelegate, viewFactory, trackDelegate, accountDelegate, cookiesProvider, region, uiConfig)
        }
        try {
            val page = openPodcastLink("abubus://podcast/discovery")
            val errorView = page.findViewById<ViewGroup>(R.id.error_placeholder).getChildAt(0)
            idleUntil { errorView.visibility == View.VISIBLE }
            assertEquals(View.GONE, page.findViewById<View>(R.id.loadingView).visibility)
            assertFalse("Commute Picks" in texts(page.window.decorView))
        } finally {
            PodcastSdk.sConfig = config
        }
    }

    /** The discover page's search button opens the search page, where the word is typed and entered. */
    private fun search(word: String): PCTActivity {
        val discover = openPodcastLink("abubus://podcast/discovery")
        discover.findViewById<View>(R.id.search_button).performClick()
        val page = Robolectric.buildActivity(PCTActivity::class.java, shadowOf(discover).nextStartedActivity).setup().visible().get()
        val field = page.findViewById<SearchBarView>(R.id.searchBar).getChildAt(0) as EditText
        field.setText(word)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) field.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_ENTER))
        ShadowLooper.idleMainLooper()
        return page
    }

    @Test
    fun aTypedWordListsThePodcastThatHoldsItOnceUnderItsCount() {
        val page = search("walks")
        idleUntil { "Taipei Walks" in texts(page.window.decorView) }
        // the list's end asks for the next page: the API's answer has none
        ComposeScreen.idleUntil(2)
        // the search field, the count, the one podcast once
        assertEquals(listOf("walks", "1 results", "Taipei Walks"), texts(page.window.decorView).filter { it.isNotEmpty() })
    }

    @Test
    fun aBlankSearchIsNotSent() {
        val page = search("   ")
        assertEquals(SearchViewModel.SearchState.HINT, ViewModelProvider(page)[SearchViewModel::class.java].state.value)
        assertFalse("Rail Notes" in texts(page.window.decorView))
    }
}

/**
 * The system hands a media controller's transport commands to the session's callback, and the session's metadata to
 * its controllers; Robolectric's framework controller and session drop them, so here they go to the service's session
 * callback and to the app's controller (the same process).
 */
@Implements(MediaController.TransportControls::class)
class SessionTransportControls {
    companion object {
        var callback: MediaSessionCompat.Callback? = null
    }

    @Implementation
    fun playFromMediaId(mediaId: String, extras: Bundle?) {
        callback?.onPlayFromMediaId(mediaId, extras)
    }
}

@Implements(MediaSession::class)
class RelayingMediaSession : ShadowMediaSession() {
    companion object {
        var controller: MediaController? = null
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        controller?.let { shadowOf(it).executeOnMetadataChanged(metadata) }
    }
}
