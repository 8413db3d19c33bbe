// Stand-in server (stubs/server): a small router over the JDK's com.sun.net.httpserver, with the
// request and answer types the API classes use.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public interface Handler {
        Resp handle(Req req) throws Exception;
    }

    /** One incoming call: method, path, query and form values, path parameters, headers, body. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        public final String remoteIp;
        /** Set by the token check: the user the Authorization token belongs to. */
        public JsonObject user;
        private JsonElement json;

        Req(String method, String path, String rawQuery, byte[] body, String remoteIp) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.remoteIp = remoteIp;
            parseForm(rawQuery, query);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON; an empty or non-JSON body gives an empty object. */
        public JsonElement jsonElement() {
            if (json == null) {
                try {
                    json = JsonParser.parseString(text());
                } catch (Exception e) {
                    json = null;
                }
                if (json == null || json.isJsonNull()) {
                    json = new JsonObject();
                }
            }
            return json;
        }

        public JsonObject json() {
            JsonElement e = jsonElement();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The bytes of a multipart/form-data part by its name, or null. */
        public byte[] part(String name) {
            String type = header("content-type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            int part = raw.indexOf("name=\"" + name + "\"");
            if (at < 0 || part < 0) {
                return null;
            }
            String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
            int start = raw.indexOf("\r\n\r\n", part) + 4;
            int end = raw.indexOf("\r\n" + boundary, start);
            return start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
        }

        /** A path parameter, else a query or form value, else a top-level JSON body field. */
        public String param(String name) {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            if (query.containsKey(name)) {
                return query.get(name);
            }
            return Json.str(json(), name);
        }
    }

    /** An answer: status, content type and body text. */
    public static class Resp {
        public final int status;
        public final String contentType;
        public final String body;
        /** When set, sent instead of body. */
        public byte[] raw;

        public Resp(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Resp json(Object obj) {
            return json(200, obj);
        }

        /** A binary answer (e.g. an uploaded image). */
        public static Resp bytes(String contentType, byte[] data) {
            Resp r = new Resp(200, contentType, "");
            r.raw = data;
            return r;
        }

        public static Resp json(int status, Object obj) {
            String text = obj instanceof String ? (String) obj : GSON.toJson(obj);
            return new Resp(status, "application/json;charset=utf-8", text);
        }
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }

        /** Path parameters when the path fits the pattern ({name} takes one segment), else null. */
        Map<String, String> match(String[] path) {
            if (path.length != parts.length) {
                return null;
            }
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    found.put(p.substring(1, p.length() - 1), decode(path[i]));
                } else if (p.startsWith("name:{") && path[i].startsWith("name:")) {
                    found.put(p.substring(6, p.length() - 1), decode(path[i].substring(5)));
                } else if (!p.equals(path[i])) {
                    return null;
                }
            }
            return found;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] body = readAll(ex.getRequestBody());
            Req req = new Req(method, path, ex.getRequestURI().getRawQuery(),
                    body, ex.getRemoteAddress().getAddress().getHostAddress());
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            String type = req.header("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(req.text(), req.query);
            }
            resp = dispatch(req);
        } catch (Exception e) {
            StandInServer.log("HTTP " + method + " " + path + " failed: " + e);
            resp = Resp.json(500, Json.obj("code", 500, "message", "server error: " + e.getMessage()));
        }
        StandInServer.log("HTTP " + method + " " + ex.getRequestURI() + " -> " + resp.status + " " + abbreviate(resp.body));
        byte[] out = resp.raw != null ? resp.raw : resp.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Resp dispatch(Req req) throws Exception {
        String[] path = req.path.split("/");
        boolean pathKnown = false;
        boolean passed = false;
        for (Route r : routes) {
            Map<String, String> found = r.match(path);
            if (found == null) {
                continue;
            }
            pathKnown = true;
            if (r.method.equals(req.method) || "*".equals(r.method)) {
                req.params.putAll(found);
                Resp resp = r.handler.handle(req);
                if (resp != null) {
                    return resp;
                }
                // null: not this route's call (e.g. another kind of questionnaire); the next fitting route takes it.
                passed = true;
            }
        }
        return pathKnown && !passed ? Resp.json(405, Json.obj("code", 405, "message", "method not allowed"))
                : Resp.json(404, Json.obj("code", 404, "message", "no such path: " + req.path));
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    /**
     * URL-decodes a value. A literal '+' inside Base64 ciphertext that the app put into a query
     * without encoding would become a space; Crypto.decrypt turns it back.
     */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
