/*
 * Supplies each account's nickname, possibly null, as the tie-break sort key.
 */
package com.quatador.mobile.platform.phoenix.core

internal object SortByIdKey : Function1<PhoenixAccount, Comparable<*>?> {

    override fun invoke(it: PhoenixAccount): Comparable<*>? {
        return it.nickname
    }
}
