/*
 * Bundles six text size slots with the font size setting they were built for, plus role getters
 * that each return one slot, so several roles share a size. The slot names are only labels: under
 * Large, f12 holds a size built from 16.
 */
package app.bus.theme

import app.settings.SettingsHelper.FontSize as FontSizeConfig

data class BusFontSize(
	val f12: FontSize,
	val f14: FontSize,
	val f16: FontSize,
	val f18: FontSize,
	val f20: FontSize,
	val f24: FontSize,
	val appFontSize: FontSizeConfig,
) {
	// Role names for the sizes above.
	val caption get() = f12
	val small get() = f12
	val body get() = f14
	val regular get() = f14
	val mediumCompact get() = f14
	val tabTitle get() = f14
	val titleTextSize get() = f14
	val subtitle get() = f16
	val medium get() = f16
	val button get() = f16
	val listItem get() = f16
	val emptyState get() = f16
	val textStyle get() = f16
	val title get() = f18
	val contentTextSize get() = f18
	val header get() = f20
	val picker get() = f20
	val headline get() = f24
}
