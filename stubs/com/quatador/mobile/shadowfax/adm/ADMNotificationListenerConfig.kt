// Stand-in for the Shadowfax ADM push client (Amazon devices; an outside SDK that no registry serves):
// only the members that the app calls. No ADM message arrives.
package com.quatador.mobile.shadowfax.adm

class ADMNotificationListenerConfig private constructor(val filters: List<ShadowfaxADMNotificationFilter>) {
    class Builder {
        private val filters = mutableListOf<ShadowfaxADMNotificationFilter>()

        fun addNotificationFilter(filter: ShadowfaxADMNotificationFilter) = apply { filters.add(filter) }

        fun build() = ADMNotificationListenerConfig(filters.toList())
    }
}
