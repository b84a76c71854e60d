package io.stream

import java.io.ByteArrayOutputStream

/**
 * buffer can be longer than size(). Only its first size() bytes hold written data.
 */
internal class ExposedByteArrayStream(size: Int) : ByteArrayOutputStream(size) {

    // Gives direct access to the internal buffer without copying it
    val buffer: ByteArray
        get() = buf
}
