package app.extensions

import java.io.File
import java.io.FileOutputStream
import app.network.ClientFactory

/**
 * Deletes this [File] only if it exists.
 */
fun File.deleteIfExists() {
    // Any exception is swallowed, and a false result from delete is not reported.
    try {
        if (exists()) {
            delete()
        }
    } catch (e: Exception) {
    }
}

/**
 * Downloads the content at this url and writes it into [file].
 * Assumes destination directory already exists.
 */
fun String.downloadTo(file: File) {
    // A response without a body writes nothing and leaves file untouched.
    val response = ClientFactory.fetch(url = this)

    response.body
        ?.byteStream()
        ?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output, bufferSize = 1024)
            }
        }
}

/**
 * Downloads the content to [file] by first writing to a temporary file (.tmp) in [cacheDir],
 * then deleting [file] and renaming the temporary file to it.
 */
fun String.downloadAtomically(file: File, cacheDir: File) {
    val tmpFile = File(cacheDir, "${file.name}.tmp")
    tmpFile.deleteIfExists()
    try {
        downloadTo(tmpFile)
    } catch (e: Exception) {
        tmpFile.deleteIfExists()
        throw e
    }
    if (!tmpFile.exists()) return
    // Reached only after downloadTo returns, so a download that throws leaves the existing file
    // intact.
    file.deleteIfExists()
    tmpFile.renameTo(file)
}
