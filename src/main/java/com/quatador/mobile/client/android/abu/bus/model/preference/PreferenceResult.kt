/*
 * Pairs favourite data with its load status. data must be filled even while loading.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

data class PreferenceResult<T>(
    val data: T,
    val status: PreferenceStatus
)
