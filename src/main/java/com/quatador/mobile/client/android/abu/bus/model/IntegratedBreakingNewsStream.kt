package com.quatador.mobile.client.android.abu.bus.model

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.BreakingNewsData.BlendedStream

/**
 * Reply of the bus-breakingnews stream view: bus news and highlight news together.
 */
data class IntegratedBreakingNewsStream(
    val data: Data?
) {
    data class Data(
        val busBreakingNews: BlendedStream?,
        val hlBreakingNews: HLBreakingNews?
    )
}
