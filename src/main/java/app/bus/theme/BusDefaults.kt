package app.bus.theme

/**
 * Named entries must keep the constructor's own order, because unnamed arguments may only follow
 * named ones that sit in their own positions. Moving, inserting or dropping a named entry stops
 * this from compiling. The eleven unnamed values fill the parameters after
 * secondary_button_1_text_active in declaration order, so each value's slot depends only on where
 * it sits in this list.
 */
val lightBusColors = BusColor(
    background_level_1 = BusPalette.color09,
    background_level_2 = BusPalette.color09,
    background_level_3 = BusPalette.color09,
    background_level_4 = BusPalette.color09,
    background_placeholder = BusPalette.color29,
    info_area_gray = BusPalette.color10,
    underline_tab_indicator = BusPalette.color09,
    time_normal_bg = BusPalette.color10,
    time_normal_border = BusPalette.color10,
    time_highlight_bg = BusPalette.color17,
    time_highlight_secondary_bg = BusPalette.color11,
    train_default = BusPalette.color15,
    text_primary = BusPalette.color14,
    text_secondary = BusPalette.color12,
    text_tertiary = BusPalette.color15,
    text_inverted = BusPalette.color09,
    link_active = BusPalette.color16,
    text_placeholder = BusPalette.color13,
    primary_button_bg_active = BusPalette.color16,
    primary_button_text_active = BusPalette.color09,
    primary_button_bg_disabled = BusPalette.color18,
    primary_button_text_disabled = BusPalette.color13,

    secondary_button_1_border_active = BusPalette.color16,
    secondary_button_1_text_active = BusPalette.color16,

    // remaining colors in constructor order
    BusPalette.color18,
    BusPalette.color13,
    BusPalette.color14,
    BusPalette.color12,
    BusPalette.color15,
    BusPalette.color09,
    BusPalette.color16,
    BusPalette.color17,
    BusPalette.color29,
    BusPalette.color18,
    BusPalette.color09
)

/**
 * This has the same shape as lightBusColors: the same named entries in the same order, then eleven
 * positional values. A change to the BusColor constructor must be applied to both lists.
 */
val darkBusColors = BusColor(
    background_level_1 = BusPalette.color19,
    background_level_2 = BusPalette.color20,
    background_level_3 = BusPalette.color28,
    background_level_4 = BusPalette.color14,
    background_placeholder = BusPalette.color20,
    info_area_gray = BusPalette.color21,
    underline_tab_indicator = BusPalette.color09,
    time_normal_bg = BusPalette.color21,
    time_normal_border = BusPalette.color21,
    time_highlight_bg = BusPalette.color17,
    time_highlight_secondary_bg = BusPalette.color22,
    train_default = BusPalette.color24,
    text_primary = BusPalette.color10,
    text_secondary = BusPalette.color23,
    text_tertiary = BusPalette.color24,
    text_inverted = BusPalette.color09,
    link_active = BusPalette.color25,
    text_placeholder = BusPalette.color15,
    primary_button_bg_active = BusPalette.color16,
    primary_button_text_active = BusPalette.color09,
    primary_button_bg_disabled = BusPalette.color26,
    primary_button_text_disabled = BusPalette.color15,

    secondary_button_1_border_active = BusPalette.color25,
    secondary_button_1_text_active = BusPalette.color25,

    // remaining colors in constructor order
    BusPalette.color26,
    BusPalette.color15,
    BusPalette.color10,
    BusPalette.color23,
    BusPalette.color24,
    BusPalette.color09,
    BusPalette.color25,
    BusPalette.color27,
    BusPalette.color20,
    BusPalette.color28,
    BusPalette.color09
)
