package app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.context.ContextHolder
import app.favorites3.FavoritesStore
import app.settings.AppSettings
import app.transit.Stop
import stubs.server.BusServer
import java.lang.ref.WeakReference
import org.robolectric.Shadows.shadowOf

/**
 * What the application class sets up before the app's hosts are read: the context and the
 * settings, with every host pointed at one bus data stand-in started for the tests of this JVM
 * (the hosts are read once, so all tests share it).
 */
object TestEnvironment {

    private val serverUrl: String by lazy {
        val server = BusServer.start(0)
        "http://127.0.0.1:${server.address.port}/".also { System.setProperty("bus.server", it) }
    }

    /** Starts the stand-in once and points the hosts at it; before the application is created, for the app's own start. */
    fun startServer(): String = serverUrl

    fun setUp(context: Context) {
        serverUrl
        ContextHolder.setApplicationRef(WeakReference(context))
        AppSettings.initialize(context)
    }

    /** The device where a phone's network location puts it, with the app allowed to read it. */
    fun locateDevice(context: Context, lat: Double, lon: Double) {
        shadowOf(context.applicationContext as android.app.Application)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    /**
     * The device's favourite stop groups, as the add-stop dialog makes them, newest first: the store
     * keeps the first context it is given, so it is handed this test's (its own files).
     */
    fun favorites(context: Context, vararg groups: Pair<String, List<Stop>>) {
        FavoritesStore::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(FavoritesStore, context)
        FavoritesStore.clearAll()
        groups.forEach { (name, stops) -> FavoritesStore.addStops(FavoritesStore.addGroup(name), stops) }
        FavoritesStore.save()
    }
}
