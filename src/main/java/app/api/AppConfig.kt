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
        // Read on first use; every URL below forces this when AppConfig loads.
        SettingsHelper(appContext).apiEnvironmentValue
    }

    // build type
    private val isProduction by lazy(fun(): Boolean {
        // A release build always counts as production; otherwise the API environment setting
        // decides.
        return when (AppSettings.buildType) {
            BuildType.Release -> true
            else -> when(environment) {
                Environment2.Staging -> false
                Environment2.Production -> true
            }
        }
    })

    // Values chosen by the API environment
    val busTrackerUrl = ServerUrls.BusTracker.getValueForEnvironment(environment)
    /**
     * All URLs are computed once, when AppConfig is first touched; a later change to the
     * environment setting isn't seen.
     */
    val preferenceUrl = ServerUrls.Preference.getValueForEnvironment(environment)
    val feedbackUrl = ServerUrls.Feedback.getValueForEnvironment(environment)
    val accountUrl = ServerUrls.Account.getValueForEnvironment(environment)
    val directionsUrl = ServerUrls.Directions.getValueForEnvironment(environment)
    val graphqlUrl = ServerUrls.Graphql.getValueForEnvironment(environment)
    val trainUrl = ServerUrls.Train.getValueForEnvironment(environment)
    val dataUrl = ServerUrls.Data.getValueForEnvironment(environment)
    val webUrl = ServerUrls.Web.getValueForEnvironment(environment)
    val staticUrl = ServerUrls.Static.getValueForEnvironment(environment)
}
