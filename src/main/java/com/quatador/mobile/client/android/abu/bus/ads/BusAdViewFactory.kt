/*
 * Builds an AdBannerView on the main dispatcher and ties its resume, pause and destroy to the
 * given Lifecycle. It then suspends the caller until the ad's load callback reports a result. On
 * success, the optional onLoaded callback runs and then the view is returned. On failure, the call
 * resumes with an exception.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.AdUnitConfig
import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.extensions.getDimensionPx
import app.extensions.getWindowWidthDp
import app.theme.ThemeAccessor
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class BusAdViewFactory(private val context: Context, private val lifecycle: Lifecycle) {

    suspend fun create(
        height: Int = getDimensionPx(AdBannerView.defaultHeightRes(), context),
        @ColorInt backgroundColor: Int = Color.WHITE,
        scenario: AdUnitConfig.Scenario = AdUnitConfig.Scenario.Default,
        widthDp: Int = context.getWindowWidthDp(),
        margin: Int = 0,
        onLoaded: ((adView: AdBannerView) -> Unit)?
    ): AdBannerView? = withContext(ThemeAccessor.getMainDispatcher()){
        // Bridges the callback-based load into this suspend call. The continuation may be resumed
        // only once, so the load callback must report a single result.
        suspendCoroutine { cont ->
            val adView = AdBannerView(context)

            // Ties the ad view to the lifecycle of its host.
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    adView.resume()
                }

                override fun onPause(owner: LifecycleOwner) {
                    adView.pause()
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    // Releases the view when the host is destroyed.
                    adView.destroy()
                }
            })
            adView.load(height = height, bgColor = backgroundColor, scenario, widthDp, margin){ success ->
                if (success) {
                    // onLoaded runs before the coroutine resumes, so the callback sees the view
                    // before the caller of create does.
                    onLoaded?.invoke(adView)
                    cont.resume(adView)
                } else {
                    // A failed load surfaces as an exception thrown from create, so callers must
                    // catch it; this path never returns null.
                    cont.resumeWithException(Exception("Failed to load ad"))
                }
            }
        }
    }
}
