/*
 * Declares AppLogger as a LogSink subtype that adds no members of its own.
 */
package app.logging.api

interface AppLogger : LogSink
