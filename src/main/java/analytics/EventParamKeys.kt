/*
 * Defines typed parameter keys through ParamStore.Key2.of, each pairing a stored string name with
 * its value type.
 */
package analytics

class EventParamKeys {
    companion object factory {
        /**
         * The stored name is the string argument, not the property name; "appstate" and "serverip"
         * keep their own casing, so renaming a property leaves the stored key unchanged.
         */
        val appStateKey = ParamStore.Key2.of<Boolean>("appstate")
        val ignoreSamplingKey = ParamStore.Key2.of<Boolean>("ignoreSampling")
        val bytesReceivedKey = ParamStore.Key2.of<Long>("bytesReceived")
        val connectMillisecondsKey = ParamStore.Key2.of<Long>("connectMilliseconds")
        val dnsResolutionMillisecondsKey = ParamStore.Key2.of<Long>("dnsResolutionMilliseconds")
        val numberOfRetriesKey = ParamStore.Key2.of<Int>("numberOfRetries")
        val sslTimeMillisecondsKey = ParamStore.Key2.of<Long>("sslTimeMilliseconds")
        val startInMillisKey = ParamStore.Key2.of<Long>("startInMillis")
        val uploadMillisecondsKey = ParamStore.Key2.of<Long>("uploadMilliseconds")
        val networkTypeKey = ParamStore.Key2.of<String>("networkType")
        val requestIdKey = ParamStore.Key2.of<String>("requestId")
        val serverIpKey = ParamStore.Key2.of<String>("serverip")
        val sessionIdKey = ParamStore.Key2.of<String>("sessionId")
        /**
         * Typed as a map of strings, so values stored under this key are read back as Map<String,
         * String>.
         */
        val customParamsKey = ParamStore.Key2.of<Map<String, String>>("custom_params")
    }
}
