package bus.ui.view

/**
 * Start and end of a loading phase.
 */
enum class LoadingState {
    /**
     * Only two values exist, marking a phase's start and end with nothing in between.
     */
    LoadingStart, LoadingEnd
}
