package app.network

import app.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlsTest {

    @Test
    fun debugBuildsFollowTheEnvironmentAndReleaseBuildsAlwaysUseProduction() {
        // Other tests point the hosts at a local stand-in; this class reads the property afresh.
        System.clearProperty("bus.server")
        AppSettings.setDebuggable(true)
        assertEquals("https://stage-api.bus.example/", ServerUrls.ApiBus.urlFor(Environment2.Staging))
        assertEquals("https://tw.search.example/", ServerUrls.TwSearch.urlFor(Environment2.Staging))

        AppSettings.setDebuggable(false)
        assertEquals("https://api.bus.example/", ServerUrls.ApiBus.urlFor(Environment2.Staging))
    }
}
