/*
 * Part of the stand-in for the news web service (see NewsServer): splits a multipart/form-data
 * request body into its parts, as the service's report upload receives them.
 */
package stubs.newsserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Multipart {

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    /**
     * Only a quoted filename is read here. Multipart/form-data also allows a bare token, as in
     * filename=a.jpg, and such a part gets no filename, so report keeps it as a plain text field.
     */
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    /**
     * The parameter name must be written in lower case here, so BOUNDARY=x gives no boundary,
     * though MIME reads parameter names without regard to case.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /**
     * One form field; filename is null for a plain field.
     */
    public static class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * The boundary named in a Content-Type header, or null when there is none.
     */
    public static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? m.group(1) : null;
    }

    public static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            // the line end before the next delimiter belongs to the delimiter
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            Part part = readPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
            if (part != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static Part readPart(byte[] raw) {
        int split = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int skip = 4;
        if (split < 0) {
            split = indexOf(raw, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            skip = 2;
        }
        if (split < 0) return null;
        Part part = new Part();
        String headers = new String(raw, 0, split, StandardCharsets.UTF_8);
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                String params = value.substring(value.indexOf(';') < 0 ? value.length() : value.indexOf(';'));
                Matcher name = NAME.matcher(params);
                if (name.find()) part.name = name.group(1);
                Matcher filename = FILENAME.matcher(params);
                if (filename.find()) part.filename = filename.group(1);
            } else if (key.equals("content-type")) {
                part.contentType = value;
            }
        }
        if (part.name == null) return null;
        part.data = Arrays.copyOfRange(raw, split + skip, raw.length);
        return part;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        if (pos < body.length && body[pos] == '\r') pos++;
        if (pos < body.length && body[pos] == '\n') pos++;
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
