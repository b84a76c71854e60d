/*
 * Checks that a fetch through YConfig against the server TestEnvironment sets up turns
 * RemoteConfig.isReportMenuEnabled from false to true. The store, cache and sync singletons are
 * initialized with the application before fetch is called. The listener writes its outcome into
 * result, and the loop sleeps and idles the main looper until result is set or ten seconds pass.
 */
package app.remoteconfig

import android.app.Application
import android.os.Looper
import app.TestEnvironment
import app.config.ConfigError
import app.config.ConfigListener
import app.config.YConfig
import app.config.cache.ConfigCache
import app.config.store.ConfigStore
import app.config.sync.ConfigSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigFetchTest {

    @Test
    fun aConfigFetchedFromTheServerChangesWhatRemoteConfigAnswers() {
        val app = RuntimeEnvironment.getApplication()
        TestEnvironment.setUp(app)
        // the served config.json lists "enableReportMenu" among its features; the default has none
        assertFalse(RemoteConfig.isReportMenuEnabled)

        // as BaseApplication's "initConfigs" startup step
        val yConfig = YConfig.getInstance(app)
        ConfigStore.getInstance().initialize(app)
        ConfigCache.getInstance().initialize(app)
        ConfigSync.getInstance().initialize(app)
        // Stays null until onSuccess or onError runs; onComplete leaves it alone, so it never ends
        // the wait.
        var result: String? = null
        yConfig.setListener(object : ConfigListener {
            override fun onError(error: ConfigError) { result = "error: ${error.message}" }
            override fun onSuccess() { result = "success" }
            override fun onComplete() {}
        })
        yConfig.fetch()
        // On timeout result is still null, and the equality assertion below fails rather than the
        // test hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Sleeping gives background work time to progress; idling then runs whatever callbacks
            // have been posted to the main looper.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals("success", result)
        assertTrue(RemoteConfig.isReportMenuEnabled)
    }
}
