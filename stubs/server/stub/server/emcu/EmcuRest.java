// Stand-in server (stubs/server), EMCU part: the EMCU (OWT) REST API the app calls: GET rooms/name:{name}
// (and rooms/{id}), POST tokens, PATCH rooms/{room}/streams/{stream}, PATCH and DELETE
// rooms/{room}/participants/{participant}, POST rooms/{room}/sipcalls. Any Authorization is accepted; a token
// request carrying the EMCU credentials the ECM hands out needs no meeting password (the ECM checked the pin).
package stub.server.emcu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stub.server.emcu.EmcuState.Participant;
import stub.server.emcu.EmcuState.Room;
import stub.server.emcu.EmcuState.Stream;

final class EmcuRest implements HttpHandler {
    private static final Gson GSON = new Gson();
    private final EmcuState state;
    private final EmcuServer server;

    EmcuRest(EmcuState state, EmcuServer server) {
        this.state = state;
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
            String[] parts = path.split("/");
            String text = read(exchange.getRequestBody());
            Object[] answer;
            synchronized (state) {
                answer = route(method, parts, text, exchange.getRequestHeaders().getFirst("Host"),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
            status = (Integer) answer[0];
            body = answer[1];
        } catch (RuntimeException e) {
            status = 400;
            body = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** parts: "", "rooms", ... ; answers {status, body} where a String body is sent as text. */
    private Object[] route(String method, String[] parts, String text, String hostHeader, String authorization) {
        if (parts.length == 2 && "tokens".equals(parts[1]) && "POST".equals(method)) {
            return createToken(text, hostHeader, server.isTrusted(authorization));
        }
        if (parts.length < 3 || !"rooms".equals(parts[1])) {
            return answer(404, error("Not found"));
        }
        String roomKey = decode(parts[2]);
        boolean byName = roomKey.startsWith("name:");
        Room room = byName ? state.room(roomKey.substring(5), "GET".equals(method) && parts.length == 3)
                : state.room(roomKey, false);
        if (room == null) {
            return answer(404, error("Room not found"));
        }
        if (parts.length == 3 && "GET".equals(method)) {
            return answer(200, room.toJson());
        }
        // Answers a fresh id for any request body and neither places nor keeps a call, unlike the
        // OWT REST API, where this request starts an outbound SIP call.
        if (parts.length == 4 && "sipcalls".equals(parts[3]) && "POST".equals(method)) {
            return answer(200, EmcuState.map("id", EmcuState.newId()));
        }
        if (parts.length == 5 && "streams".equals(parts[3]) && "PATCH".equals(method)) {
            Stream stream = room.streams.get(decode(parts[4]));
            return stream == null ? answer(404, error("Stream not found"))
                    : patchStream(room, stream, JsonParser.parseString(text).getAsJsonArray());
        }
        if (parts.length == 5 && "participants".equals(parts[3])) {
            Participant participant = room.participants.get(decode(parts[4]));
            if (participant == null) {
                return answer(404, error("Participant not found"));
            }
            if ("DELETE".equals(method)) {
                state.drop(room, participant);
                return answer(200, EmcuState.map());
            }
            if ("PATCH".equals(method)) {
                for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
                    JsonObject op = element.getAsJsonObject();
                    if ("replace".equals(str(op, "op")) && "/user".equals(str(op, "path"))) {
                        JsonElement value = op.get("value");
                        state.updateUser(room, participant, value.isJsonPrimitive() ? value.getAsString()
                                : value.toString());
                    } else {
                        return answer(400, error("Unsupported operation " + op));
                    }
                }
                return answer(200, participant.toJson());
            }
        }
        return answer(404, error("Not found"));
    }

    private Object[] createToken(String text, String hostHeader, boolean trusted) {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        Room room = state.room(str(request, "room"), false);
        if (room == null) {
            return answer(404, error("Room not found"));
        }
        String role = str(request, "role");
        if (role == null || role.isEmpty()) {
            return answer(400, error("Role is required"));
        }
        JsonObject preference = request.has("preference") && request.get("preference").isJsonObject()
                ? request.getAsJsonObject("preference") : new JsonObject();
        String password = str(preference, "password");
        boolean checkedByEcm = trusted && (password == null || password.isEmpty());
        if (room.password != null && !room.password.isEmpty() && !room.password.equals(password) && !checkedByEcm) {
            return answer(403, error("Wrong password"));
        }
        JsonElement user = request.get("user");
        String userText = user == null || user.isJsonNull() ? ""
                : user.isJsonPrimitive() ? user.getAsString() : user.toString();
        String host = hostHeader != null && !hostHeader.isEmpty() ? hostHeader.replaceFirst(":\\d+$", "")
                : server.getBindAddress();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return answer(200, state.createToken(room, role, userText, host + ":" + server.getPortalPort()));
    }

    private Object[] patchStream(Room room, Stream stream, JsonArray ops) {
        for (JsonElement element : ops) {
            JsonObject op = element.getAsJsonObject();
            String name = str(op, "op");
            String path = str(op, "path");
            String value = str(op, "value");
            if (name != null && name.matches("(add|remove)(audio|video)") && "/info/inViews".equals(path)) {
                boolean add = name.startsWith("add");
                java.util.Set<String> views = name.endsWith("audio") ? stream.audioViews : stream.videoViews;
                if (add) {
                    views.add(value);
                } else {
                    views.remove(value);
                }
            } else if ("replace".equals(name) && path != null && path.matches("/media/(audio|video)/status")) {
                if (!"active".equals(value) && !"inactive".equals(value)) {
                    return answer(400, error("Invalid status " + value));
                }
                if (!state.setStatus(room, stream, path.split("/")[2], value)) {
                    return answer(400, error("Stream has no " + path.split("/")[2]));
                }
            } else if ("setStreamLabel".equals(name)) {
                String target = str(op, "stream");
                if (target != null && !target.isEmpty()) {
                    stream.labels.put(target, value);
                }
            } else {
                return answer(400, error("Unsupported operation " + op));
            }
        }
        return answer(200, stream.toJson());
    }

    private static Object[] answer(int status, Object body) {
        return new Object[]{status, body};
    }

    private static Map<String, Object> error(String message) {
        return EmcuState.map("error", message);
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null
                : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8");
        } catch (IOException e) {
            return part;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
