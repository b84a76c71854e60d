package com.quatador.mobile.client.android.abu.bus.model.preference

import androidx.annotation.StringRes
import app.res.R
import com.google.gson.annotations.SerializedName

/**
 * Preference error codes. The server's codes are read through their @SerializedName; the others
 * are raised by the app itself. [code] is the number shown to the user as the error id.
 */
enum class ErrorCode(
    val code: Int,
    @StringRes val errorTitleRes: Int,
    @StringRes val errorDescriptionRes: Int,
    val shouldDisplayErrorCode: Boolean = true
) {
    @SerializedName("401")
    AuthFail(401, R.string.re_login_title, R.string.re_login_message, false),

    @SerializedName("413")
    OverLimit(413, R.string.overLimitTitle, R.string.overLimitMessage),

    RouteGroupNotFound(1001, R.string.preference_error_title, R.string.preference_error_message),
    RouteNotFound(1002, R.string.preference_error_title, R.string.preference_error_message),
    ParseFail(1003, R.string.preference_error_title, R.string.preference_error_message),
    Unspecified(1000, R.string.preference_error_title, R.string.preference_error_message);

    fun isAuthFail(): Boolean = this == AuthFail

    fun isOverLimit(): Boolean = this == OverLimit
}
