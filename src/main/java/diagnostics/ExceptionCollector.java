/*
 * Turns a Throwable into report data. collectExceptionInfo builds a JSON object of its name,
 * message and printed stack trace. collectStackTraceDigest walks the cause chain and derives a
 * SHA-1 fingerprint from class names and frames, leaving messages out.
 */
package diagnostics;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionCollector {
    private ExceptionCollector() {
    }

    /** The exception's class name, message and stack trace. */
    public static JSONObject collectExceptionInfo(Throwable throwable) {
        // A null message is passed to JSONObject.put as null, which removes the key, so the object
        // then has no "message" entry.
        try {
            return new JSONObject()
                    .put("name", throwable.getClass().getName())
                    .put("message", throwable.getMessage())
                    .put("stack_trace", Log.getStackTraceString(throwable));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex SHA-1 over the class names and frames of the exception and its causes, so the same crash
     * gets the same digest whatever its message.
     */
    public static String collectStackTraceDigest(Throwable throwable) {
        StringBuilder frames = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            frames.append(t.getClass().getName()).append('\n');
            for (StackTraceElement element : t.getStackTrace()) {
                // Only class and method names are hashed, not file names or line numbers, so a
                // frame that moves within the same method keeps the same digest.
                frames.append(element.getClassName()).append('.').append(element.getMethodName()).append('\n');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(frames.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
