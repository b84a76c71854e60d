/*
 * Ranks log severities; enum comparison follows this declaration order, so NONE ranks highest.
 */
package app.logging2

enum class LogLevel { DEBUG, INFO, ERROR, NONE }
