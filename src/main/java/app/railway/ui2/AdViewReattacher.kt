/*
 * Hands out the ad banner held by the TrainDataAd: each call detaches it from any current parent
 * and returns the same banner instance, ignoring the Context.
 */
package app.railway.ui2

import android.content.Context
import android.view.ViewGroup
import app.functions.OneArgFunction
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainDataAd

internal class AdViewReattacher(private val trainDataAd: TrainDataAd) :
    OneArgFunction<Context, AdBannerView> {
    override operator fun invoke(context: Context): AdBannerView {
        (trainDataAd.adView.parent as? ViewGroup)?.removeView(trainDataAd.adView)
        return trainDataAd.adView
    }
}
