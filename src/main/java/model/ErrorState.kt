package model

/**
 * The error a podcast screen shows.
 */
data class ErrorState(
    val type: ErrorType
)
