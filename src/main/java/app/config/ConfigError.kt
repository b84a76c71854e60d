package app.config

/**
 * Why a fetch failed: the HTTP status, or the exception that stopped it.
 */
class ConfigError(val message: String, val cause: Throwable? = null)
