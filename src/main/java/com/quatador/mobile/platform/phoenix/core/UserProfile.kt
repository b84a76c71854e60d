/*
 * A holder of profile strings and verified lists. fromJson fills it from the nested profile
 * object.
 */
package com.quatador.mobile.platform.phoenix.core

import org.json.JSONObject

/**
 * The account's profile as the user profile endpoint gives it; a missing field is null, a
 * missing list empty.
 */
class UserProfile(
    val fullName: String?,
    val firstName: String?,
    val lastName: String?,
    val nickname: String?,
    val brand: String?,
    val email: String?,
    val imageUri: String?,
    val verifiedEmails: List<String>,
    val verifiedPhoneNumbers: List<String>,
) {
    companion object {
        /**
         * Expects {"profile":{"full_name":..., "verified_emails":[...], ...}}.
         */
        fun fromJson(json: JSONObject): UserProfile {
            // If "profile" is missing or isn't an object, getJSONObject throws JSONException.
            val profile = json.getJSONObject("profile")
            // isNull is true both for an absent key and for JSON null. Any other value goes
            // through optString, so a number 5 becomes "5".
            fun text(key: String): String? = if (profile.isNull(key)) null else profile.optString(key)
            fun list(key: String): List<String> =
                profile.optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
            return UserProfile(
                text("full_name"), text("first_name"), text("last_name"), text("nickname"), text("brand"),
                text("email"), text("image_uri"), list("verified_emails"), list("verified_phone_numbers"),
            )
        }
    }
}
