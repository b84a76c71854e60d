package app.railway.ui2

/**
 * State of a train row against the current time: departed, the next to depart, or later.
 */
enum class TrainStatus {
    Normal,
    Latest,
    Passed
}
