/*
 * Parcelable rationale: title and description text with a preference key, or Skip, which carries
 * no data.
 */
package com.quatador.mobile.client.android.abu.bus.location

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class PermissionRationale : Parcelable {

    @Parcelize
    data class Rationale(
        val title: String,
        val description: String,
        val dontAskAgainPrefKey: String,
    ) : PermissionRationale()

    @Parcelize
    data object Skip : PermissionRationale()
}
