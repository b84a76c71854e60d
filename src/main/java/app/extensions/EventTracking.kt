/*
 * Sends telemetry and analytics events. Every telemetry helper funnels through trackEvent into
 * sendEvent, which turns EventParams or builder lambdas into a string map. The LogEventBuilder and
 * ScreenViewBuilder helpers configure a builder with the caller's block and then send it
 * immediately.
 */
package app.extensions

import analytics.AnalyticsEvent
import analytics.LogEventBuilder
import analytics.ScreenViewBuilder
import analytics.ExtrasBuilder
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
 * Builds the extras map from the caller's lambda on a fresh ExtrasBuilder and sends it
 * synchronously.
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

fun EventParams.trackLoyaltyPlantResult() {
    trackEvent(TelemetryEvent.LoyaltyPlantResult, this)
}

fun EventParams.trackPreferenceResult() {
    trackEvent(TelemetryEvent.PreferenceResult, this)
}

fun trackUserColor(extraInit: ExtrasBuilder.() -> Unit) {
    sendEvent(TelemetryEvent.UserColor, ExtrasBuilder().apply(extraInit).build())
}

fun trackEvent(event: TelemetryEvent, params: EventParams) {
    sendEvent(event, params.build())
}

/**
 * A null map sends the event with only its type and name, because withParams is skipped.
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
    event: String,
    block: LogEventBuilder.() -> Unit,
) =
    LogEventBuilder(event).apply(block).send()

fun sendYi13nEventIfEnabled(
    eventName: String,
    init: LogEventBuilder.() -> Unit,
) {
    // Checked on each call, so toggling the remote flag takes effect for the next event without
    // restarting.
    if (RemoteConfig.enableApiLog) {
        sendYi13nEvent(eventName, init)
    }
}

fun sendScreenEvent(
    event: AnalyticsEvent,
    block: ScreenViewBuilder.() -> Unit,
) =
    ScreenViewBuilder(event).apply(block).send()
