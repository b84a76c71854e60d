/*
 * A Train Schedule list entry that holds an ad banner view.
 */
package app.trainschedule

import androidx.compose.runtime.Immutable
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView

@Immutable
class AdListItem(val adView: AdBannerView) : TrainInfoListItem
