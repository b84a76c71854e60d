package app.network

import app.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlsTest {

    @Test
    fun debugBuildsFollowTheEnvironmentAndReleaseBuildsAlwaysUseProduction() {
        // Other tests point the hosts at a local stand-in; this class reads the property afresh,
        // and gives it back for the tests that follow.
        val server = System.clearProperty("bus.server")
        try {
            AppSettings.setDebuggable(true)
            assertEquals("https://stage-api.bus.example/", ServerUrls.ApiBus.urlFor(Environment2.Staging))
            assertEquals("https://tw.search.example/", ServerUrls.TwSearch.urlFor(Environment2.Staging))

            AppSettings.setDebuggable(false)
            assertEquals("https://api.bus.example/", ServerUrls.ApiBus.urlFor(Environment2.Staging))
        } finally {
            if (server != null) System.setProperty("bus.server", server)
        }
    }
}
