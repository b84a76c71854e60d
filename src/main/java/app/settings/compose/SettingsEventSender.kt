/*
 * Fills a log event builder with settings-screen values, setting the source to Settings and adding
 * a one-entry parameter map keyed by the ACTION key name. It is exposed as a one-argument function
 * object.
 */
package app.settings.compose

import analytics.LogEventBuilder
import analytics.LogKey
import analytics.LogSource
import app.functions.OneArgFunction

object SettingsEventSender : OneArgFunction<LogEventBuilder, Unit> {

    fun sendSettingsEvent(builder: LogEventBuilder) {
        builder.setSource(LogSource.Settings)
        builder.setParams(
            mapOf(Pair(LogKey.ACTION.keyName(), "igot"))
        )
    }

    // 빌더에 설정 화면 이벤트 값을 채웁니다.
    override fun invoke(builder: LogEventBuilder) {
        sendSettingsEvent(builder)
    }
}
