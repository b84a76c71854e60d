/*
 * Wraps the view-based AdBannerView for Compose and stacks it under screen content. BusBannerAd
 * creates and loads the banner once in the AndroidView factory, reports its pixel height through
 * onHeight after each layout, and requests a new ad on updates while reload is true.
 * BusBannerColumn passes the content and the ad as separate slots to BusBannerColumnMeasurePolicy.
 */
package app.bus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import app.extensions.getDimensionPx
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import app.config.ScaffoldConfig
import adconfig.AdUnitConfig

@Composable
fun BusBannerAd(
    modifier: Modifier = Modifier,
    defaultSize: Boolean = true,
    adHeight: Int = -1,
    scenario: AdUnitConfig.Scenario = AdUnitConfig.Scenario.Default,
    reload: Boolean = false,
    onHeight: ((Int) -> Unit)? = null,
) {
    AndroidView(
        factory = { context ->
            AdBannerView(context).apply {
                // If defaultSize is false, the starting height is 0; adHeight is forwarded
                // unchanged as maxHeight.
                load(
                    height = if (defaultSize) getDimensionPx(AdBannerView.defaultHeightRes(), context) else 0,
                    maxHeight = adHeight,
                    scenario = scenario
                )
            }
        },
        modifier = modifier.onGloballyPositioned {
            onHeight?.invoke(it.size.height)
        },
        update = {
            if (reload) {
                // Update runs again on recomposition, so while reload stays true, each pass sends
                // another load request.
                it.sendLoadRequest()
            }
        }
    )
}

@Composable
fun BusBannerColumn(
    modifier: Modifier = Modifier,
    config: ScaffoldConfig? = null,
    reload: Boolean = false,
    onHeight: ((Int) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Layout(
        contents = buildList<@Composable () -> Unit> {
            add(content)
            // Without a config the ad slot is left out, and the policy lays out the content alone.
            if (config != null) {
                add {
                    BusBannerAd(
                        defaultSize = config.defaultSize,
                        scenario = config.scenario,
                        reload = reload,
                        onHeight = onHeight
                    )
                }
            }
        },
        modifier = modifier,
        measurePolicy = BusBannerColumnMeasurePolicy
    )
}
