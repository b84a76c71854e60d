package com.quatador.mobile.client.android.abu.bus.model.preference.remote

/**
 * The bus (licence-plate tracker) groups of the preference API.
 */
data class RemoteBusGroup(
    val busGroups: List<BusGroup>,
    val total: Int
) {
    data class BusGroup(
        val id: Int? = null,
        val title: String? = null,
        val buses: List<Bus>? = null,
        val busCount: Int? = null,
        val totalBuses: Int? = null
    ) {
        /**
         * id is assigned by the server; a bus that is not stored yet has none.
         */
        data class Bus(
            val alias: String,
            val licensePlate: String,
            val id: Int? = null
        )
    }
}
