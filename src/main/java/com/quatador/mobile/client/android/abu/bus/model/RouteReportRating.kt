package com.quatador.mobile.client.android.abu.bus.model

/**
 * Body of a route rating post; nothing in the app builds one yet.
 */
class RouteReportRating
