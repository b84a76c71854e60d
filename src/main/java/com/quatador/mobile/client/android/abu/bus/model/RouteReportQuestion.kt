package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The route feedback questions and the options a rider can answer with.
 */
data class RouteReportQuestion(
    val questions: List<RouteReportQuestionData>?
) {
    @Parcelize
    data class RouteReportQuestionData(
        val questionId: Int,
        val options: List<Option>?
    ) : Parcelable {
        @Parcelize
        data class Option(
            val ratingValue: Int,
            val title: String?,
            val alias: String?,
            val image: String?
        ) : Parcelable
    }
}
