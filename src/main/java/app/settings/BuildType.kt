package app.settings

enum class BuildType {
    Debug,
    Release;

    /**
     * True only for Debug.
     */
    val isDebugBuild: Boolean
        get() = this == Debug
}
