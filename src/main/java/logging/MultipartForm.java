/*
 * Builds a request body in memory: parts are appended one after another and finish writes the
 * closing boundary. Only then should the length be read and the body copied to a connection, since
 * both reflect exactly the bytes written so far.
 */
package logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data body built in memory. Null part data leaves the part out. Each part
 * starts with its Content-Disposition line, which MultipartCrashReport relies on.
 */
public class MultipartForm {
    /**
     * A fresh random boundary per form makes it unlikely to occur inside part data.
     */
    private final String boundary = "ycm-" + UUID.randomUUID();
    private final ByteArrayOutputStream body;

    public MultipartForm(int initialSize) {
        body = new ByteArrayOutputStream(initialSize);
    }

    public void addPart(String name, byte[] data, String contentType) {
        writePart("form-data; name=\"" + name + "\"", data, contentType);
    }

    public void addFilePart(String name, byte[] data, String contentType, String fileName) {
        writePart("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"", data, contentType);
    }

    private void writePart(String disposition, byte[] data, String contentType) {
        if (data == null) {
            return;
        }
        // For addPart("log", data, "text/plain") this writes --boundary, the disposition with
        // name="log", the type and a blank line, then the data and a closing CRLF.
        write("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + contentType + "\r\n\r\n");
        body.write(data, 0, data.length);
        write("\r\n");
    }

    public void finish() {
        write("--" + boundary + "--\r\n");
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    public int getContentLength() {
        return body.size();
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeBody(OutputStream out) throws IOException {
        body.writeTo(out);
    }
}
