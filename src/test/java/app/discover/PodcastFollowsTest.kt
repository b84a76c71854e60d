package app.discover

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkManager
import app.TestEnvironment
import app.idleUntil
import app.model.ContentType
import app.resources.PodcastSdk
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.valsatec.android.podcast.follow.myfollow.MyFollowActivity
import kotlinx.coroutines.runBlocking
import network.JsonHttpClientFactory
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.PodcastRepository

/** The podcasts that the signed-in account follows (in a process of its own: the podcast SDK keeps its first application's cookies). */
@RunWith(RobolectricTestRunner::class)
class PodcastFollowsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theDiscoverPageKeepsTheAccountsFollowsForItsCarouselAndSeeAllListsThemUnderMyFollows() {
        val app = RuntimeEnvironment.getApplication()
        // the version that the Android build writes into the manifest (the account layer's managers are this application's)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        // as the manifest's start-up initializers do in the app; once a process
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), "listener")
        // the account follows two podcasts on the podcast API (through the app's own client, with its cookies)
        val network = PodcastSdk.sConfig.networkConfig
        for (id in listOf("p2", "p3")) runBlocking {
            JsonHttpClientFactory.create(network.host, useCookies = true)
                .postJson(network.nameSpace + "/podcast/follows/" + id, JSONObject().put("followed", true))
        }
        PodcastDiscoverTest.serveMedia(app)
        val page = PodcastDiscoverTest.openPodcastLink("abubus://podcast/discovery")
        // resumed, the page stores the account's follows, which its followed carousel shows
        val followed = PodcastRepository.getRecommendedSubs(10, ContentType.PODCAST).also { it.observeForever {} }
        idleUntil { followed.value?.map { it.displayName }?.toSet() == setOf("Rail Notes", "Taipei Walks") }
        // the carousel's see-all (the page's handler) opens my follows, newest first
        page.supportFragmentManager.fragments.filterIsInstance<DiscoverFragment>().single().onSeeAllClick(page)
        val follows = Robolectric.buildActivity(MyFollowActivity::class.java, shadowOf(page).nextStartedActivity).setup().visible().get()
        idleUntil { PodcastDiscoverTest.texts(follows.window.decorView) == listOf("Taipei Walks", "Rail Notes") }
    }
}
