/*
 * Holds one complete colour palette as constructor values, grouped into background levels, tab and
 * time tokens, text, buttons and icons, highlights and line colours. Each role getter in the body
 * reads one of those values, so several role names share a single token. Because the role names
 * are computed getters rather than constructor properties, they take no part in equals, hashCode
 * or copy. A copy that changes a token therefore changes every role that reads it.
 */
package app.bus.theme

import androidx.compose.ui.graphics.Color

data class BusColor(
	val background_level_1: Color,
	val background_level_2: Color,
	val background_level_3: Color,
	val background_level_4: Color,
	val background_placeholder: Color,

	val info_area_gray: Color,
	val underline_tab_indicator: Color,
	val time_normal_bg: Color,
	val time_normal_border: Color,
	val time_highlight_bg: Color,
	val time_highlight_secondary_bg: Color,
	val train_default: Color,

	val text_primary: Color,
	val text_secondary: Color,
	val text_tertiary: Color,
	val text_inverted: Color,
	val link_active: Color,
	val text_placeholder: Color,

	val primary_button_bg_active: Color,
	val primary_button_text_active: Color,
	val primary_button_bg_disabled: Color,
	val primary_button_text_disabled: Color,
	val secondary_button_1_border_active: Color,
	val secondary_button_1_text_active: Color,
	val secondary_button_1_border_disabled: Color,
	val secondary_button_1_text_disabled: Color,
	val icon_primary: Color,
	val icon_secondary: Color,
	val icon_tertiary: Color,
	val icon_inverted: Color,
	val icon_highlight: Color,

	val red_highlight: Color,
	val gray_highlight: Color,

	val single_line_primary: Color,
	val pure_white: Color,
) {
	// Role names for the colours above.
	val background get() = background_level_1
	/**
	 * These four background roles, counting the one on the line above, all read
	 * background_level_1, so changing that one palette value recolours every one of them.
	 */
	val backgroundColor get() = background_level_1
	val pickerBackground get() = background_level_1
	val surface get() = background_level_1
	val headerText get() = text_primary
	val listItemText get() = text_primary
	val listItemTextColor get() = text_primary
	val accountTitleColor get() = text_primary
	val selectedText get() = text_primary
	val sectionTitleText get() = text_secondary
	val columnTitleText get() = text_secondary
	val titleTextColor get() = text_secondary
	val unselectedText get() = text_tertiary
	val badgeTextColor get() = text_inverted
	val accent get() = link_active
	val actionText get() = link_active
	val selectedControl get() = primary_button_bg_active
	val unselectedControl get() = icon_tertiary
	val buttonText get() = primary_button_text_active
	val border get() = single_line_primary
	val borderColor get() = single_line_primary
	val dragHandle get() = single_line_primary
	val tagBackground get() = time_highlight_secondary_bg
	/**
	 * Tags pair time_highlight_secondary_bg behind red_highlight text.
	 */
	val tagText get() = red_highlight
}
