package com.quatador.mobile.client.android.abu.bus.model.preference.status

/**
 * Load state of favourite groups; NotLoadYet asks the observer to start a load.
 */
enum class PreferenceStatus {
    NotLoadYet,
    Loading,
    Loaded
}
