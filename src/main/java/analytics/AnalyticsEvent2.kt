package analytics

/**
 * The constructor is private, so instances come only from create() or createDefault() and always
 * start with the defaults set there.
 */
class AnalyticsEvent2 private constructor() : ParamStore() {

    fun setCustomParams(customParams: Map<String, Any?>?) = apply {
        put(ParamKeys.customParamsKey, customParams as Map<String, Any>?)
    }

    fun setStartInMillis(startInMillis: Long) = apply {
        put(ParamKeys.spaceIdKey, startInMillis)
    }

    fun setReasonCode(reasonCode: ReasonCode) = apply {
        put(ParamKeys.reasonCodeKey, reasonCode)
    }

    /**
     * Set the source of this event
     */
    fun setSource(source: String?) = apply {
        put(ParamKeys.sdkNameKey, source)
    }

    /**
     * Set the value to indicate whether or not this event is sampled.
     *
     * @param ignoreSampling true to not sample, false to sample
     * @return an instance of this class
     */
    fun setIgnoreSampling(ignoreSampling: Boolean) = apply {
        put(ParamKeys.userInteractionKey, ignoreSampling)
    }

    companion object AnalyticsEventFactory {
        @JvmStatic
        fun create() = createDefault()

        /**
         * The defaults are: not sampled, reason code USER_ANALYTICS (3) and start time 0. Callers
         * override them by chaining setters on the returned event.
         */
        fun createDefault() = AnalyticsEvent2()
            .setIgnoreSampling(true)
            .setReasonCode(ReasonCode.USER_ANALYTICS)
            .setStartInMillis(0)
    }
}
