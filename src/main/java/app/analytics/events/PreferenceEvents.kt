package app.analytics.events

import app.analytics.EventBuilder
import tracking.EventParams

/** A preference API call answered with an HTTP code and a preference error. */
fun EventBuilder.preferenceError(code: Int, url: String, method: String, errorCode: Int): EventParams =
    put("status", code)
        .put("url", url)
        .put("method", method)
        .put("error_code", errorCode)
        .build()

/** A preference API call that failed without a preference error; code is null without a response. */
fun EventBuilder.preferenceFailure(code: Int?, url: String, method: String): EventParams =
    put("status", code)
        .put("url", url)
        .put("method", method)
        .build()
