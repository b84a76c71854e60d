/*
 * Names app launch origins, each carrying a lowercase string that toString returns.
 */
package analytics

enum class LaunchSource(private val value: String) {
    UNKNOWN("unknown"),
    DEEP_LINK("deeplink"),
    LAUNCHER("launcher"),
    MULTITASK("multitask"),
    NOTIFICATION("notification"),
    WIDGET("widget");

    override fun toString(): String {
        return value
    }

    companion object LaunchSourceFactory {
        @Throws(IllegalArgumentException::class)
        fun fromString(strType: String): LaunchSource {
            for (`val` in values()) {
                if (`val`.toString() == strType) {
                    return `val`
                }
            }
            throw IllegalArgumentException("Unknown type $strType")
        }
    }
}
