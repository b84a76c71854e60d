/*
 * Resolves the app's server base URLs and gateway values from the API environment stored in
 * settings. The first access to the object reads ContextHolder.context. The path properties then
 * force the lazy environment, so every URL is fixed once per process, and a later change to the
 * setting does not update them.
 */
package app.api

import android.content.Context
import app.context.ContextHolder
import app.network.Environment2
import app.network.ServerUrls
import app.settings.AppSettings
import app.settings.BuildType
import app.settings.SettingsHelper

object AppConfig {
    // Contexts
    val appContext: Context = ContextHolder.context

    // Enums
    private val environment by lazy {
        SettingsHelper(appContext).apiEnvironmentValue
    }

    // build type
    private val isProduction by lazy(fun(): Boolean {
        // Release builds count as production whatever the setting says; other builds follow the
        // stored environment.
        return when (AppSettings.buildType) {
            BuildType.Release -> true
            else -> when(environment) {
                Environment2.Staging -> false
                Environment2.Production -> true
            }
        }
    })

    // Values chosen by the API environment
    val busPath = ServerUrls.FilesBus.urlFor(environment)
    val bikePath = ServerUrls.ApacBusTracker.urlFor(environment)
    val routePath = ServerUrls.ApiBus.urlFor(environment)
    val apiPath = ServerUrls.BusServer.urlFor(environment)
    /**
     * apiPath and trainPath both resolve from ServerUrls.BusServer, so they always hold the same
     * URL.
     */
    val trainPath = ServerUrls.BusServer.urlFor(environment)
    val loyaltyPath = ServerUrls.Loyalty.urlFor(environment)
    val metroPath = ServerUrls.TwSearch.urlFor(environment)
    val taichungKey = ServerUrls.NcpGateway.urlFor(environment)
    val trainKey = ServerUrls.GravitonGateway.urlFor(environment)
    val stopPath = ServerUrls.BusAppGateway.urlFor(environment)
}
