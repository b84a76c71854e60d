/*
 * Exposes the remote config's train query time offset, which may be null.
 */
package app.railway

import app.remoteconfig.RemoteConfig
import app.time2.TimeOffset

class ConfigRepository(private val configs: RemoteConfig = RemoteConfig) {
    val settings: TimeOffset?
        get() = configs.trainQueryTimeOffset
}
