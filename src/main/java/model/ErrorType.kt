package model

/**
 * Why a podcast request failed.
 */
enum class ErrorType {
    NO_INTERNET,
    API_REQUEST_ERROR
}
