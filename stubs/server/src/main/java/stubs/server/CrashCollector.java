// Stand-in for the crash collector of com.yahoo.mobile.client.share.crashmanager (CrashReportSender): fatal reports
// are POSTed to /api/crashes and handled exceptions to /api/exceptions, as the multipart form of logging.MultipartForm
// (meta_sha1, meta, raw.gz, log.gz). A report whose meta matches its meta_sha1 is kept in memory (raw and log
// unzipped); one that doesn't is refused with 400. GET /crashes lists the reports kept, oldest first.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class CrashCollector {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final List<Object> reports = new ArrayList<>();

    private CrashCollector() {}

    static void register(HttpServer server) {
        CrashCollector c = new CrashCollector();
        server.createContext("/api/crashes", Http.of(ex -> c.receive(ex, "crash")));
        server.createContext("/api/exceptions", Http.of(ex -> c.receive(ex, "exception")));
        server.createContext("/crashes", Http.of(ex -> {
            synchronized (c.reports) {
                Http.json(ex, 200, c.reports);
            }
        }));
    }

    private void receive(HttpExchange ex, String kind) throws IOException {
        String type = Http.need(ex.getRequestHeaders().getFirst("Content-Type"), "Content-Type");
        Map<String, byte[]> parts = parts(type.replaceFirst(".*boundary=", ""), Http.body(ex));
        byte[] meta = Http.need(parts.get("meta"), "meta part");
        byte[] raw = Http.need(parts.get("raw"), "raw part");
        if (!sha1(meta).equalsIgnoreCase(new String(Http.need(parts.get("meta_sha1"), "meta_sha1 part"), StandardCharsets.UTF_8))) {
            Http.send(ex, 400, "text/plain", "meta_sha1 does not match meta");
            return;
        }
        Map<String, Object> report = Json.obj("kind", kind, "received", Instant.now().toString(),
                "meta", Json.parse(new String(meta, StandardCharsets.UTF_8)), "raw", unzip(raw),
                "log", parts.containsKey("log") ? unzip(parts.get("log")) : null);
        int id;
        synchronized (reports) {
            reports.add(report);
            id = reports.size();
        }
        Http.json(ex, 200, Json.obj("id", id));
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> parts(String boundary, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 keeps every byte as one char, so binary parts come back unchanged
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** A gzip part as text; anything else (a native crash dump) as base64. */
    private static String unzip(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) return Base64.getEncoder().encodeToString(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
