/*
 * Routes privacy-log callbacks into OathAnalytics2 tracking calls: primary events become standard,
 * uncategorized typed events built from a default AnalyticsEvent2, and secondary events become
 * network-request events with a fixed URL, duration and status code.
 */
package analytics

import privacy.PrivacyLogger

class AnalyticsEventForwarder : PrivacyLogger.EventSink {
    /**
     * A null event name is sent as an empty string, and the properties go in as custom params.
     */
    override fun onEvent(event: String?, properties: Map<String, String?>) {
        OathAnalytics2.trackEvent(
            event.orEmpty(),
            EventType.STANDARD,
            EventTrigger.UNCATEGORIZED,
            AnalyticsEvent2
                .createDefault()
                .setCustomParams(properties)
                .setSource("oathanalytics_android")
        )
    }

    /**
     * The 100 and 200 fill trackNetworkRequest's duration and statusCode parameters.
     */
    override fun onSecondaryEvent(event: String?, properties: Map<String, String?>) {
        OathAnalytics2
            .trackNetworkRequest(
                event.orEmpty(),
                "http://analytics.example",
                100,
                200,
                EventBuilder
                    .create()
                    .withExtras(properties as Map<String, String>)
            )
    }
}
