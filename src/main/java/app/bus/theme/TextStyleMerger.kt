/*
 * Turns the app's font size setting into BusFontSize tables and applies one slot of such a table
 * to a Compose TextStyle. createBusFontSize and createSpBusFontSize hold the same six pairs for
 * each setting. The first routes each number through BusTheme.getTextSp inside composition, while
 * the second uses plain sp values and can be called outside composition. merge then copies a
 * slot's fontSize and lineHeight onto an existing style.
 */
package app.bus.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.settings.SettingsHelper.FontSize as FontSizeConfig

/**
 * Only size and line height are replaced; every other property of textStyle, such as color or
 * weight, carries over.
 */
object TextStyleMerger {
	/**
	 * Returns a new style built by copy; the textStyle passed in is left unchanged.
	 */
	@Composable
	fun merge(textStyle: TextStyle, textSizeOption: FontSize) = textStyle.copy(
		fontSize = textSizeOption.fontSize,
		lineHeight = textSizeOption.lineHeight,
	)
}

/**
 * Rows fill f12 through f24 by position, and in every row the second value is never below the
 * first; for example, Normal's second row is 14 and 20.
 */
@Composable
fun createBusFontSize(config: FontSizeConfig) = when (config) {
	FontSizeConfig.Normal -> BusFontSize(
		FontSize(BusTheme.getTextSp(12), BusTheme.getTextSp(16)),
		FontSize(BusTheme.getTextSp(14), BusTheme.getTextSp(20)),
		FontSize(BusTheme.getTextSp(16), BusTheme.getTextSp(24)),
		FontSize(BusTheme.getTextSp(18), BusTheme.getTextSp(24)),
		FontSize(BusTheme.getTextSp(20), BusTheme.getTextSp(28)),
		FontSize(BusTheme.getTextSp(24), BusTheme.getTextSp(32)),
		config,
	)

	FontSizeConfig.Large -> BusFontSize(
		FontSize(BusTheme.getTextSp(16), BusTheme.getTextSp(24)),
		FontSize(BusTheme.getTextSp(18), BusTheme.getTextSp(24)),
		FontSize(BusTheme.getTextSp(20), BusTheme.getTextSp(28)),
		FontSize(BusTheme.getTextSp(22), BusTheme.getTextSp(28)),
		FontSize(BusTheme.getTextSp(24), BusTheme.getTextSp(32)),
		FontSize(BusTheme.getTextSp(28), BusTheme.getTextSp(36)),
		config,
	)

	// Huge raises the first values faster than the second ones, so the f12 pair is 20 and 24, only
	// 4 apart.
	FontSizeConfig.Huge -> BusFontSize(
		FontSize(BusTheme.getTextSp(20), BusTheme.getTextSp(24)),
		FontSize(BusTheme.getTextSp(22), BusTheme.getTextSp(28)),
		FontSize(BusTheme.getTextSp(24), BusTheme.getTextSp(32)),
		FontSize(BusTheme.getTextSp(26), BusTheme.getTextSp(32)),
		FontSize(BusTheme.getTextSp(28), BusTheme.getTextSp(36)),
		FontSize(BusTheme.getTextSp(34), BusTheme.getTextSp(40)),
		config,
	)
}

fun createSpBusFontSize(config: FontSizeConfig) = when (config) {
	FontSizeConfig.Normal -> BusFontSize(
		FontSize(12.sp, 16.sp),
		FontSize(14.sp, 20.sp),
		FontSize(16.sp, 24.sp),
		FontSize(18.sp, 24.sp),
		FontSize(20.sp, 28.sp),
		FontSize(24.sp, 32.sp),
		config,
	)

	FontSizeConfig.Large -> BusFontSize(
		FontSize(16.sp, 24.sp),
		FontSize(18.sp, 24.sp),
		FontSize(20.sp, 28.sp),
		FontSize(22.sp, 28.sp),
		FontSize(24.sp, 32.sp),
		FontSize(28.sp, 36.sp),
		config,
	)

	FontSizeConfig.Huge -> BusFontSize(
		FontSize(20.sp, 24.sp),
		FontSize(22.sp, 28.sp),
		FontSize(24.sp, 32.sp),
		FontSize(26.sp, 32.sp),
		FontSize(28.sp, 36.sp),
		FontSize(34.sp, 40.sp),
		config,
	)
}
