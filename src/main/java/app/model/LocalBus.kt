package app.model

/**
 * A tracked bus kept on the device; [update] edits it in place.
 */
class LocalBus(
    alias: String,
    licensePlate: String
) {
    var alias: String = alias
        private set

    var licensePlate: String = licensePlate
        private set

    fun update(alias: String, licensePlate: String) {
        this.alias = alias
        this.licensePlate = licensePlate
    }
}
