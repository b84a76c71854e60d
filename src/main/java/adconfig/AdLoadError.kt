package adconfig

/**
 * Load failures that the app reports itself, without asking the ad SDK. The code follows the SDK's
 * own error codes (2 is its network error).
 */
enum class AdLoadError(val code: Int, val message: String) {
    NO_NETWORK(2, "No network connection")
}
