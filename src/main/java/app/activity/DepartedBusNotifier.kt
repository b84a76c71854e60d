package app.activity

import app.extensions.trackAppInfo
import app.transit.RouteEstimation
import eventoptions.EventOptions
import events.EstimationEvents

object DepartedBusNotifier {
    fun checkEstimation(estimation: RouteEstimation) {
        val items = estimation.estimations
        for (index in 0 until items.size()) {
            items.keyAt(index)
            val item = items.valueAt(index)
            // Only items with code -99 and exactly this label are reported, each as its own event.
            if (item.code == -99 && item.label == "未發車") {
                val event = EstimationEvents.create(
                    EventOptions(),
                    estimation.routeKey,
                    item
                )
                trackAppInfo(event)
            }
        }
    }

}
