package app.activity

import app.analytics.EventBuilder
import app.extensions.trackAppInfo
import app.transit.RouteEstimation
import events.EstimationEvents

object DepartedBusNotifier {
    fun checkEstimation(estimation: RouteEstimation) {
        val items = estimation.estimations
        for (index in 0 until items.size()) {
            items.keyAt(index)
            val item = items.valueAt(index)
            // Only items with seconds -99 and exactly this message are reported, each as its own event.
            if (item.seconds == -99 && item.message == "未發車") {
                val event = EstimationEvents.create(
                    EventBuilder(),
                    estimation.routeKey,
                    item
                )
                trackAppInfo(event)
            }
        }
    }

}
