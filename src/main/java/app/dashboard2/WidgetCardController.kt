package app.dashboard2

import android.net.Uri
import app.dashboard.Tracker
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion

/**
 * Handles a tap on a promotion card or on its entry in the "more" menu: the click is tracked under
 * the promotion's name, then its url is opened through the host.
 */
class WidgetCardController(private val i13nSender: Tracker, private val delegate: Params) {

    fun onCardClicked(promotion: DashboardPromotion) {
        i13nSender.trackClick(promotion.name)
        val url = when (promotion) {
            is DashboardPromotion.Normal -> promotion.url
            is DashboardPromotion.Podcast -> promotion.url
        }
        delegate.openUri(Uri.parse(url))
    }

    interface Params {
        fun openUri(uri: Uri)
    }
}
