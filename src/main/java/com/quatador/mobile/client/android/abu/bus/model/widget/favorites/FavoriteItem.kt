package com.quatador.mobile.client.android.abu.bus.model.widget.favorites

import estimation.EstimationChangePayload

/**
 * One favourite group as the home-screen widget shows it: its name, its position among the shown
 * groups, its id and the arrival estimates of its first stops.
 */
data class FavoriteItem(
    val name: String,
    val index: Int,
    val id: Int,
    val stops: List<EstimationChangePayload>
)
