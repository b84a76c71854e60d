package com.quatador.mobile.client.android.abu.bus.model.train

/**
 * One running train of the live board, with its delay in minutes.
 */
data class TrainDelayInfo(
    val trainNo: String,
    val delayTime: Int
)
