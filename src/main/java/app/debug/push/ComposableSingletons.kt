/*
 * Supplies a composable lambda, rebuilt on each getter access, that renders DebugPushPanelScreen.
 */
package app.debug.push

import androidx.compose.runtime.Composable

object ComposableSingletons {
	val debugPanelLambda: @Composable () -> Unit
		@Composable
		get() = {
			DebugPushPanelScreen()
		}
}
