/*
 * Collects event parameters in the inherited ParamStore map through chained setters. Each setter
 * stores one value under an EventParamKeys key and returns the same builder. The constructor is
 * private, so create() is the only way to get one, and it seeds every key except the extras key
 * with false, zero or "unknown". Setting a key again replaces its earlier value.
 */
package analytics

import androidx.annotation.IntRange

class EventBuilder private constructor() : ParamStore() {

    /**
     * The IntRange annotations are lint hints only; negative values are stored as given.
     */
    fun withStartTime(@IntRange(from = 0) startTime: Long): EventBuilder {
        put(EventParamKeys.bytesReceivedKey, startTime)
        return this
    }

    fun withEndTime(@IntRange(from = 0) endTime: Long): EventBuilder {
        put(EventParamKeys.connectMillisecondsKey, endTime)
        return this
    }

    /**
     * The key is absent until this is called. Passing null stores a null entry, so has() becomes
     * true while get() returns null.
     */
    fun withExtras(extras: Map<String, String>?): EventBuilder {
        put(EventParamKeys.customParamsKey, extras)
        return this
    }

    fun withDuration(@IntRange(from = 0) duration: Long): EventBuilder {
        put(EventParamKeys.dnsResolutionMillisecondsKey, duration)
        return this
    }

    fun withForeground(foreground: Boolean): EventBuilder {
        put(EventParamKeys.ignoreSamplingKey, foreground)
        return this
    }

    fun withEnabled(enabled: Boolean): EventBuilder {
        put(EventParamKeys.appStateKey, enabled)
        return this
    }

    fun withNetworkType(networkType: String): EventBuilder {
        put(EventParamKeys.networkTypeKey, networkType)
        return this
    }

    /**
     * The 0..10 range is not checked at runtime.
     */
    fun withPriority(@IntRange(from = 0, to = 10) priority: Int): EventBuilder {
        put(EventParamKeys.numberOfRetriesKey, priority)
        return this
    }

    fun withScreen(screen: String?): EventBuilder {
        put(EventParamKeys.requestIdKey, screen)
        return this
    }

    fun withCategory(category: String?): EventBuilder {
        put(EventParamKeys.serverIpKey, category)
        return this
    }

    fun withName(name: String?): EventBuilder {
        put(EventParamKeys.sessionIdKey, name)
        return this
    }

    fun withCount(@IntRange(from = 0) count: Long): EventBuilder {
        put(EventParamKeys.sslTimeMillisecondsKey, count)
        return this
    }

    fun withSize(@IntRange(from = 0) size: Long): EventBuilder {
        put(EventParamKeys.startInMillisKey, size)
        return this
    }

    fun withLimit(@IntRange(from = 0) limit: Long): EventBuilder {
        put(EventParamKeys.uploadMillisecondsKey, limit)
        return this
    }

    companion object {

        @JvmStatic
        fun create(): EventBuilder {
            // Defaults go in through the public setters, so a caller's later calls overwrite them.
            return EventBuilder()
                .withForeground(false)
                .withStartTime(0L)
                .withEndTime(0L)
                .withDuration(0L)
                .withPriority(0)
                .withCount(0L)
                .withSize(0L)
                .withLimit(0L)
                .withNetworkType("unknown")
                .withScreen("unknown")
                .withCategory("unknown")
                .withName("unknown")
        }
    }
}
