package location

import android.location.Location

/**
 * The position a screen works from: Initial before any fix, Fallback when no fix could be had,
 * and Located once the device reports where the user is. Only Located is the user's own position.
 */
sealed class UserIdentity {
    abstract val location: Location

    data class Initial(override val location: Location) : UserIdentity()

    data class Fallback(override val location: Location) : UserIdentity()

    data class Located(override val location: Location) : UserIdentity()
}
