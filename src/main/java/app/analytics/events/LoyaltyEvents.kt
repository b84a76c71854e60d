package app.analytics.events

import app.analytics.EventBuilder
import okhttp3.Request
import tracking.EventParams

/*
 * Failed loyalty API calls. The request's path is sent without its query, so no crumb reaches
 * analytics.
 */

/** The server answered with a loyalty error body. */
fun EventBuilder.loyaltyError(request: Request, code: Int, error: String, errorCode: Int?): EventParams =
    request(request)
        .put("status", code)
        .put("error", error)
        .put("error_code", errorCode)
        .build()

/** The answer could not be parsed; code is null without a response. */
fun EventBuilder.stopDialogError(request: Request, code: Int?, error: Throwable): EventParams =
    request(request)
        .put("status", code)
        .put("error", error.toString())
        .build()

/** Any other failure, such as a network error. */
fun EventBuilder.genericError(request: Request, error: Throwable): EventParams =
    request(request)
        .put("error", error.toString())
        .build()

private fun EventBuilder.request(request: Request): EventBuilder =
    put("url", request.url.encodedPath)
        .put("method", request.method)
