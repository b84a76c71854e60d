/*
 * Stateless static helpers for report data: indented JSON text, boundary bytes for
 * MultipartReader, gzip detection and inflation, timestamp text and random ids.
 */
package reportsupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUtils {
    private ReportUtils() {
    }

    /** Indented JSON text. */
    public static String jsonToString(JSONObject json) {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            // Indenting can throw JSONException, so the compact form is returned instead of
            // failing.
            return json.toString();
        }
    }

    public static byte[] toBoundary(String boundary) {
        return boundary.getBytes(StandardCharsets.US_ASCII);
    }

    /** True when the bytes start with the gzip magic number. */
    public static boolean isCompressed(byte[] bytes) {
        return bytes.length >= 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b;
    }

    public static byte[] decompress(byte[] bytes) throws IOException {
        // Four times the input length is only a starting capacity; the buffer grows when the
        // inflated data is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 4);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int length;
            // A read result of 0 or -1 ends the loop, so the whole gzip stream is drained before
            // returning.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        return out.toByteArray();
    }

    public static String formatTime(long millis) {
        return formatTime(new Date(millis));
    }

    public static String formatTime(Date date) {
        // A new formatter on each call shares no SimpleDateFormat state between threads; Z writes
        // the zone offset as, say, +0800, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
