package app.config

import adconfig.AdUnitConfig

/**
 * The banner of a screen's banner column: whether the default-height spacer sits above the ad, and
 * the ad scenario.
 */
class ScaffoldConfig(
    val defaultSize: Boolean = true,
    val scenario: AdUnitConfig.Scenario = AdUnitConfig.Scenario.Default,
)
