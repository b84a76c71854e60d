/*
 * Declares an internal IOException subtype carrying no message or cause.
 */
package app.activity

import java.io.IOException

internal class TrackerException : IOException()
