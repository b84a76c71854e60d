package adconfig

import android.content.Context

/**
 * The banner ad scenarios: for each, the placement (psec) sent with its ad events, the ad size type
 * and the ad unit it loads.
 */
object AdUnitConfig {

    /**
     * The app's own unit ids are not in the tree, so every scenario loads Google's published test
     * unit for adaptive banners.
     */
    private const val TEST_BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/9214589741"

    enum class SizeType {
        AnchoredAdaptiveBanner, InterscrollerAd, InlineAdaptiveBanner
    }

    enum class Scenario(val psec: String, val sizeType: SizeType) {
        Default("default", SizeType.AnchoredAdaptiveBanner)
    }

    fun resolveAdUnitId(context: Context, scenario: Scenario): String = TEST_BANNER_AD_UNIT_ID
}
