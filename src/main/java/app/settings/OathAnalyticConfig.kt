/*
 * Bundles analytics environment, SDK flavor and log level as one immutable value.
 */
package app.settings

import analytics.AnalyticsEnvironment
import analytics.LogLevel
import analytics.SdkEnvironment

data class OathAnalyticConfig(val environment: AnalyticsEnvironment, val flavor: SdkEnvironment, val logLevel: LogLevel)
