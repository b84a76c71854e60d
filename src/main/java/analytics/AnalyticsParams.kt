/*
 * Builds a chainable set of parameters for timed events on top of ParamStore. The private
 * constructor means every instance comes from createDefault, which presets network type "unknown"
 * and a non-intentional action. Each with-method overwrites one key and returns the same object.
 */
package analytics

class AnalyticsParams private constructor() : ParamStore() {
    fun withCustomParams(params: Map<String, String>?): AnalyticsParams {
        put(EventParamKeys.factory.customParamsKey, params)
        return this
    }

    fun withIntentionalAction(intentional: Boolean): AnalyticsParams {
        put(EventParamKeys.factory.ignoreSamplingKey, intentional)
        return this
    }

    fun withNetworkType(networkType: String): AnalyticsParams {
        put(EventParamKeys.factory.networkTypeKey, networkType)
        return this
    }

    companion object {
        fun createDefault(): AnalyticsParams {
            return AnalyticsParams().withNetworkType(
                "unknown",
            )
                .withIntentionalAction(false)
        }
    }
}
