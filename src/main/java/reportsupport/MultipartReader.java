package reportsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the parts of a multipart body in order. The whole stream is read into memory on first use.
 * After hasParts() or nextPart() returns true, readHeaders() and then writeContentTo() or
 * skipContent() handle the current part.
 */
public class MultipartReader {
    private final InputStream in;
    private final byte[] boundary;
    private byte[] data;
    private int pos;
    private String charset = StandardCharsets.UTF_8.name();

    public MultipartReader(InputStream in, byte[] boundary) {
        this.in = in;
        this.boundary = boundary;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /** Moves to the first part; false when the body holds no boundary. */
    public boolean hasParts() throws IOException {
        int start = indexOf(concat("--".getBytes(StandardCharsets.US_ASCII), boundary), 0);
        if (start < 0) {
            return false;
        }
        pos = start + 2 + boundary.length;
        return nextPart();
    }

    /** The header lines of the current part, up to the blank line. */
    public String readHeaders() throws IOException {
        int end = indexOf("\r\n\r\n".getBytes(StandardCharsets.US_ASCII), pos);
        if (end < 0) {
            throw new IOException("Part headers not terminated");
        }
        String headers = new String(data, pos, end + 2 - pos, charset);
        pos = end + 4;
        return headers;
    }

    public void writeContentTo(OutputStream out) throws IOException {
        int end = contentEnd();
        out.write(data, pos, end - pos);
        pos = end + 4 + boundary.length;
    }

    public void skipContent() throws IOException {
        pos = contentEnd() + 4 + boundary.length;
    }

    /** Steps over the boundary's line end; false after the closing boundary. */
    public boolean nextPart() throws IOException {
        data();
        if (pos + 2 > data.length || (data[pos] == '-' && data[pos + 1] == '-')) {
            return false;
        }
        pos += 2;
        return true;
    }

    private int contentEnd() throws IOException {
        int end = indexOf(concat("\r\n--".getBytes(StandardCharsets.US_ASCII), boundary), pos);
        if (end < 0) {
            throw new IOException("Part content not terminated");
        }
        return end;
    }

    private byte[] data() throws IOException {
        if (data == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            data = out.toByteArray();
        }
        return data;
    }

    private int indexOf(byte[] pattern, int from) throws IOException {
        byte[] bytes = data();
        outer:
        for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
