/*
 * Covers favourite stop groups before and after sign-in. setUp starts a fresh account process and
 * loads the stops of route 101's path 0 through RouteRetrofit. It seeds two device groups, Work
 * with the first stop and Home with the first two, and resets the migration status and preference
 * singletons so no state carries over. await() turns callback-style view-model calls into a return
 * value by idling the main looper until the callback fires. Device state is then checked through
 * FavoritesStore and account state through serverGroups(), which reads the groups back from
 * PreferenceRetrofit.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Activity
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import app.TestEnvironment
import app.api.MigrationStatusApi
import app.api2.PreferenceRetrofit
import app.api2.RouteRetrofit
import app.favorites3.FavoritesStore
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import favoritesstore.FavoritesPreference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Favourite stop groups kept on the device signed out and on the preference stand-in signed in. */
@RunWith(RobolectricTestRunner::class)
class FavoriteGroupsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stops: List<Stop>

    @Before
    fun setUp() {
        PhoenixAccountManagerTest.startProcess(app)
        // as the manifest's start-up initializers do in the app; once a process
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        stops = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow().pathList.first { it.pathId == 0 }.stopList
        TestEnvironment.favorites(app, "Work" to stops.take(1), "Home" to stops.take(2))
        // Both singletons are reset so a signed-in state or cached groups from an earlier test do
        // not leak into this one.
        MigrationStatusApi.reset()
        FavoritesPreference.instance.reset()
    }

    /**
     * The callback stores its Result while the loop idles the main looper every 20 ms for up to 20
     * s. If the callback never fires, result stays null and !! throws; a failure Result is
     * rethrown by getOrThrow.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!.getOrThrow()
    }

    private fun signIn(user: String) {
        PhoenixAccountManagerTest.signIn(Robolectric.buildActivity(Activity::class.java).setup().get(), user)
    }

    private fun serverGroups() = runBlocking { PreferenceRetrofit.api.getStopGroups() }.getOrThrow().stopGroups

    /**
     * Reduces groups to their name and stop-id list so comparisons ignore ids and other fields.
     */
    private fun names(groups: List<RemoteStopGroup.StopGroups>) = groups.map { group -> group.name to group.stops.map { it.stopId } }

    @Test
    fun signingInMovesTheLocalGroupsToTheAccount() {
        signIn("migrating rider")
        // The move is expected to follow from opening the main screen signed in; the loop then
        // polls hasRemotePreference every 50 ms for up to 20 s.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 20_000
        while (!runBlocking { MigrationStatusApi.hasRemotePreference() } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The account must list Home before Work, each with the stops it was seeded with.
        assertEquals(listOf("Home" to stops.take(2).map { it.stopId }, "Work" to listOf(stops[0].stopId)), names(serverGroups()))
    }

    @Test
    fun aRenamedAndReorderedGroupIsKeptOnTheDeviceSignedOutAndOnTheServerSignedIn() {
        val local = FavoritesViewModel(0)
        // intArrayOf(1, 0) takes the old second group first, so Home, Work becomes Work, Home.
        val groups = await { cb -> local.reorderGroups(intArrayOf(1, 0), cb) }
        assertEquals(listOf("Work", "Home"), groups.map { it.title })
        await { cb -> local.renameGroup(groups[0].group.id, "Office", cb) }
        // Reloading from storage shows that the rename and the reorder were persisted, not just
        // held in memory.
        FavoritesStore.load()
        assertEquals(listOf("Office", "Home"), FavoritesStore.getGroups().map { it.name })

        signIn("editing rider")
        // Fetching the status after sign-in and resetting the preference singleton point the next
        // view model at the account instead of the device.
        runBlocking { MigrationStatusApi.fetchStatus(app) }
        FavoritesPreference.instance.reset()
        val remote = FavoritesViewModel(0)
        // The group's id comes from the account's own list, so it is found by name.
        val homeId = serverGroups().first { it.name == "Home" }.id!!
        await { cb -> remote.renameGroup(homeId, "House", cb) }
        // Swapping Home's two stops turns [stop 0, stop 1] into [stop 1, stop 0].
        await { cb -> remote.reorderStops(homeId, intArrayOf(1, 0), cb) }
        assertEquals(listOf("Office" to listOf(stops[0].stopId), "House" to listOf(stops[1].stopId, stops[0].stopId)),
            names(serverGroups()))
    }

    @Test
    fun aGroupPastTheAccountsLimitIsRefusedAsOverTheLimit() {
        // the two groups of every test and 48 more make the 50 that an account may hold
        for (n in 1..48) FavoritesStore.addGroup("Group $n")
        // Persists the 48 added groups together with the two seeded ones before the rider signs
        // in.
        FavoritesStore.save()
        signIn("collecting rider")
        runBlocking { MigrationStatusApi.fetchStatus(app) }
        FavoritesPreference.instance.reset()
        // addItemsToNewGroup returns a Result, which passes through await unchanged;
        // exceptionOrNull takes out the refusal it carries.
        val refused = await { cb ->
            MainScope().launch { cb(Result.success(FavoritesPreference.instance.addItemsToNewGroup(stops.take(1), "One too many"))) }
        }.exceptionOrNull()
        assertEquals(ErrorCode.OverLimit, (refused as PreferenceException).error)
        // The account still holds exactly 50 groups, so the refused group was not added.
        assertEquals(50, serverGroups().size)
    }
}
