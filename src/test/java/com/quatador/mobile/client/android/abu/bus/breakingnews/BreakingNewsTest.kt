/*
 * publishedNews reads dataset.json from the classpath beside BusServer. It keeps bus-stream items
 * whose pubDate is not after now, newest first, as (title, url), and both tests compare the screen
 * with it. openNewsFromTheMenu clicks the main screen's menu item, builds BreakingNewsActivity
 * from the intent that click started, and waits until the newest title is composed. The browser
 * test follows a click on that title into BrowserActivity and reads the URL its WebView last
 * loaded, before and after recreation.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import android.webkit.WebView
import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import stubs.server.BusServer

/** The main screen's Breaking news menu item, the news list of the stand-in and the in-app browser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BreakingNewsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }

        /** The bus news of the data set that are published by now, newest first: (title, url). */
        private fun publishedNews(): List<Pair<String, String>> {
            val news = JSONObject(BusServer::class.java.getResourceAsStream("/dataset.json")!!.reader().readText()).getJSONArray("news")
            // Each call uses the clock at that moment, so an item whose pubDate passes during the
            // run starts to count.
            return (0 until news.length()).map { news.getJSONObject(it) }
                .filter { it.getString("stream") == "bus" && !ZonedDateTime.parse(it.getString("pubDate")).isAfter(ZonedDateTime.now()) }
                .sortedByDescending { ZonedDateTime.parse(it.getString("pubDate")) }
                .map { it.getString("title") to it.getString("url") }
        }
    }

    private fun openNewsFromTheMenu(): BreakingNewsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles so the main screen's posted start-up work runs before its menu is clicked.
        ShadowLooper.idleMainLooper()
        shadowOf(main).clickMenuItem(R.id.menu_breaking_news)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(BreakingNewsActivity::class.java.name, next.component?.className)
        val news = Robolectric.buildActivity(BreakingNewsActivity::class.java, next).setup().get()
        // The list fills asynchronously; once the first published title is shown, the list is
        // taken as loaded.
        ComposeScreen.idleUntil { publishedNews().first().first in ComposeScreen.texts(news) }
        return news
    }

    @Test
    fun theMenuItemShowsTheStandInsNewsNewestFirst() {
        val news = openNewsFromTheMenu()

        val titles = publishedNews().map { it.first }
        // Keeps only screen texts that are titles, so other labels are ignored while order and
        // completeness are still compared.
        assertEquals(titles, ComposeScreen.texts(news).filter { it in titles })
    }

    @Test
    fun aNewsItemOpensItsPageInTheBrowser() {
        val news = openNewsFromTheMenu()
        val (title, url) = publishedNews().first()

        ComposeScreen.click(news, title)
        val next = shadowOf(news).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, next.component?.className)
        val controller = Robolectric.buildActivity(BrowserActivity::class.java, next).setup()
        fun loaded(): String? {
            // Waits until a WebView is in the tree and has loaded some URL.
            ComposeScreen.idleUntil(10) { findWebView(controller.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
            return shadowOf(findWebView(controller.get().window.decorView)).lastLoadedUrl
        }

        assertEquals(url, loaded())
        // turned, the screen loads the same page again
        controller.recreate()
        // After recreate, controller.get() is the new activity, so this reads the new WebView.
        assertEquals(url, loaded())
    }

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null.
     */
    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
