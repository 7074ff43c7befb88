/*
 * Stand-in for the school's server, which cannot be had here. A small HTTP server on the JDK's own
 * com.sun.net.httpserver, with its data in memory, seeded at start from stubs/server/school.json.
 * It checks passwords and tokens, stores what the app sends and answers it back on later calls.
 * Each area of the API registers its routes from its own class (see the list in the constructor).
 */
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A file the server keeps and serves back by URL. */
    public static class StoredFile {
        public final String name;
        public final String ctype;
        public final byte[] bytes;

        StoredFile(String name, String ctype, byte[] bytes) {
            this.name = name;
            this.ctype = ctype;
            this.bytes = bytes;
        }
    }

    /** A plain (non-JSON) answer body. */
    public static class Raw {
        final String ctype;
        final byte[] bytes;

        public Raw(String ctype, byte[] bytes) {
            this.ctype = ctype;
            this.bytes = bytes;
        }
    }

    /** An answer with a status other than 200. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, Pattern path, boolean open, Handler handler) {
            this.method = method;
            this.path = path;
            this.open = open;
            this.handler = handler;
        }
    }

    public final Gson gson = new Gson();
    public final JsonObject data;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    public SchoolServer(int port, String dataFile) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        openRoute("GET", "/files/(\\d+)/.*", r -> {
            StoredFile f = files.get(r.path(1));
            if (f == null) throw new Status(404, "No such file");
            return new Raw(f.ctype, f.bytes);
        });
        AccountRoutes.register(this);
        CommunicationRoutes.register(this);
        ComposeRoutes.register(this);
        HomeworkRoutes.register(this);
        StudentHomeworkRoutes.register(this);
        DownloadRoutes.register(this);
        GalleryRoutes.register(this);
        EnquiryRoutes.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serve);
    }

    /** Starts a server on the port (0 for a free one) seeded from the data file of this checkout. */
    public static SchoolServer start(int port) throws IOException {
        SchoolServer s = new SchoolServer(port, System.getProperty("school.data", "stubs/server/school.json"));
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        SchoolServer s = start(Integer.getInteger("port", 8080));
        System.out.println("School server stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a route; the path is a regular expression whose groups the handler reads. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), false, handler));
    }

    /** A route that needs no token (sign-in, stored files). */
    public void openRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), true, handler));
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** Keeps a file and answers the URL it is served back at. */
    public String storeFile(String name, String ctype, byte[] bytes) {
        String id = String.valueOf(nextId());
        files.put(id, new StoredFile(name, ctype, bytes));
        return "http://127.0.0.1:" + getPort() + "/files/" + id + "/" + name;
    }

    public StoredFile file(String id) {
        return files.get(id);
    }

    /** The ZResponse envelope the app reads: a message and the data. */
    public JsonObject envelope(String message, Object payload) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.add("data", payload instanceof JsonElement ? (JsonElement) payload : gson.toJsonTree(payload));
        return o;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = dispatch(exchange);
        } catch (Status s) {
            code = s.code;
            answer = envelope(s.getMessage(), null);
        } catch (Exception e) {
            code = 500;
            answer = envelope(String.valueOf(e.getMessage()), null);
        }
        byte[] body;
        String ctype;
        if (answer instanceof Raw) {
            body = ((Raw) answer).bytes;
            ctype = ((Raw) answer).ctype;
        } else {
            body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ctype = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", ctype);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) continue;
            JsonObject user = null;
            if (!route.open) {
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                user = token == null ? null : tokens.get(token);
                if (user == null) throw new Status(401, "Please sign in again");
            }
            try (InputStream in = exchange.getRequestBody()) {
                return route.handler.handle(new Request(this, exchange, m, user, in.readAllBytes()));
            }
        }
        throw new Status(404, "Not found: " + path);
    }
}
