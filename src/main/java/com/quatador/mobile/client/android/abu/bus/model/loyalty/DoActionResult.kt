package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Result of a check-in action: how many challenges it moved on and how many it completed.
 */
data class DoActionResult(
    val progressUpdatedChallengeCount: Int?,
    val completedChallengeCount: Int?
)

/**
 * Watering succeeded when the action moved at least one challenge on.
 */
fun DoActionResult.isWaterSuccess(): Boolean = (progressUpdatedChallengeCount ?: 0) > 0
