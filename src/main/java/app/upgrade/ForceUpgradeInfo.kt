/*
 * Holds the upgrade prompt's text and whether it may be ignored, read from a JSON object in the
 * remote config.
 */
package app.upgrade

import app.remoteconfig.RemoteConfig

data class ForceUpgradeInfo(val title: String, val message: String, val confirm: String, val ignorable: Boolean) {

    companion object {
        fun load(): ForceUpgradeInfo? =
                try {
                    // Returns null when no object is configured. The catch also turns any error
                    // while reading the four fields into null, so the caller shows no prompt.
                    RemoteConfig.forceUpgradeJsonObject
                            ?.let {
                                ForceUpgradeInfo(it.getString("title"),
                                        it.getString("message"),
                                        it.getString("confirm"),
                                        it.getBoolean("ignorable"))
                            }
                } catch (e: Exception) {
                    null
                }

    }
}
