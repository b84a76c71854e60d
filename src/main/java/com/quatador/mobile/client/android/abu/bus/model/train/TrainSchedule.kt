package com.quatador.mobile.client.android.abu.bus.model.train

import app.railway.model.Train

/**
 * One page of the trains between two stations; total counts the trains of every page.
 */
data class TrainSchedule(
    val total: Int,
    val trains: List<Train>
)
