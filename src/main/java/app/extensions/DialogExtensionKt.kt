/*
 * Shows error and alert dialogs from activities and fragments. The fixed-text dialogs are built
 * directly with MaterialAlertDialogBuilder. Other errors are mapped to an ErrorFragment: fragments
 * forward to their hosting AppCompatActivity, showError takes the exception out of a Result, and
 * showThrowableError picks the error code and shows the fragment.
 */
package app.extensions

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.dialog.ErrorFragment
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

fun Activity.showErrorDialog() {
    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.error_title)
        .setMessage(R.string.error_description)
        .setNegativeButton(R.string.dismiss) { dialog, _ -> dialog.dismiss() }
        .setCancelable(true)
        .create()
        .show()
}

fun AppCompatActivity.showDialogFragment(dialogFragment: DialogFragment, tag: String?) {
    // Skipped while the activity is finishing, so no dialog is added to an activity that is going
    // away.
    if (!isFinishing) {
        val ft = supportFragmentManager
        dialogFragment.showDialogSafely(ft, tag)
    }
}

fun DialogFragment.showDialogSafely(fragmentManager: FragmentManager, tag: String?) {
    try {
        this.show(fragmentManager, tag)
    } catch (e: Exception) {
        // Any exception from show is printed and not rethrown, so the caller carries on.
        e.printStackTrace()
    }
}

/**
 * Show an error dialog based on the @result param if it corresponds to an error.
 */
fun AppCompatActivity.showError(result: Result<*>) {
    // A successful result gives null here, so no dialog is shown.
    val throwable = result.exceptionOrNull()
    showThrowableError(throwable)
}

/**
 * Shows a preference error dialog for [e]; [ErrorCode.Unspecified] is used for
 * non-preference errors.
 */
fun AppCompatActivity.showThrowableError(e: Throwable?) {
    val fragment = when (e) {
        null -> {
            // no error, hence return null.
            null
        }
        is PreferenceException -> {
            // A PreferenceException brings its own error code. Any other throwable falls back to
            // Unspecified.
            ErrorFragment.create(e.error)
        }
         else -> {
             ErrorFragment.create(ErrorCode.Unspecified)
        }
    }
    // This calls show directly, not showDialogSafely, so exceptions from show reach the caller.
    fragment?.show(this.supportFragmentManager, "fragment_preference_error_dialog")
}

/**
 * Shows the error of [result] from the hosting activity, if it is an [AppCompatActivity].
 */
fun Fragment.showFragmentError(result: Result<*>) {
    val activity = this.activity
    // A detached fragment has a null activity, and a host that is not an AppCompatActivity fails
    // this check. Either way, nothing is shown.
    if (activity is AppCompatActivity) {
        activity.showError(result)
    }
}

fun Fragment.showFragmentThrowable(e: Throwable?) {
    val activity = this.activity
    if (activity is AppCompatActivity) {
        activity.showThrowableError(e)
    }
}

fun Activity.showAlertDialog() {
    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.abu_open_account_login_failure_dialog_title_default)
        .setMessage(R.string.abu_open_account_login_failure_dialog_desc_default)
        .setNegativeButton(R.string.dismiss) { dialog, _ -> dialog.dismiss() }
        .setCancelable(true)
        .create()
        .show()
}
