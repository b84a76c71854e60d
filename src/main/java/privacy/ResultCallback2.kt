package privacy

import android.net.Uri

/**
 * Receives the outcome of ConsentManager2.requestConsent. On success it is given a Uri, on failure
 * the exception.
 */
interface ResultCallback2 {
    /**
     * Called on success.
     *
     * @param response The resulting [Uri].
     */
    fun onSuccess(response: Uri?)

    /**
     * Called when an error occurs.
     *
     * @param throwable The exception that occurred.
     */
    fun onError(throwable: Exception)
}
