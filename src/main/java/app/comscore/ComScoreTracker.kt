package app.comscore

import analytics.OathAnalytics
import android.content.Context

/**
 * Starts comScore through the analytics SDK, which adds the user's consent label.
 */
class ComScoreTracker private constructor() {

    fun start(context: Context) {
        OathAnalytics.startComscoreAsync()
    }

    companion object {
        private val instance = ComScoreTracker()

        fun getInstance(context: Context): ComScoreTracker = instance
    }
}
