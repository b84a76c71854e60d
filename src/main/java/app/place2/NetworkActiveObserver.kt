/*
 * Asks a PlaceUpdateListener to refresh whenever the default network becomes active, but only
 * while the lifecycle owner is resumed: onResume registers with the ConnectivityManager and
 * onPause unregisters. The context and listener are held weakly, so if either is collected the
 * calls quietly do nothing.
 */
package app.place2

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quatador.mobile.client.android.abu.bus.place.getConnectivityManager
import java.lang.ref.WeakReference

class NetworkActiveObserver(
        context: Context,
        listener: PlaceUpdateListener
): DefaultLifecycleObserver, ConnectivityManager.OnNetworkActiveListener {
    private val contextRef = WeakReference(context)
    private val listenerRef = WeakReference(listener)

    override fun onNetworkActive() {
        listenerRef.get()?.refresh()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        contextRef.get()?.let(::getConnectivityManager)?.addDefaultNetworkActiveListener(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        contextRef.get()?.let(::getConnectivityManager)?.removeDefaultNetworkActiveListener(this)
    }
}
