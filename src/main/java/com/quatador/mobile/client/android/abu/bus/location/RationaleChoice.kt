/*
 * The two answers RationaleDialog reports from its accept and decline buttons.
 */
package com.quatador.mobile.client.android.abu.bus.location

enum class RationaleChoice {
    OkToAsk,
    DontAskAgain
}
