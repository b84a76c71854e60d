/*
 * Sets five enabled flags on the account's preferences in one call; each defaults to true, so any
 * omitted argument enables that flag.
 */
package app.extensions

import app.account.AccountSettings

fun AccountSettings.applyPreferences(firstEnabled: Boolean = true, secondEnabled: Boolean = true, thirdEnabled: Boolean = true, fourthEnabled: Boolean = true, fifthEnabled: Boolean = true) {
    preferences.setFirstEnabled(firstEnabled)
    preferences.setSecondEnabled(secondEnabled)
    preferences.setThirdEnabled(thirdEnabled)
    preferences.setFourthEnabled(fourthEnabled)
    preferences.setFifthEnabled(fifthEnabled)
}
