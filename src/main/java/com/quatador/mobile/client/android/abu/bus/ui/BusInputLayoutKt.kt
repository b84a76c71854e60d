package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context

/**
 * Returns the error message of the first validator that rejects [location], or an empty string
 * when every validator accepts it.
 */
fun List<BusInputLayout.Validator>.firstErrorMessage(context: Context, location: String?): String {
    this.forEach {
        if (!it.isValid(location)) {
            // Validators are checked in list order and checking stops at the first rejection, so
            // the list order decides which message is shown.
            return it.getErrorMessage(context)
        }
    }
    return ""
}
