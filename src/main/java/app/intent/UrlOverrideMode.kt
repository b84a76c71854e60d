/*
 * Enumerates three URL override modes: Default, Redirect and Override.
 */
package app.intent

enum class UrlOverrideMode {
    Default, Redirect, Override
}
