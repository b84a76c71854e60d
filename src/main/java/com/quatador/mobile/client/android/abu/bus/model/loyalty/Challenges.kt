/*
 * Nested Gson models for the challenge set, running challenge, then levels, then badges, then
 * icons. Every field and list is nullable.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * The check-in challenge set: one challenge per tree, each with levels that hold its badges.
 */
data class Challenges(
    val challenges: List<Challenge>?
) {
    /**
     * Only ONGOING is declared, so Gson reads any other state name from the server as null.
     */
    enum class STATE {
        ONGOING
    }

    data class Challenge(
        val defaultChallengeLevelId: String?,
        val name: String?,
        val tag: String?,
        val state: STATE?,
        val degree: Int?,
        val maxExecutionTimes: Int?,
        val currentExecutionTimes: Int?,
        val challengeLevels: List<ChallengeLevel>?
    ) {
        /**
         * The rewardBadges list may be null, and it may also hold null entries.
         */
        data class ChallengeLevel(
            val degree: Int?,
            val rewardBadges: List<RewardBadge?>?
        ) {
            data class RewardBadge(
                val id: Int?,
                val name: String?,
                val longDescription: String?,
                val shortDescription1: String?,
                val shortDescription2: String?,
                val icons: List<Icon>?,
                val greetings: List<String>?
            ) {
                data class Icon(
                    val url: String?
                )
            }
        }
    }
}
