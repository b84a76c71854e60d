/*
 * Inspects a dump file on disk. detectType reads its first four bytes to classify it, and
 * readStackTraceDigest hashes the whole file with SHA-1 into lowercase hex. Read failures surface
 * as UncheckedIOException.
 */
package diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DumpFileParser {
    public enum DumpFileType {
        MINIDUMP,
        UNKNOWN
    }

    private DumpFileParser() {
    }

    /** MINIDUMP for files starting with the "MDMP" signature, otherwise UNKNOWN. */
    public static DumpFileType detectType(File file) {
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than four bytes gives a length below 4 (or -1 when empty), so it is
            // classified UNKNOWN.
            int length = in.read(header);
            boolean minidump = length == 4 && "MDMP".equals(new String(header, StandardCharsets.US_ASCII));
            return minidump ? DumpFileType.MINIDUMP : DumpFileType.UNKNOWN;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hex SHA-1 of the dump's contents. */
    public static String readStackTraceDigest(File file) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 turns into 40
                // characters; %02x prints a negative byte as its unsigned value, e.g. -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
