// Stand-in for the podcast SDK's promoted modules (an outside SDK that no registry serves), which
// app.modules.PlayerModule.getModules hands out: only the members that app.dashboard.DashboardViewModel calls.
package promotion

interface PromotionSource

interface PodcastPromotion : PromotionSource {
    fun entries(): List<Entry>

    interface Entry {
        fun title(): String
        fun url(): String
        fun imageUrl(): String
        fun duration(): Long
    }
}

interface VideoPromotion : PromotionSource {
    fun entries(): List<Entry>

    interface Entry {
        fun id(): String?
        fun title(): String
        fun url(): String
        fun imageUrl(): String
        fun description(): String
        fun duration(): Long
    }
}
