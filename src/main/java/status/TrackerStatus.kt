package status

/**
 * The state of a tracked bus: started (running a trip, or not yet asked), stopped (the server
 * knows no trip of it now), timed out (no answer) or offline (the server failed).
 */
enum class TrackerStatus {
    START,
    STOP,
    TIMEOUT,
    OFFLINE
}
