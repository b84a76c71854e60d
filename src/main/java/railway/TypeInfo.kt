package railway

import androidx.annotation.ColorInt

/**
 * One <type> of the station index: a train type, keyed by id, with its name and colour.
 */
data class TypeInfo(
    val id: String,
    val name: String,
    @ColorInt val color: Int
)
