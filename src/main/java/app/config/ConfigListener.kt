package app.config

/**
 * Told the result of each fetch on the main thread: onSuccess or onError, then onComplete.
 */
interface ConfigListener {
    fun onError(error: ConfigError)

    fun onSuccess()

    fun onComplete()
}
