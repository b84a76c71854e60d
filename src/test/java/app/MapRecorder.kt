package app

import com.google.android.gms.internal.maps.zzk
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.lang.reflect.Proxy

/**
 * Under Robolectric there is no map renderer (Play services): a GoogleMap whose renderer records
 * the calls that reach it (addMarker, addPolyline, moveCamera...), with the icon and camera
 * factories initialised the same way.
 */
class MapRecorder {

    val calls = ArrayList<Pair<String, List<Any?>>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T> recorder(type: Class<T>, record: Boolean): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (record) calls.add(method.name to args.orEmpty().toList())
            val returns = method.returnType
            when {
                returns == Void.TYPE -> null
                returns == java.lang.Boolean.TYPE -> false
                returns == java.lang.Float.TYPE -> 0f
                returns == java.lang.Integer.TYPE -> 0
                returns.isInterface -> recorder(returns, false)
                else -> null
            }
        } as T

    val map: GoogleMap = GoogleMap(recorder(IGoogleMapDelegate::class.java, true)).also {
        BitmapDescriptorFactory.zza(recorder(zzk::class.java, false))
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate::class.java, false))
    }

    fun <T> args(method: String): List<T> = calls.filter { it.first == method }.map {
        @Suppress("UNCHECKED_CAST")
        it.second[0] as T
    }
}
