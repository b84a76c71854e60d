/*
 * Holds page settings shared across screens; the share button defaults off.
 */
package app.resources

data class CommonPageConfig(
    val showShareButton: Boolean = false,
)
