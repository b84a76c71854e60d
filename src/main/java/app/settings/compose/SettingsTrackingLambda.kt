package app.settings.compose

import analytics.LogEventBuilder
import analytics.LogSource

/**
 * A singleton builder block that marks a tracking event as coming from the Settings screen.
 */
internal object SettingsTrackingLambda : (LogEventBuilder) -> Unit {
    /**
     * Sets the Settings screen as the source of the tracking event.
     *
     * @param yi13nSend The builder to use.
     */
    fun sendSettingsScreen(yi13nSend: LogEventBuilder) {
        yi13nSend.setSource(LogSource.Settings)
    }

    /**
     * Lets this object be passed directly wherever a builder block is expected. It does exactly
     * what sendSettingsScreen does.
     */
    override fun invoke(builder: LogEventBuilder) {
        sendSettingsScreen(builder)
    }
}
