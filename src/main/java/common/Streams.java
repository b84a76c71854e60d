package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Streams {
    private Streams() {
    }

    /** Reads at most maxChars UTF-8 chars; a null stream gives null. */
    public static String readString(InputStream in, int maxChars) throws IOException {
        if (in == null) {
            return null;
        }
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buffer = new char[maxChars];
        int length = 0;
        int read;
        while (length < maxChars && (read = reader.read(buffer, length, maxChars - length)) > 0) {
            length += read;
        }
        return new String(buffer, 0, length);
    }
}
