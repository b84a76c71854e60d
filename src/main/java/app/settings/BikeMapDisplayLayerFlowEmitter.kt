/*
 * Publishes the display layer from SettingsHelper's bikeDisplayTypeValue through the shared state
 * flow each time emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class BikeMapDisplayLayerFlowEmitter(
    private val flow: MutableStateFlow<SettingsHelper.BikeMapDisplayLayer>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // An equal layer leaves collectors unnotified; the setting is read at call time.
        flow.emit(helper.bikeDisplayTypeValue)
    }
}
