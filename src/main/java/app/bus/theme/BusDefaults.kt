package app.bus.theme

/**
 * Named entries must keep the constructor's own order, because unnamed arguments may only follow
 * named ones that sit in their own positions. Moving, inserting or dropping a named entry stops
 * this from compiling. The eleven unnamed values fill the parameters after textErrorColor in
 * declaration order, so each value's slot depends only on where it sits in this list.
 */
val lightBusColors = BusColor(
    // primaryColor
    primaryColor = BusPalette.color09,
    onPrimaryColor = BusPalette.color09,
    primaryContainerColor = BusPalette.color09,
    onPrimaryContainerColor = BusPalette.color09,
    // secondaryColor
    secondaryColor = BusPalette.color29,
    onSecondaryColor = BusPalette.color10,
    secondaryContainerColor = BusPalette.color09,
    onSecondaryContainerColor = BusPalette.color10,
    // tertiaryColor
    tertiaryColor = BusPalette.color10,
    onTertiaryColor = BusPalette.color17,
    tertiaryContainerColor = BusPalette.color11,
    onTertiaryContainerColor = BusPalette.color15,
    // infoColor
    infoColor = BusPalette.color14,
    onInfoColor = BusPalette.color12,
    infoContainerColor = BusPalette.color15,
    onInfoContainerColor = BusPalette.color09,
    // errorContainerColor
    errorContainerColor = BusPalette.color16,
    onErrorContainerColor = BusPalette.color13,
    // successContainerColor
    successContainerColor = BusPalette.color16,
    onSuccessContainerColor = BusPalette.color09,
    // successVariantContainerColor
    successVariantContainerColor = BusPalette.color18,
    onSuccessVariantContainerColor = BusPalette.color13,

    // textColor
    textColor = BusPalette.color16,
    textErrorColor = BusPalette.color16,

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
    // primaryColor
    primaryColor = BusPalette.color19,
    onPrimaryColor = BusPalette.color20,
    primaryContainerColor = BusPalette.color28,
    onPrimaryContainerColor = BusPalette.color14,
    // secondaryColor
    secondaryColor = BusPalette.color20,
    onSecondaryColor = BusPalette.color21,
    secondaryContainerColor = BusPalette.color09,
    onSecondaryContainerColor = BusPalette.color21,
    // tertiaryColor
    tertiaryColor = BusPalette.color21,
    onTertiaryColor = BusPalette.color17,
    tertiaryContainerColor = BusPalette.color22,
    onTertiaryContainerColor = BusPalette.color24,
    // infoColor
    infoColor = BusPalette.color10,
    onInfoColor = BusPalette.color23,
    infoContainerColor = BusPalette.color24,
    onInfoContainerColor = BusPalette.color09,
    // errorContainerColor
    errorContainerColor = BusPalette.color25,
    onErrorContainerColor = BusPalette.color15,
    // successContainerColor
    successContainerColor = BusPalette.color16,
    onSuccessContainerColor = BusPalette.color09,
    // successVariantContainerColor
    successVariantContainerColor = BusPalette.color26,
    onSuccessVariantContainerColor = BusPalette.color15,

    // textColor
    textColor = BusPalette.color25,
    textErrorColor = BusPalette.color25,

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
