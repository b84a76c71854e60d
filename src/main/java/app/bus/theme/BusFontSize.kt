package app.bus.theme

import app.settings.SettingsHelper.FontSize as FontSizeConfig

/**
 * Property names give the Normal size; Large maps f12 to 16sp.
 */
data class BusFontSize(
	val f12: FontSize,
	val f14: FontSize,
	val f16: FontSize,
	val f18: FontSize,
	val f20: FontSize,
	val f24: FontSize,
	val appFontSize: FontSizeConfig,
)
