package com.quatador.mobile.platform.phoenix.core

internal object SortByDescendingKey : Function1<PhoenixAccount, Comparable<*>> {

    override fun invoke(it: PhoenixAccount): Comparable<*> {
        // Every account sorted here must be an AccountSession, or this cast throws.
        val lastActiveTimestamp = (it as AccountSession).getAccountLatestActiveTimestamp()
        // Negated so that larger values sort first
        return -lastActiveTimestamp
    }
}
