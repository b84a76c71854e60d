package app.extensions

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import java.io.Serializable

/**
 * Creates a bundle and assigns an exception to it.
 *
 * @param key The key to use for this exception in the bundle.
 * @param throwable The exception to assign to the bundle's key value pair.
 * @return A Bundle with the given exception mapped to the given key.
 */
fun createErrorBundle(key: String, throwable: Throwable?) = Bundle().apply { putThrowable(key, throwable) }

/**
 * Parse and get the exception form this bundle at the given key.
 *
 * @param key The key used to access this bundle.
 * @return The exception with the given key or null if there was none.
 */
fun Bundle.getThrowable(key: String) = getSerializable(key) as? Throwable

/**
 * Checks whether given exception is an auth failure.
 *
 * @param t Exception to be checked.
 * @return True or false based on whether the exception is an auth failure. Always non-null.
 */
fun isAuthFailure(t: Throwable?) = (t as? PreferenceException)?.error?.isAuthFail() ?: false

/**
 * Puts the given exception in the bundle mapped at the given key if it can be serialized.
 *
 * @param key The key to assign the exception to in this bundle.
 * @param throwable The exception to assign to the mapped key in the bundle.
 */
fun Bundle.putThrowable(key: String, throwable: Throwable?) = putSerializable(
        key,
        if (throwable !is Serializable) {
            // Exceptions that are not Serializable are stored as null, so getThrowable later
            // returns null for this key.
            null
        } else {
            throwable
        }
)

/**
 * Posts to the given mutable live data if this result has an exception.
 *
 * @param liveData This is the live data that expects exception post values.
 */
fun <T> Result<T>.postErrorIfAny(liveData: MutableLiveData<Throwable?>) {
    // A successful result leaves liveData untouched. Assigning value must happen on the main
    // thread.
    exceptionOrNull()?.let {
        liveData.value = it
    }
}
