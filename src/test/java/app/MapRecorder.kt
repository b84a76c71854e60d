package app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzk
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapViewDelegate
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.internal.zzcc
import com.google.android.gms.maps.internal.zzf
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

/**
 * Under Robolectric there is no map renderer (Play services): a GoogleMap whose renderer records
 * the calls that reach it (addMarker, addPolyline, moveCamera...), with the icon and camera
 * factories initialised the same way.
 */
class MapRecorder {

    /**
     * Calls in arrival order, each a method name with its arguments, or an empty list when there
     * are none; only the delegate proxy adds to it.
     */
    val calls = ArrayList<Pair<String, List<Any?>>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T> recorder(type: Class<T>, record: Boolean): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (record) calls.add(method.name to args.orEmpty().toList())
            // Proxies must return a value that fits the declared type, since a null returned for a
            // primitive fails on unboxing.
            val returns = method.returnType
            when {
                returns == Void.TYPE -> null
                returns == java.lang.Boolean.TYPE -> false
                returns == java.lang.Float.TYPE -> 0f
                returns == java.lang.Integer.TYPE -> 0
                // An interface return gets a new non-recording proxy, so the caller gets an object
                // instead of null, but calls on that object do not reach calls.
                returns.isInterface -> recorder(returns, false)
                else -> null
            }
        } as T

    /**
     * This single recording instance backs map and also each map view's getMap and getMapAsync.
     */
    private val delegate = recorder(IGoogleMapDelegate::class.java, true)

    val map: GoogleMap = GoogleMap(delegate).also {
        // Both factories get non-recording proxies when map is built, so icon and camera-update
        // calls made after that reach a proxy.
        BitmapDescriptorFactory.zza(recorder(zzk::class.java, false))
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate::class.java, false))
    }

    /**
     * What a device has for a MapView (maps-compose's GoogleMap): Play services and the Play Store
     * installed, signed with the Google certificate that the client library checks, and the maps
     * module, whose map views hand out this recorder's map.
     */
    fun serveMapViews(context: Context) {
        // Reads the first entry of zzm's static array zza by reflection, turns it into bytes
        // through zzj.zzf, and signs both installed packages with those bytes.
        val certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
        val bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf").apply { isAccessible = true }.invoke(certs[0]) as ByteArray
        // Both package names are installed the same way, with versionCode equal to the library's
        // GOOGLE_PLAY_SERVICES_VERSION_CODE.
        for (name in listOf("com.google.android.gms", "com.android.vending")) shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            @Suppress("DEPRECATION")
            versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(bytes))
            // Marks each package as an enabled system app in the shadow package manager.
            applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        // Answers by method name: zze and zzj get the same non-recording proxies as the factories,
        // zzg builds a map view for the unwrapped Context, zzd answers 1, and anything else gets
        // null.
        val creator = Proxy.newProxyInstance(zzf::class.java.classLoader, arrayOf(zzf::class.java)) { _, method, args ->
            when (method.name) {
                "zze" -> recorder(ICameraUpdateFactoryDelegate::class.java, false)
                "zzj" -> recorder(zzk::class.java, false)
                "zzg" -> mapView(ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Context)
                "zzd" -> 1
                else -> null
            }
        }
        // The creator goes into a static field, so it stays in place for later tests in the same
        // JVM.
        zzcc::class.java.getDeclaredField("zzc").apply { isAccessible = true }.set(null, creator)
    }

    /**
     * Each call makes a new plain View as the map's view, while the map itself is always the
     * shared recording delegate.
     */
    private fun mapView(context: Context): IMapViewDelegate {
        val view = View(context)
        // getMapAsync hands the delegate to the callback at once, on the calling thread, and
        // returns null.
        return Proxy.newProxyInstance(IMapViewDelegate::class.java.classLoader, arrayOf(IMapViewDelegate::class.java)) { _, method, args ->
            when (method.name) {
                "getView" -> ObjectWrapper.wrap(view)
                "getMap" -> delegate
                "getMapAsync" -> (args[0] as zzat).zzb(delegate).let { null }
                else -> null
            }
        } as IMapViewDelegate
    }

    /**
     * Takes only the first argument of each call to that method, cast unchecked to T, in call
     * order: two addMarker calls give two items. A call with no arguments throws
     * IndexOutOfBoundsException.
     */
    fun <T> args(method: String): List<T> = calls.filter { it.first == method }.map {
        @Suppress("UNCHECKED_CAST")
        it.second[0] as T
    }
}
