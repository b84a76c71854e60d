/*
 * Declares the typed keys that trackTypedEvent reads from an event payload; each Key2 carries its
 * value type, so lookups return typed values without casts.
 */
package analytics

import analytics.ParamStore.Key2

class ParamKeys {
    companion object {
        val userInteractionKey: Key2<Boolean> = Key2.FACTORY.of("userInteraction")
        val reasonCodeKey: Key2<ReasonCode> = Key2.FACTORY.of("reasonCode")
        val spaceIdKey: Key2<Long> = Key2.FACTORY.of("spaceId")
        val sdkNameKey: Key2<String> = Key2.FACTORY.of("sdkName")
        val linkedViewsKey: Key2<List<Map<String, String>>> = Key2.FACTORY.of("linkedViews")

        val customParamsKey: Key2<Map<String, Any>> = Key2.FACTORY.of("custom_params")
        private val logDirectHostNameKey: Key2<String> = Key2.FACTORY.of("log_direct_host_name")
        val timedEventIdKey: Key2<String> = Key2.FACTORY.of("timedEventID")

        val intentionalActionKey: Key2<Boolean> =
            Key2.FACTORY.of("ya_isIntentionalUserAction")
    }
}
