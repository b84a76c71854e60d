/*
 * Drives the settings screen under Robolectric. Each test opens it through the main screen's menu
 * and clicks rows by their visible text with ComposeScreen. It then checks what SettingsHelper
 * records, what the bus database on disk returns, or which activity was started next. The test
 * server is started once for the class. The dataset.json resource gives the expected database
 * version and route descriptions, so the assertions follow that data rather than fixed strings.
 * WorkManager is rebuilt for each test's application before any screen is opened. The very tall
 * screen qualifier gives the settings list room to compose rows far down it, which the clicks by
 * text need.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import app.ComposeScreen
import app.TestEnvironment
import app.notifications.BusDatabase
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.platform.phoenix.core.ManageAccountsActivity
import com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity
import com.quatador.mobile.privacy.PrivacyLinkActivity
import dbupdate.DatabaseUpdateDataSource
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import privacy.PrivacyManager
import stubs.server.BusServer

/** The settings screen, opened from the main screen's menu, against the bus data stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class SettingsTest {

    /**
     * Runs once before any test, so the server that the screens and helpers reach is up before the
     * first activity is built.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }

        /**
         * Parsed once, on first use, from the resource found through BusServer's class. The !!
         * makes a missing resource fail at once with a NullPointerException.
         */
        private val dataset by lazy { JSONObject(BusServer::class.java.getResourceAsStream("/dataset.json")!!.reader().readText()) }
    }

    /** What the manifest's start-up initializer does on a device: a WorkManager of this test's application. */
    @Before
    fun workManager() {
        // Both static WorkManagerImpl instances are cleared by reflection, because
        // WorkManager.initialize throws when an instance already exists and these statics can
        // outlive the previous test's application.
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
    }

    /**
     * Builds the main screen and idles its looper so the menu is ready, then clicks the settings
     * item. It checks that the started intent targets SettingsActivity before building that
     * activity from the same intent. ComposeScreen.idleUntil(1) runs before the screen is
     * returned, so callers get rows they can click by text.
     */
    private fun openSettings(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, next).setup().get().also { ComposeScreen.idleUntil(1) }
    }

    /**
     * Scans the data set's routes array for the entry with this integer key. If no route has the
     * key, first throws NoSuchElementException and the test fails.
     */
    private fun route(key: Int): JSONObject = dataset.getJSONArray("routes").let { routes ->
        (0 until routes.length()).map { routes.getJSONObject(it) }.first { it.getInt("key") == key }
    }

    /**
     * The switch must be persisted through SettingsHelper: a MainActivity built afresh after the
     * click reads it and hides the icon wall (GONE).
     */
    @Test
    fun theSimpleModeSwitchIsKeptAndTheMainScreenThenHidesItsIconWall() {
        val settings = openSettings()

        ComposeScreen.click(settings, settings.getString(R.string.ui_top_switch_title))

        assertTrue(SettingsHelper(settings).isSimpleMode)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_icon_wall).visibility)
    }

    /**
     * Picks English in the locale dialog and confirms. It then polls until the helper reports the
     * English app locale before checking the database language, the recorded version and the
     * English description of route key 101.
     */
    @Test
    fun choosingEnglishDownloadsTheEnglishDatabaseAndTheAppReadsIt() {
        val settings = openSettings()
        val helper = SettingsHelper(settings)

        ComposeScreen.click(settings, settings.getString(R.string.localeSettingTitle))
        ComposeScreen.click(settings, settings.getString(R.string.app_locale_english))
        ComposeScreen.click(settings, settings.getString(R.string.dialogPositiveAction))
        ComposeScreen.idleUntil { helper.appLocale == SettingsHelper.AppLocale.English }

        assertEquals(SettingsHelper.AppLocale.English, helper.currentDbLang)
        assertEquals(dataset.getInt("version"), helper.lastUpdateVersion)
        // Opened from disk after the switch, so the description comes from whatever database is
        // installed at that point. It is closed once the single lookup is done.
        val db = BusDatabase.openBusDatabase(settings)
        assertEquals(route(101).getJSONObject("desc").getString("en"), BusDatabase.findRouteByKey(db, 101)?.description)
        db.close()
    }

    /**
     * Opening and closing the database first sets up the installed copy. The assertion is the
     * precondition that the data set's version is newer than the recorded one, so the click has
     * something to download.
     */
    @Test
    fun theVersionItemDownloadsTheStandInsNewerDatabase() {
        val settings = openSettings()
        val helper = SettingsHelper(settings)
        BusDatabase.openBusDatabase(settings).close()
        assertTrue(helper.lastUpdateVersion < dataset.getInt("version"))

        ComposeScreen.click(settings, settings.getString(R.string.database_version_title))
        ComposeScreen.idleUntil { helper.lastUpdateVersion == dataset.getInt("version") }

        assertEquals(dataset.getInt("version"), helper.lastUpdateVersion)
        // The version row is awaited separately from the helper's value, up to idleUntil(5). Its
        // text must end with V and the data set's version, e.g. V42 for version 42.
        ComposeScreen.idleUntil(5) { ComposeScreen.texts(settings).any { it.endsWith("V" + dataset.getInt("version")) } }
        assertTrue(ComposeScreen.texts(settings).any { it.endsWith("V" + dataset.getInt("version")) })
        val db = BusDatabase.openBusDatabase(settings)
        // The zh description comes from the default-language database, which a plain version
        // update replaces.
        assertEquals(route(101).getJSONObject("desc").getString("zh"), BusDatabase.findRouteByKey(db, 101)?.description)
        db.close()
    }

    /**
     * Two phases. First, with auto update disabled, a click only shows the update-available text
     * and leaves the recorded version unchanged. Second, once the recorded version equals the data
     * set's, a second click must leave the files directory with the same set of names.
     */
    @Test
    fun withoutAutoUpdateACheckOnlyReportsTheUpdateAndAnUpdateThatIsNotNewerDownloadsNothing() {
        val settings = openSettings()
        val helper = SettingsHelper(settings)
        BusDatabase.openBusDatabase(settings).close()
        val installed = helper.lastUpdateVersion
        helper.setAutoUpdateOption(SettingsHelper.AutoUpdateOption.Disabled)
        val available = settings.getString(R.string.database_update_notification)

        ComposeScreen.click(settings, settings.getString(R.string.database_version_title))
        ComposeScreen.idleUntil { available in ComposeScreen.texts(settings) }

        assertTrue(available in ComposeScreen.texts(settings))
        assertEquals(installed, helper.lastUpdateVersion)

        // the server's version is now the installed one: the forced update finds nothing newer
        helper.lastUpdateVersion = dataset.getInt("version")
        // Snapshot of the file names before the second click. Comparing the sets after it shows
        // whether any file was added or removed.
        val files = settings.filesDir.list()!!.toSet()
        ComposeScreen.click(settings, settings.getString(R.string.database_version_title))
        ComposeScreen.idleUntil { available !in ComposeScreen.texts(settings) }
        // Extra idling after the message has gone gives any late work time to run before the files
        // are compared.
        ComposeScreen.idleUntil(2)

        assertEquals(files, settings.filesDir.list()!!.toSet())
    }

    /**
     * Calls the download directly with a path the server lacks. Whatever exception it throws, the
     * recorded version and route 101's zh description must stay as they were.
     */
    @Test
    fun aFailedDownloadKeepsTheDatabaseInPlace() {
        val settings = openSettings()
        val helper = SettingsHelper(settings)
        BusDatabase.openBusDatabase(settings).close()
        val installed = helper.lastUpdateVersion

        assertThrows(Exception::class.java) {
            // startServer is called again here for the base URL it returns, which the path is
            // appended to; the class setup has already started the server.
            runBlocking { DatabaseUpdateDataSource.downloadDatabase(settings, TestEnvironment.startServer() + "bustracker/data/missing.gz") }
        }

        assertEquals(installed, helper.lastUpdateVersion)
        val db = BusDatabase.openBusDatabase(settings)
        assertEquals(route(101).getJSONObject("desc").getString("zh"), BusDatabase.findRouteByKey(db, 101)?.description)
        db.close()
    }

    /** A row's screen, started as the settings start it, once it has finished: what it opened. */
    private fun opened(settings: Activity, type: Class<out Activity>): Intent {
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(type.name, next.component?.className)
        val screen = Robolectric.buildActivity(type, next).setup().get()
        ComposeScreen.idleUntil { screen.isFinishing }
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * The opened page must be a VIEW intent whose host ends with the portal domain and whose
     * device_session_id query parameter is not blank. orEmpty turns a missing parameter into an
     * assertion failure rather than a NullPointerException.
     */
    @Test
    fun thePrivacyControlsRowOpensThePrivacyPageOfTheSignInServersSession() {
        val settings = openSettings()

        ComposeScreen.click(settings, PrivacyManager.yourPrivacyControlsText(settings))
        val page = opened(settings, PrivacyLinkActivity::class.java)

        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.data!!.host!!.endsWith(".mydashboard.portal.example"))
        assertTrue(page.data!!.getQueryParameter("device_session_id").orEmpty().isNotBlank())
    }

    @Test
    fun aTermsRowOpensTheTermsPageThatTheSignInServerNames() {
        val settings = openSettings()

        ComposeScreen.click(settings, settings.getString(R.string.others_terms_title))
        val page = opened(settings, TermsAndPrivacyActivity::class.java)

        // The expected link is read straight from the server's legal links endpoint, using the
        // default locale's language tag. Its utos entry must equal the data of the intent the
        // terms screen opened.
        val links = JSONObject(URL(TestEnvironment.startServer() + "api/v1/legal/links?language=" + Locale.getDefault().toLanguageTag()).readText())
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(links.getJSONObject("response").getJSONObject("links").getString("utos"), page.dataString)
    }

    /**
     * Signs in before opening settings, so the first screen shows no login text. The account row
     * goes through the account activity, which starts ManageAccountsActivity for a result. Logging
     * out takes the row plus a confirmation. The dialog that follows has a single confirm button
     * and no cancel. Closing it leaves the login text shown again.
     */
    @Test
    fun signedInTheAccountRowOpensTheAccountListAndSigningOutAsksOnce() {
        val app = RuntimeEnvironment.getApplication()
        PhoenixAccountManagerTest.startProcess(app)
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), "rider")
        val settings = openSettings()
        assertFalse(settings.getString(R.string.loginText) in ComposeScreen.texts(settings))

        ComposeScreen.click(settings, settings.getString(R.string.account_login_title))
        val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        assertEquals(ManageAccountsActivity::class.java.name, shadowOf(phoenix.get()).nextStartedActivityForResult.intent.component?.className)

        ComposeScreen.click(settings, settings.getString(R.string.account_logout_title))
        ComposeScreen.click(settings, settings.getString(R.string.account_logout_confirm_title))
        // Sign-out finishes asynchronously, so the dialog message is awaited for up to
        // idleUntil(5) before the account state is checked.
        ComposeScreen.idleUntil(5) { settings.getString(R.string.logout_dialog_message) in ComposeScreen.texts(settings) }

        // signed out; what follows tells so, with no second choice
        assertNull(PhoenixAccountManager.getInstance(app).getActiveAccount(app))
        assertFalse(settings.getString(android.R.string.cancel) in ComposeScreen.texts(settings))
        ComposeScreen.click(settings, settings.getString(R.string.logout_dialog_confirm))
        assertFalse(settings.getString(R.string.logout_dialog_message) in ComposeScreen.texts(settings))
        assertTrue(settings.getString(R.string.loginText) in ComposeScreen.texts(settings))
    }
}
