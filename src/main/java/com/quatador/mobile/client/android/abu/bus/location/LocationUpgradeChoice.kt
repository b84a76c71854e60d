/*
 * The two outcomes LocationUpgradeDialog reports: precise location requested, or cancelled.
 */
package com.quatador.mobile.client.android.abu.bus.location

enum class LocationUpgradeChoice {
    TurnOnPrecise,
    Cancel
}
