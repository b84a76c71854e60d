/*
 * Every hook discards its input: init and logEvent have empty bodies, and interceptor always
 * returns null.
 */
package app.telemetry

import android.app.Application
import okhttp3.Interceptor

/** No-op telemetry hooks. */
object Telemetry {
    fun init(application: Application) {}

    fun logEvent(
        eventName: String,
        params: Map<String, Any?>?,
        flag: Boolean,
        eventTrigger: String,
        eventType: String,
        value: Long,
    ) {}

    val interceptor: Interceptor?
        get() = null
}
