/*
 * Defines what a push handler must provide: setup with a context, a registration callback, and an
 * FCM notification filter.
 */
package app.debug.push

import android.content.Context
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter

abstract class BaseMessageManager {
    companion object;

    abstract fun init(context: Context)
    abstract fun onRegistered()
    abstract fun createNotificationFilter(): ShadowfaxFCMNotificationFilter
}
