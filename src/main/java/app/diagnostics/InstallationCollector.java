/*
 * Keeps a random per-install id in a file in the app's private files directory, creating it from a
 * UUID on first request and caching the text in a static field. Both public methods are
 * synchronized on the class, so a delete and a read never interleave. Deleting clears the cache,
 * so the next read writes and returns a fresh id.
 */
package app.diagnostics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import app.util.Logger;

public final class InstallationCollector {
    private static final String FILE_NAME = "YCM-INSTALLATION";
    /**
     * Stays null after a failed read, so each later getInstallationId call tries the file again
     * instead of returning a stale failure for good.
     */
    private static String cachedInstallationId = null; // lazily-read, retained indefinitely

    public static synchronized boolean deleteInstallationId(Context context) {
        try {
            final File filesDir = context.getFilesDir();
            final File installationFile = new File(filesDir, FILE_NAME);
            // Cleared before the delete, so even when the delete fails the next read goes back to
            // the file rather than the cached copy.
            cachedInstallationId = null;
            return installationFile.delete();
        } catch (RuntimeException e) {
            Logger.error(e, "in InstallationCollector.deleteInstallationId");
        }
        return false;
    }

    public static synchronized String getInstallationId(Context context) {
        // synchronized so that concurrent callers create and read the id file only once
        if (cachedInstallationId == null) {
            File installationFile = null;
            try {
                File filesDir = context.getFilesDir();
                installationFile = new File(filesDir, FILE_NAME);
                // The id is created only when the file is absent, so an existing id survives
                // restarts unchanged.
                if (!installationFile.exists()) {
                    writeIdFile(installationFile);
                }
                cachedInstallationId = readIdFile(installationFile);
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "in InstallationCollector.installationId");
            }
        }
        return cachedInstallationId;
    }

    private static String readIdFile(File installationFile) throws IOException {
        final RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            // Decodes with the platform default charset, the same one getBytes() uses in
            // writeIdFile, so the text round-trips.
            return new String(bytes);
        } finally {
            f.close();
        }
    }

    private static void writeIdFile(File installationFile) throws IOException {
        final FileOutputStream out = new FileOutputStream(installationFile);
        try {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

}
