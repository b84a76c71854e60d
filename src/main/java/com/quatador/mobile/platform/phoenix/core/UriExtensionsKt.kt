/*
 * Query-string helpers on Uri. Both rebuild the query from queryParameterNames, which holds each
 * name once, so repeated parameters collapse to their first value; for example, ?x=1&x=2&y=3 with
 * y replaced by 4 gives ?x=1&y=4.
 */
package com.quatador.mobile.platform.phoenix.core

import android.net.Uri

fun Uri.replaceQueryParameter(key: String, newValue: String): Uri {
    val queryParameterNames = queryParameterNames
    val uriBuilder = buildUpon().clearQuery()
    queryParameterNames.forEach { name ->
        val newQueryParameterValue = when (name) {
            key -> newValue
            else -> getQueryParameter(name)
        }
        uriBuilder.appendQueryParameter(name, newQueryParameterValue)
    }
    // A key that was not present is appended at the end.
    if (!queryParameterNames.contains(key)) {
        uriBuilder.appendQueryParameter(key, newValue)
    }
    return uriBuilder.build()
}

fun Uri.removeQueryParameter(key: String): Uri {
    val queryParameterNames = queryParameterNames
    val uriBuilder = buildUpon().clearQuery()
    queryParameterNames.forEach { name ->
        if (name != key) {
            uriBuilder.appendQueryParameter(name, getQueryParameter(name))
        }
    }
    return uriBuilder.build()
}

/**
 * Null or empty values are skipped rather than appended as empty parameters.
 */
fun Uri.Builder.appendParameters(map: Map<String, String?>) {
    map.forEach {
        if (!it.value.isNullOrEmpty()) {
            appendQueryParameter(it.key, it.value)
        }
    }
}
