/*
 * Holds the fixed colors that the light and dark BusColor sets in BusDefaults pick from. Each
 * color is a private Color built from a hex literal. A public lowercase val with the same number
 * exposes it, and only the exposed colors can be read outside this object.
 */
package app.bus.theme

import androidx.compose.ui.graphics.Color

object BusPalette {
    /**
     * Compose reads these literals as 0xAARRGGBB, so the leading FF makes every color fully
     * opaque.
     */
    private val Color01: Color = Color(0xFF3553B9)
    private val Color02: Color = Color(0xFF4692ED)
    private val Color03: Color = Color(0xFF097361)
    private val Color04: Color = Color(0xFF3DA493)
    private val Color05: Color = Color(0xFF016590)
    private val Color06: Color = Color(0xFF329FCD)

    private val Color07: Color = Color(0xFFCC4213)
    private val Color08: Color = Color(0xFFF25F0D)
    private val Color09: Color = Color(0xFFFFFFFF)
    private val Color10: Color = Color(0xFFF0F3F5)
    private val Color11: Color = Color(0xFFFDE7EA)
    private val Color12: Color = Color(0xFF5B636A)
    private val Color13: Color = Color(0xFFB0B9C1)
    private val Color14: Color = Color(0xFF232A31)
    private val Color15: Color = Color(0xFF6E7780)
    private val Color16: Color = Color(0xFFFF520D)
    private val Color17: Color = Color(0xFFEB0F29)
    private val Color18: Color = Color(0xFFE0E4E9)
    private val Color19: Color = Color(0xFF000000)
    private val Color20: Color = Color(0xFF101518)
    private val Color21: Color = Color(0xFF2C363F)
    private val Color22: Color = Color(0xFF52050E)
    private val Color23: Color = Color(0xFFC7CDD2)
    private val Color24: Color = Color(0xFF979EA8)
    private val Color25: Color = Color(0xFFFD6100)
    private val Color26: Color = Color(0xFF464E56)
    private val Color27: Color = Color(0xFFFF5257)
    private val Color28: Color = Color(0xFF1D2228)
    private val Color29: Color = Color(0xFFF5F8FA)

    /**
     * These aliases are set in declaration order when the object first initializes. They must stay
     * below the private values they copy, or they would copy a value not yet set.
     */
    val color14: Color = Color14

    val color12: Color = Color12

    val color19: Color = Color19

    val color13: Color = Color13

    val color16: Color = Color16

    val color26: Color = Color26

    val color25: Color = Color25

    val color18: Color = Color18

    val color15: Color = Color15

    val color24: Color = Color24

    val color10: Color = Color10

    val color28: Color = Color28

    val color29: Color = Color29

    val color20: Color = Color20

    val color23: Color = Color23

    val color21: Color = Color21

    val color17: Color = Color17

    val color22: Color = Color22

    val color11: Color = Color11

    val color27: Color = Color27

    val color09: Color = Color09
}
