package adconfig

import app.ads.AdBucket
import app.remoteconfig.RemoteConfig

/**
 * Finds the remote-config bucket of an ad placement: among the native ad buckets for native ads,
 * otherwise among the banner ad buckets. Null when the placement has none.
 */
object AdBucketResolver {
    fun resolve(psec: String, isNative: Boolean): AdBucket? {
        val buckets = if (isNative) RemoteConfig.nativeAdBuckets else RemoteConfig.bannerAdBuckets
        return buckets.firstOrNull { it.psec == psec }
    }
}
