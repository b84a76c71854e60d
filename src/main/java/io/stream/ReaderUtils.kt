/*
 * Copies characters from a Reader to a Writer in fixed-size chunks until read returns -1, and
 * collects a reader's remaining text into a String.
 */
package io.stream

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

fun Reader.readText() = StringWriter().also { copyTo(it) }.toString()
