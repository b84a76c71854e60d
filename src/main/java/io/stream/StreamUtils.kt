/*
 * Copies bytes from an InputStream to an OutputStream in chunks until read returns -1, and reads a
 * stream's remaining bytes into a new array.
 */
package io.stream

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max

fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

/**
 * Starting capacity is at least DEFAULT_BUFFER_SIZE; available() is only an estimate, so the
 * buffer grows as needed.
 */
fun InputStream.readAllBytes() = ByteArrayOutputStream(max(DEFAULT_BUFFER_SIZE, available())).also {
    copyTo(it)
}.toByteArray()
