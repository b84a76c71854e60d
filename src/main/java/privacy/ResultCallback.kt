/*
 * Receives a link request's outcome: the built link, or the caught exception.
 */
package privacy

interface ResultCallback {
    fun onSuccess(consentLink: ConsentLink)
    fun onFailure(e: Exception)
}
