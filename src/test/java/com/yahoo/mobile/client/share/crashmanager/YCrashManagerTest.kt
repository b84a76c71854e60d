/*
 * Starts a local test server, prepares the app environment against it, initializes the crash
 * manager and reports a handled exception carrying a marker number. The test then polls the
 * server's crash list, parsed as a JSON array, until an entry's raw text holds the marker or 20
 * seconds pass, and checks that entry's kind and exception class.
 */
package com.yahoo.mobile.client.share.crashmanager

import android.app.Application
import app.TestEnvironment
import app.crash.CrashReporter
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class YCrashManagerTest {

    @Test
    fun aHandledExceptionThatTheAppReportsReachesTheCollector() {
        val server = TestEnvironment.startServer()
        TestEnvironment.setUp(RuntimeEnvironment.getApplication())

        // as BaseApplication.initYCrashManager
        YCrashManager.initializeAsEmbraceWrapper()
        CrashReporter.report(IllegalStateException("stop list parse failed 7431"))

        var reports = JSONArray()
        // Delivery is asynchronous, so the list is re-read every 100 ms, at most about 200 reads
        // before the deadline.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            reports = JSONArray(URL(server + "crashes").readText())
            if ((0 until reports.length()).any { reports.getJSONObject(it).optString("raw").contains("7431") }) break
            Thread.sleep(100)
        }
        val report = (0 until reports.length()).map { reports.getJSONObject(it) }
            .firstOrNull { it.optString("raw").contains("7431") }
        assertTrue("reports received: $reports", report != null)
        assertTrue(report!!.getString("kind") == "exception")
        assertTrue(report.getString("raw").contains("IllegalStateException"))
    }
}
