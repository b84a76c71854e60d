/*
 * Publishes the API environment held by SettingsHelper through the shared state flow each time
 * emit runs.
 */
package app.settings

import app.network.Environment2
import kotlinx.coroutines.flow.MutableStateFlow

internal class ApiEnvironmentFlowEmitter(
    private val flow: MutableStateFlow<Environment2>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // The setting is read at call time, so the flow updates only on emit.
        flow.emit(helper.apiEnvironmentValue)
    }
}
