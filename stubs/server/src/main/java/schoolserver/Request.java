/*
 * Part of the school server stand-in: one request as the route handlers read it, with its query,
 * its signed-in user and, for multipart bodies, its parts.
 */
package schoolserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Request {

    /** One part of a multipart/form-data body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String ctype;
        public final byte[] bytes;

        Part(String name, String fileName, String ctype, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.ctype = ctype;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public final SchoolServer server;
    public final JsonObject user;
    public final byte[] body;
    private final HttpExchange exchange;
    private final Matcher path;
    private final Map<String, String> query = new HashMap<>();
    private List<Part> parts;

    Request(SchoolServer server, HttpExchange exchange, Matcher path, JsonObject user, byte[] body) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
        this.user = user;
        this.body = body;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The n-th group of the route's path pattern. */
    public String path(int group) {
        return path.group(group);
    }

    public String query(String name) {
        return query.get(name);
    }

    public int queryInt(String name, int fallback) {
        String v = query.get(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    public JsonObject jsonBody() {
        return server.gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    /** A form field of an application/x-www-form-urlencoded body. */
    public String form(String name) {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) return decode(pair.substring(eq + 1));
        }
        return null;
    }

    public List<Part> parts() {
        if (parts == null) parts = parseMultipart();
        return parts;
    }

    public Part part(String name) {
        for (Part p : parts()) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    private List<Part> parseMultipart() {
        List<Part> result = new ArrayList<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return result;
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = null, fileName = null, ctype = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            result.add(new Part(name, fileName, ctype, content));
            pos = next;
        }
        return result;
    }

    private static String attribute(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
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
