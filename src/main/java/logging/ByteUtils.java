/*
 * Static helpers that turn strings, maps and files into the JSON text, UTF-8 bytes, SHA-1 hex and
 * gzip data that multipart parts carry. A failed file read becomes null, while digest and gzip
 * failures become unchecked exceptions.
 */
package logging;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** True for null and for strings of only whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String toJsonString(Map<String, Object> fields) {
        return new JSONObject(fields).toString();
    }

    public static byte[] toUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so each byte yields exactly two
            // digits: {0x0a, (byte) 0xff} gives "0aff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The file's bytes, or null if it can't be read. */
    public static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Logger.error(e, "while reading %s", file);
            // A null result fits MultipartForm, which leaves out any part whose data is null.
            return null;
        }
    }

    /** The gzip-compressed UTF-8 bytes of value, as sent in the "raw.gz" and "log.gz" parts. */
    public static byte[] decodeString(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read only after the try block has closed the gzip stream, which writes the final block
        // and trailer; reading earlier would give an incomplete archive.
        return bytes.toByteArray();
    }
}
