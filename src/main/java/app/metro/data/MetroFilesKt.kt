/*
 * Keeps a city's metro map data as an XML file and an SVG file in app-private storage. A zip is
 * downloaded when either file is missing or the last update is more than a day old. The zip is
 * downloaded to a temp file, renamed, and extracted into a per-city directory. Each extracted file
 * is then copied up into the private files area, after which the directory and zip are removed and
 * the update time is saved. Extraction rejects any entry whose resolved parent is not the target
 * directory.
 */
package app.metro.data

import android.content.Context
import app.api.ApiUrls
import app.extensions.copyStream
import app.extensions.downloadTo
import app.settings.SettingsHelper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

fun deleteMetroFiles(context: Context, city: String) {
    val xmlFile = getXmlFile(context, city)
    if (xmlFile.exists()) {
        xmlFile.delete()
    }
    val svgFile = getSvgFile(context, city)
    if (svgFile.exists()) {
        svgFile.delete()
    }
}

fun fetchMetroFiles(context: Context, city: String): Pair<File, File> {
    val settings = SettingsHelper(context)
    val lastUpdate = settings.getMetroUpdateDate(city)
    val time = System.currentTimeMillis()
    val filesExist = hasMetroFiles(context, city)
    // 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day.
    val filesOutdated = time - lastUpdate > 24 * 60 * 60 * 1000
    if (!filesExist || filesOutdated) {
        val tempFile = context.getFileStreamPath("${city}_metros.tmp")
        val zipFile = context.getFileStreamPath("${city}_metros.zip")
        val metroDir = context.getFileStreamPath("${city}_metros")
        ApiUrls.getMetroZipUrl(city).downloadTo(tempFile)
        // The download lands in a .tmp file and is only then renamed to the zip name that
        // extraction reads.
        tempFile.renameTo(zipFile)
        extractZip(metroDir, zipFile)
        if (metroDir.isDirectory) {
            for (child in metroDir.list() ?: emptyArray()) {
                val file = File(metroDir, child)
                val stream = FileInputStream(file)
                // Extracted files keep their entry names, so the returned pair only points at
                // fresh data if the zip holds files named as getXmlFile and getSvgFile expect.
                val destination = FileOutputStream(context.getFileStreamPath(child))
                stream.copyStream(destination)
                file.delete()
            }
        }
        // Deleting a directory only succeeds when it is empty, which holds once every child has
        // been moved out.
        metroDir.delete()
        zipFile.delete()
        // Saving the time restarts the one-day check.
        settings.saveMetroUpdateDate(city, System.currentTimeMillis())
    }
    return Pair(getXmlFile(context, city), getSvgFile(context, city))
}

fun getSvgFile(context: Context, metro: String) =
    context.getFileStreamPath("${metro}_metros.svg")

fun getXmlFile(context: Context, metro: String) =
    context.getFileStreamPath("${metro}_metros.xml")

fun hasMetroFiles(context: Context, metro: String) =
    getXmlFile(context, metro).exists() && getSvgFile(context, metro).exists()

private fun extractZip(targetDir: File, zipFile: File) {
    val fs = FileInputStream(zipFile)
    @Suppress("BlockingMethodInNonBlockingContext")
    val destination = ZipInputStream(BufferedInputStream(fs))
    destination.use {
        if (!targetDir.exists()) {
            targetDir.mkdir()
        }
        while (true) {
            // nextEntry returns null at the end of the archive, which ends the loop.
            val entry = destination.nextEntry ?: break
            val path = "${targetDir.absolutePath}/${entry.name}"
            // Every entry is written as a plain file, and resolveEntryPath throws for any entry
            // that does not sit directly inside targetDir.
            FileOutputStream(resolveEntryPath(path, targetDir.absolutePath)).use { output ->
                destination.copyTo(output, 1024)
            }
            destination.closeEntry()
        }
    }
}

@Throws(IllegalStateException::class)
private fun resolveEntryPath(entryPath: String, targetDir: String): String {
    val path = File(entryPath)
    val targetDirCanonicalPath = File(targetDir).canonicalPath
    if (path.parentFile.canonicalPath != targetDirCanonicalPath) {
        throw IllegalStateException("File isn't target directory.")
    }
    return path.canonicalPath
}
