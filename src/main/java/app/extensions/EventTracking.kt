package app.extensions

import analytics.AnalyticsEvent
import analytics.LogEventBuilder
import analytics.ScreenViewBuilder
import extras.ExtrasBuilder
import app.remoteconfig.RemoteConfig
import telemetry.Telemetry
import telemetry.TelemetryEvent
import tracking.EventParams

fun trackAppInfo(params: EventParams) {
    trackEvent(TelemetryEvent.AppInfo, params)
}

fun trackCheckUserRegion(params: EventParams) {
    trackEvent(TelemetryEvent.CheckUserRegion, params)
}

/**
 * Extras are built from the block and sent directly, without going through EventParams.
 */
fun trackDashboardMode(extraInit: ExtrasBuilder.() -> Unit) {
    sendEvent(TelemetryEvent.DashboardMode, ExtrasBuilder().apply(extraInit).build())
}

fun trackEstimationApiDuration(params: EventParams) {
    trackEvent(TelemetryEvent.EstimationApiDuration, params)
}

fun trackEstimationApiError(params: EventParams) {
    trackEvent(TelemetryEvent.EstimationApiError, params)
}

fun trackLoyaltyPlantResult(params: EventParams) {
    trackEvent(TelemetryEvent.LoyaltyPlantResult, params)
}

fun trackPreferenceResult(params: EventParams) {
    trackEvent(TelemetryEvent.PreferenceResult, params)
}

fun trackUserColor(extraInit: ExtrasBuilder.() -> Unit) {
    sendEvent(TelemetryEvent.UserColor, ExtrasBuilder().apply(extraInit).build())
}

/**
 * Shared path for the EventParams wrappers; params are built once per call.
 */
fun trackEvent(event: TelemetryEvent, params: EventParams) {
    sendEvent(event, params.build())
}

/**
 * A null map sends the event with only its name and no parameters.
 */
fun sendEvent(event: TelemetryEvent, params: Map<String, String>?) {
    Telemetry.send(event.type()) {
        if (params != null) {
            withParams(params)
        }
        withEventName(event.eventName())
    }
}

fun sendYi13nEvent(
    eventName: String,
    init: LogEventBuilder.() -> Unit,
) =
    LogEventBuilder(eventName).apply(init).send()

fun sendYi13nEventIfEnabled(
    eventName: String,
    init: LogEventBuilder.() -> Unit,
) {
    // When remote config disables API logging the event is dropped and the init block never runs.
    if (RemoteConfig.isApiLogEnabled) {
        sendYi13nEvent(eventName, init)
    }
}

fun sendScreenEvent(
    screen: AnalyticsEvent,
    init: ScreenViewBuilder.() -> Unit,
) =
    ScreenViewBuilder(screen).apply(init).send()
