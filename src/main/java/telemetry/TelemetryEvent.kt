package telemetry

import analytics.EventType

/**
 * The app's telemetry events, each sent under its event name.
 */
enum class TelemetryEvent(private val eventName: String) {
    AppInfo("app_info"),
    CheckUserRegion("check_user_region"),
    DashboardMode("dashboard_mode"),
    EstimationApiDuration("estimation_api_duration"),
    EstimationApiError("estimation_api_error"),
    LoyaltyPlantResult("loyalty_plant_result"),
    PreferenceResult("preference_result"),
    UserColor("user_color");

    fun eventName(): String = eventName

    /** Every telemetry event goes to the analytics SDK as a standard event. */
    fun type(): EventType = EventType.STANDARD
}
