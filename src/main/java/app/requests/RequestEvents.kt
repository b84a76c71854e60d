package app.requests

import app.analytics.EventBuilder
import okhttp3.Request
import tracking.EventParams

/**
 * One request of a Retrofit client as an event: its path, without the query so that no crumb is
 * sent, and its method.
 */
fun toRetrofitRequestScheme(builder: EventBuilder, request: Request): EventParams =
    builder.put("url", request.url.encodedPath)
        .put("method", request.method)
        .build()
