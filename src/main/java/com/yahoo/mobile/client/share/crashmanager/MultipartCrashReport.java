/*
 * Parses an uploaded multipart/form-data crash report into three text sections and joins them into
 * a single summary. The constructor walks the stream forward through parts named meta, raw and
 * log, in that order. Parts passed over while seeking are skipped and not revisited. The
 * raw_format value in the meta JSON decides how raw is read: as JSON, as text, or replaced by a
 * placeholder for binary minidumps. Any text part may be compressed; readTextPart detects this and
 * decompresses before UTF-8 decoding.
 */
package com.yahoo.mobile.client.share.crashmanager;

import reportsupport.MultipartReader;
import reportsupport.ReportUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartCrashReport {
    private final String metadata;
    private final String rawContent;
    private final String logContent;

    public MultipartCrashReport(InputStream inputStream, String contentType)
            throws IOException {
        MultipartReader part = createPartReader(inputStream, contentType);
        if (!part.hasParts()) {
            throw new IOException("Form has no parts");
        }

        seekPart(part, "meta");
        JSONObject json = readJsonPart(part);
        // optString gives "" when raw_format is missing, which falls to the IOException branch
        // below after meta has already been consumed.
        String format = json.optString("raw_format");
        metadata = ReportUtils.jsonToString(json);

        seekPart(part, "raw");
        if ("java_stacktrace_v2".equals(format)) {
            rawContent = ReportUtils.jsonToString(readJsonPart(part));
        } else if ("microdump".equals(format)) {
            rawContent = readTextPart(part);
        } else if ("minidump".equals(format)) {
            // The binary content is skipped rather than decoded, and only this fixed text appears
            // in the summary.
            rawContent = "(minidump binary report)";
            skipRawPart(part);
        } else {
            throw new IOException("Invalid raw_format: " + format);
        }

        seekPart(part, "log");
        logContent = readTextPart(part);
    }

    private static MultipartReader createPartReader(InputStream inputStream, String contentType) {
        String boundary = extractBoundary(contentType);
        MultipartReader part = new MultipartReader(inputStream, ReportUtils.toBoundary(boundary));
        part.setCharset(StandardCharsets.UTF_8.name());
        return part;
    }

    private static void skipRawPart(MultipartReader part) throws IOException {
        part.skipContent();
        part.nextPart();
    }

    private static String extractBoundary(String contentType) {
        // Requires exactly "multipart/form-data; boundary=X", e.g. "multipart/form-data;
        // boundary=abc" yields abc; any other form throws IllegalArgumentException rather than
        // IOException.
        Matcher m = contentTypePattern.matcher(contentType);
        if (m.matches()) {
            return m.group(1);
        }
        throw new IllegalArgumentException("Invalid contentType: " + contentType);
    }

    private static JSONObject readJsonPart(MultipartReader part) throws IOException {
        try {
            return new JSONObject(readTextPart(part));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String readTextPart(MultipartReader part) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8 * 1024);
        part.writeContentTo(buf);
        // Moves to the next part before decoding, so callers go straight to seekPart without
        // calling nextPart again.
        part.nextPart();

        byte[] bytes = buf.toByteArray();
        if (ReportUtils.isCompressed(bytes)) {
            bytes = ReportUtils.decompress(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void seekPart(MultipartReader part, String name) throws IOException {
        for (; ; ) {
            // matches() must cover the whole header block, so Content-Disposition has to be the
            // first header line, and DOTALL lets .* absorb the lines after it. Reaching the end of
            // the form without the named part throws IOException.
            final String headers = part.readHeaders();
            Matcher m = partNamePattern.matcher(headers);
            if (m.matches() && m.group(1).equals(name)) break;

            part.skipContent();
            if (!part.nextPart()) {
                throw new IOException("Form part '" + name + "' not found");
            }
        }
    }

    public String getSummary() {
        return metadata + "\n\n" +
                rawContent + "\n\n" +
                logContent + "\n";
    }

    private static final Pattern contentTypePattern =
            Pattern.compile("^multipart/form-data; boundary=(.+)$");

    private static final Pattern partNamePattern =
            Pattern.compile("^Content-Disposition: form-data; name=\"([^\"]+)\".*", Pattern.MULTILINE | Pattern.DOTALL);
}
