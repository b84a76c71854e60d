/*
 * Builds the app's Compose theme from stored settings: it reads the app colors and the chosen font
 * size through SettingsHelper, then provides text styles, a font-size object and bus colors as
 * composition locals that descendants read directly or through the BusTheme object. The lambdas
 * given to compositionLocalOf supply defaults, light colors and Normal size, which are used only
 * when no BusTheme wraps the reader. Inside the providers, MaterialTheme receives the colors taken
 * from settings and BusTypography. LocalTextStyle is then set to the body style so plain Text uses
 * it.
 */
package app.bus.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.res.ValueIds
import app.settings.SettingsHelper

val LocalTextStyles = compositionLocalOf {
    BusTextStyle(lightBusColors)
}

val LocalTextSize = compositionLocalOf {
    createSpBusFontSize(SettingsHelper.FontSize.Normal)
}

val LocalBusColors = compositionLocalOf { lightBusColors }

object BusTheme {
    val localTextStyles = LocalTextStyles
    val localTextSize = LocalTextSize
    val localBusColors = LocalBusColors

    /**
     * Composable because textDp reads the current density from the composition.
     */
    @Composable
    fun getTextSp(value: Int): TextUnit = value.textDp
}

@Composable
fun BusTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable() () -> Unit
) {
    // Created again on each recomposition from the current context, so changed settings apply when
    // the theme recomposes.
    val settingsHelper = SettingsHelper(LocalContext.current)
    val colors = (if (darkTheme) lightColors() else lightColors()).copy(
        primary = Color(settingsHelper.appColorDarkValue),
        secondary = Color(settingsHelper.appColorLightValue)
    )
    val textStyles = BusTextStyle(if (darkTheme) darkBusColors else lightBusColors)
    CompositionLocalProvider(
        LocalTextStyles provides when(settingsHelper.fontSizeValue) {
            SettingsHelper.FontSize.Normal -> textStyles.copy(
                estimationName = textStyles.estimationName.copy(fontSize = 18.textDp),
                estimationRoute = textStyles.estimationRoute.copy(fontSize = 18.textDp),
                textHeader = textStyles.textHeader.copy(fontSize = 18.textDp),
                textDescription = textStyles.textDescription.copy(fontSize = 18.textDp, color = colorResource(ValueIds.textDescriptionColor))
            )
            SettingsHelper.FontSize.Large -> textStyles.copy(
                estimationName = textStyles.estimationName.copy(fontSize = 24.textDp),
                estimationRoute = textStyles.estimationRoute.copy(fontSize = 24.textDp),
                textHeader = textStyles.textHeader.copy(fontSize = 24.textDp),
                textDescription = textStyles.textDescription.copy(fontSize = 24.textDp, color = colorResource(ValueIds.textDescriptionColor))
            )
            SettingsHelper.FontSize.Huge -> textStyles.copy(
                estimationName = textStyles.estimationName.copy(fontSize = 28.textDp),
                estimationRoute = textStyles.estimationRoute.copy(fontSize = 28.textDp),
                textHeader = textStyles.textHeader.copy(fontSize = 28.textDp),
                textDescription = textStyles.textDescription.copy(fontSize = 28.textDp, color = colorResource(ValueIds.textDescriptionColor))
            )
        },
        LocalTextSize provides createBusFontSize(settingsHelper.fontSizeValue),
        LocalBusColors provides  if (darkTheme) darkBusColors else lightBusColors
    ) {
        MaterialTheme(
            colors = colors,
            typography = BusTypography.typography,
            content = {
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyles.current.body,
                    content = content
                )
            }
        )
    }
}

// Text size given in dp, so it ignores the system font scale.
val Int.textDp: TextUnit
    @Composable get() = textDpToSp(this, LocalDensity.current)

/**
 * Example: at fontScale 1.5, 18 dp becomes 12 sp, and the scale multiplies this back to the same
 * pixels as 18 dp.
 */
fun textDpToSp(value: Int, density: Density): TextUnit {
    return with(density) { Dp(value.toFloat()).toSp() }
}
