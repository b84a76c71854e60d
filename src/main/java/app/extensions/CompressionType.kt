/*
 * Enum with three compression choices: Normal, Deflate and GZip.
 */
package app.extensions

enum class CompressionType { Normal, Deflate, GZip }
