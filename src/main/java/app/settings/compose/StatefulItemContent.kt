/*
 * Carries the build type, an observable network environment with its change handler, and three
 * further callbacks. It renders them as one lazy-list item via environmentCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.network.Environment2
import app.settings.BuildType

class StatefulItemContent(
    private val buildType: BuildType,
    private val environmentState: State<Environment2>,
    private val onEnvironmentChange: (Environment2) -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // buildType is a plain value, not a State, so a different build type requires a new
        // instance.
        environmentCategory(
            buildType,
            environmentState,
            onEnvironmentChange,
            onAction1,
            onAction2,
            onAction3
        )
    }
}
