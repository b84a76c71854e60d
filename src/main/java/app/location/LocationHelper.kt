/*
 * Collects location helpers in one object: fixed map coordinates, checks for location providers
 * and permissions, distance formatting, and a cached last-known location. getLocationUpdates wraps
 * LocationFinder2.find and stores each emitted result through setLastLocation into the single
 * mutable field lastKnownLocation. getLocation builds on that flow: it keeps only the first result
 * and turns an upstream error into LocationResult.NoLocation. Readers use lastLocation, which may
 * be null, or lastLocationOrDefault, which falls back to a default location chosen by the current
 * region.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.context.ContextHolder
import app.crash.CrashReporter
import app.res.ResourceIds
import app.settings.AppSettings
import app.settings.Region2
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import com.yahoo.mobile.client.share.logging.Log
import constants.METRO_CITY_AKLRT
import constants.METRO_CITY_DHL
import constants.METRO_CITY_KHC
import constants.METRO_CITY_KLRT
import constants.METRO_CITY_TCC
import constants.METRO_CITY_TPC
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

object LocationHelper {
    /**
     * Each LatLng is built on first read and then reused; createDefaultLocation reads
     * TaiChungStation and TaipeiStation.
     */
    val TaiChungStation by lazy { LatLng(24.1372145, 120.6848355) }
    val TaipeiStation by lazy { LatLng(25.0477505, 121.5170599) }
    val KaohsiungStation by lazy { LatLng(22.63966255, 120.3027023) }

    val NewTaipei by lazy { LatLng(24.984328, 121.527247) }
    val TaiChung by lazy { LatLng(24.16199, 120.64903) }
    val TaoYuan by lazy { LatLng(25.155597, 121.458851) }
    val TaipeiCity by lazy { LatLng(25.041135, 121.565685) }
    val KaoXiong by lazy { LatLng(22.594886, 120.305004) }

    // The metro city (MetroActivity's tab) that a transfer station of each metro or light rail opens; the metro
    // maps have no Taoyuan city, so its stations offer none.
    const val taipeiMetroLabel = METRO_CITY_TPC
    const val kaohsiungMetroLabel = METRO_CITY_KHC
    const val danhaiLightRailLabel = METRO_CITY_DHL
    const val taichungMetroLabel = METRO_CITY_TCC
    val taoyuanMetroLabel: String? = null
    const val kaohsiungLightRailLabel = METRO_CITY_KLRT
    const val ankengLightRailLabel = METRO_CITY_AKLRT

    // String resources, loaded on first use.
    @JvmStatic
    val labelSix by lazy { ContextHolder.context.getString(ResourceIds.F4) }
    @JvmStatic
    val labelTwo by lazy { ContextHolder.context.getString(ResourceIds.B4) }
    @JvmStatic
    val labelSeven by lazy { ContextHolder.context.getString(ResourceIds.G4) }
    @JvmStatic
    val labelFive by lazy { ContextHolder.context.getString(ResourceIds.E4) }
    @JvmStatic
    val labelThree by lazy { ContextHolder.context.getString(ResourceIds.D4) }
    @JvmStatic
    val labelFour by lazy { ContextHolder.context.getString(ResourceIds.C4) }
    @JvmStatic
    val labelOne by lazy { ContextHolder.context.getString(ResourceIds.A4) }

    // Rough bounding box around Taiwan.
    @JvmStatic
    fun isInTaiwan(longitude: Double, latitude: Double): Boolean {
        // Longitude comes first, and both ranges are inclusive: (121.5, 25.0) is inside, while
        // (118.9, 25.0) is outside.
        return longitude in 119.0..123.0 && latitude in 21.0..27.0
    }

    @JvmStatic
    fun isFusedLocationEnabled(context: Context): Boolean {
        // The SDK check runs first because FUSED_PROVIDER exists only from API level S; on older
        // devices the && short-circuits to false. A null manager makes the comparison with true
        // give false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getLocationManager(context)
            ?.isProviderEnabled(
                LocationManager.FUSED_PROVIDER
            ) == true
    }

    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean {
        // Looks up the service directly instead of through getLocationManager, with the same
        // null-to-false result.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        // Any result code other than SUCCESS, and any exception thrown by the check, both count as
        // unavailable.
        return try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        // True as soon as any of the four providers is enabled; later checks are skipped once one
        // returns true.
        return isGpsEnabled(context) || isNetworkProviderEnabled(context) || isPassiveProviderEnabled(context) || isFusedLocationEnabled(
            context
        )
    }

    @JvmStatic
    fun isNetworkProviderEnabled(context: Context): Boolean {
        return getLocationManager(context)?.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        ) == true
    }

    @JvmStatic
    fun isPassiveProviderEnabled(context: Context): Boolean {
        return getLocationManager(context)?.isProviderEnabled(
            LocationManager.PASSIVE_PROVIDER
        ) == true
    }

    @JvmStatic
    fun setLastLocation(location: Location?) {
        // Overwrites the cache; passing null clears it, so lastLocationOrDefault falls back to the
        // default again.
        lastKnownLocation = location
    }

    private fun getLocationManager(context: Context): LocationManager? {
        return context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Never null: when the cache is empty, each read builds a new default Location, and that
     * Location is not stored back.
     */
    @JvmStatic
    val lastLocationOrDefault: Location
        get() = lastKnownLocation ?: createDefaultLocation()

    @JvmStatic
    val lastLocation: Location? get() = lastKnownLocation
    private var lastKnownLocation: Location? = null

    @JvmStatic
    fun createDefaultLocation(): Location {
        // The provider string is "default_location". Region2.Taichung picks TaiChungStation, and
        // every other region picks TaipeiStation.
        return Location("default_location").apply {
            applyLatLng(
                if (AppSettings.getCurrentRegion() == Region2.Taichung) TaiChungStation else TaipeiStation
            )
        }
    }

    @JvmStatic
    fun formatDistance(meters: Int, showSimplifiedChinese: Boolean = AppSettings.isChineseLocale()): String {
        return when {
            meters < 0 -> if (showSimplifiedChinese) "? 公尺" else "? m"

            meters in 1..999 -> if (showSimplifiedChinese) "${meters}公尺" else "${meters}m"

            else -> {
                val unit = if (showSimplifiedChinese) "公里" else "km"
                "%.1f$unit".format(meters / 1000.0)
            }
        }
    }

    @JvmStatic
    fun hasCoarseLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        // Either coarse or fine permission is enough.
        return hasCoarseLocationPermission(context) || hasFineLocationPermission(context)
    }

    fun getLocationUpdates(
        highAccuracy: Boolean, caller: String, applicationContext: Context
    ): Flow<LocationResult> {
        // The flow is cold, so nothing is requested until it is collected; the cache is updated
        // for every emitted result as it passes through.
        return LocationFinder2.find(highAccuracy, caller, applicationContext).onEach {
            setLastLocation(it.asLocation())
        }
    }

    suspend fun getLocation(
        highAccuracy: Boolean, caller: String, applicationContext: Context
    ): LocationResult {
        // catch sees only upstream failures. An error that is not an Exception is still reported,
        // but NoLocation receives null for it.
        val locationFlow = getLocationUpdates(
            highAccuracy, caller, applicationContext
        ).catch { error ->
            Log.error(TAG, "startLocationUpdate caught", error)
            CrashReporter.reportDelayed(error, 0L)
            emit(LocationResult.NoLocation(error as? Exception))
        }
        // first() cancels the upstream after one element; if the flow completes without emitting
        // anything, it throws NoSuchElementException.
        return locationFlow.first()
    }

    private const val TAG = "LocationHelper"
}
