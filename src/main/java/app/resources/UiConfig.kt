/*
 * Groups Discover and common page settings, each built with its own defaults.
 */
package app.resources

data class UiConfig(
    val discoverPageConfig: DiscoverPageConfig = DiscoverPageConfig(),
    val commonPageConfig: CommonPageConfig = CommonPageConfig(),
)
