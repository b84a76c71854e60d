/*
 * Stores the generic dialog's settings in an argument Bundle under fixed string keys, using
 * property delegates behind private Bundle extension properties. Public write and read functions
 * pair up per setting, and the dialog fragment's builder uses the writers while the fragment uses
 * the readers. A value written by one function comes back only through its matching reader,
 * because both resolve the same delegate and key.
 */
package app.dialog

import android.os.Bundle
import app.delegates.BooleanBundleDelegate
import app.delegates.IntBundleDelegate
import app.delegates.StringBundleDelegate

/**
 * These key strings are what fragment arguments carry across recreation, so changing one means a
 * Bundle written under the old string is no longer read under the new one.
 */
private val KEY_DIALOG_ID = IntBundleDelegate("bundle_key_routes", -1)
private val KEY_BANNER_RES = IntBundleDelegate("bundle_key_dialog_banner_res", -1)
private val KEY_POSITIVE_TEXT = StringBundleDelegate("bundle_key_dialog_positive_text", "")
private val KEY_NEGATIVE_TEXT = StringBundleDelegate("bundle_key_dialog_negative_text", "")
private val KEY_TITLE_TEXT = StringBundleDelegate("bundle_key_dialog_title_text", "")
private val KEY_DESCRIPTION_TEXT = StringBundleDelegate("bundle_key_dialog_description_text", "")
private val KEY_CANCELABLE = BooleanBundleDelegate("bundle_key_dialog_cancelable", false)
/**
 * Unlike the other keys, no second value is given here; createDialog writes every key, so the
 * value read back normally comes from the builder.
 */
private val KEY_BANNER_BACKGROUND_COLOR = IntBundleDelegate("bundle_key_dialog_banner_background_color")

/**
 * Kept private so only the functions below touch the keys; adding a setting means adding a
 * delegate, an extension property and a write/read pair.
 */
private var Bundle.dialogID: Int by KEY_DIALOG_ID
private var Bundle.bannerRes: Int by KEY_BANNER_RES
private var Bundle.positiveText: String by KEY_POSITIVE_TEXT
private var Bundle.negativeText: String by KEY_NEGATIVE_TEXT
private var Bundle.titleText: String by KEY_TITLE_TEXT
private var Bundle.descriptionText: String by KEY_DESCRIPTION_TEXT
private var Bundle.cancelable: Boolean by KEY_CANCELABLE
private var Bundle.bannerBackgroundColor: Int by KEY_BANNER_BACKGROUND_COLOR


/**
 * Each writer replaces whatever is already stored under its key in the given Bundle.
 */
fun writeDialogId(arguments: Bundle, value: Int) {
    arguments.dialogID = value
}

fun readDialogId(arguments: Bundle): Int {
    return arguments.dialogID
}

fun writeBannerRes(arguments: Bundle, value: Int) {
    arguments.bannerRes = value
}

fun readBannerRes(arguments: Bundle): Int {
    return arguments.bannerRes
}

fun writePositiveText(arguments: Bundle, value: String) {
    arguments.positiveText = value
}

fun readPositiveText(arguments: Bundle): String {
    return arguments.positiveText
}

fun writeNegativeText(arguments: Bundle, value: String) {
    arguments.negativeText = value
}

fun readNegativeText(arguments: Bundle): String {
    return arguments.negativeText
}

fun writeTitleText(arguments: Bundle, value: String) {
    arguments.titleText = value
}

fun readTitleText(arguments: Bundle): String {
    return arguments.titleText
}

fun writeDescriptionText(arguments: Bundle, value: String) {
    arguments.descriptionText = value
}

fun readDescriptionText(arguments: Bundle): String {
    return arguments.descriptionText
}

fun writeCancelable(arguments: Bundle, value: Boolean) {
    arguments.cancelable = value
}

fun readCancelable(arguments: Bundle): Boolean {
    return arguments.cancelable
}

fun writeBannerBackgroundColor(arguments: Bundle, value: Int) {
    arguments.bannerBackgroundColor = value
}

fun readBannerBackgroundColor(arguments: Bundle): Int {
    return arguments.bannerBackgroundColor
}
