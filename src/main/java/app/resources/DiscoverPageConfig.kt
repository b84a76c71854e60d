package app.resources

/**
 * Every field has a default: a carousel layout, recently played below the first editorial module,
 * and no event handler.
 */
data class DiscoverPageConfig(
    val channelLayoutType: ChannelLayoutType = ChannelLayoutType.Carousel,
    val recentPlayedModulePosition: ModulePosition = ModulePosition.BelowFirstEditorialModule,
    val enableHeaderSearchButton: Boolean = false,
    val eventHandler: DiscoverEventHandler? = null
) {
    enum class ModulePosition {
        /**
         * recently played module will be placed above first editorial module
         */
        AboveFirstEditorialModule,

        /**
         * recently played module will be placed below first editorial module
         */
        BelowFirstEditorialModule,
    }

    enum class ChannelLayoutType {
        Carousel,
        Grid
    }

    interface DiscoverEventHandler {
        fun onEvent()
    }
}
