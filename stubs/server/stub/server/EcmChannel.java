// Stand-in server (stubs/server): the ECM socket.io channel (netty-socketio, Engine.IO 3, as the app's
// socket.io-client 1.x needs). A socket connects with the query the app builds (terminalName, authUser,
// authPwd, ispName, token); the token must be the one the terminal's register answer issued. The channel
// acks keepalive-msg, relays conf-message to the named terminals, takes subscribe-message acks and
// (un)subscriptions, hands call-message to per-operator handlers (later issues add makecall etc.) and
// lets the server push call-, conf-, subscribe-, system- and version-message to terminals.
package stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EcmChannel {
    /** Handles one inbound event (or one call-message operator) from a registered terminal. */
    public interface Handler {
        void handle(SocketIOClient client, State.Registration reg, JsonObject msg, AckRequest ack) throws Exception;
    }

    private static final String REG = "registration";
    private final StandInServer server;
    private final State state;
    private final Map<String, Handler> callHandlers = new ConcurrentHashMap<>();
    private final Map<String, Handler> eventHandlers = new ConcurrentHashMap<>();
    /** subscribe-message pushes not yet acked, by message id. */
    private final Map<String, JsonObject> unacked = new ConcurrentHashMap<>();
    private final AtomicLong msgIds = new AtomicLong(System.currentTimeMillis());
    private SocketIOServer io;

    public EcmChannel(StandInServer server) {
        this.server = server;
        this.state = server.state();
        onCall("logout", (client, reg, msg, ack) -> {
            state.unregister(reg.terminalName);
            ack(ack, "ok");
            client.disconnect();
        });
        // makecall is answered at once, so a cancel finds nothing ringing and just gets its ack.
        onCall("cancel", (client, reg, msg, ack) -> ack(ack, "ok"));
        onCall("makecall", new MakeCall(server));
    }

    /** Adds (or replaces) the handler of a call-message operator, e.g. "makecall". */
    public void onCall(String operator, Handler handler) {
        callHandlers.put(operator, handler);
    }

    /** Adds (or replaces) the handler of an inbound event such as live-message, live-operate, owt-message. */
    public void onEvent(String event, Handler handler) {
        eventHandlers.put(event, handler);
    }

    /** The handler of an inbound event, or null; a handler that takes only part of an event passes the rest to it. */
    public Handler eventHandler(String event) {
        return eventHandlers.get(event);
    }

    public void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // A rerun binds again while the last run's closed connections still hold the port.
        config.getSocketConfig().setReuseAddress(true);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        config.setAuthorizationListener(data -> {
            State.Registration reg = state.registration(data.getSingleUrlParam("token"), data.getSingleUrlParam("terminalName"));
            if (reg == null) {
                StandInServer.log("ECM socket refused: unknown or expired token for " + data.getSingleUrlParam("terminalName"));
            }
            return reg != null;
        });
        config.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> args, SocketIOClient client) {
                StandInServer.log("ECM socket event failed: " + e);
            }
        });
        io = new SocketIOServer(config);
        io.addConnectListener(this::connected);
        io.addDisconnectListener(this::disconnected);
        for (String event : new String[]{"keepalive-msg", "subscribe-message", "conf-message", "call-message",
                "live-message", "live-operate", "owt-message"}) {
            io.addEventListener(event, Object.class, (client, data, ack) -> inbound(event, client, data, ack));
        }
        try {
            io.start();
        } catch (RuntimeException e) {
            io.stop(); // its threads would keep the process alive
            throw e;
        }
    }

    public void stop() {
        if (io != null) {
            io.stop();
        }
    }

    /** The socket server is down for ms: every terminal's socket drops, and they come back by reconnecting. */
    public void outage(long ms) {
        int port = io.getConfiguration().getPort();
        stop();
        StandInServer.log("ECM socket down for " + ms + " ms");
        Thread up = new Thread(() -> {
            try {
                Thread.sleep(ms);
                start(port);
                StandInServer.log("ECM socket up again");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "ecm-outage");
        up.setDaemon(true);
        up.start();
    }

    private void connected(SocketIOClient client) {
        State.Registration reg = state.registration(client.getHandshakeData().getSingleUrlParam("token"),
                client.getHandshakeData().getSingleUrlParam("terminalName"));
        if (reg == null) {
            client.disconnect();
            return;
        }
        client.set(REG, reg);
        client.joinRoom("terminal:" + reg.terminalName);
        StandInServer.log("ECM socket connected: " + reg.terminalName + " (" + client.getSessionId() + ")");
        if (state.connected(reg, true)) {
            presence(reg.terminalName, 1);
        }
    }

    private void disconnected(SocketIOClient client) {
        State.Registration reg = client.get(REG);
        if (reg == null) {
            return;
        }
        StandInServer.log("ECM socket disconnected: " + reg.terminalName);
        if (state.connected(reg, false)) {
            presence(reg.terminalName, 0);
        }
    }

    private void presence(String terminalName, int status) {
        Presence p = server.presence();
        if (p != null) {
            p.publish(state.ownerLoginName(terminalName), terminalName, status);
        }
    }

    private static JsonObject parse(Object data) {
        try {
            JsonElement e = data instanceof String ? JsonParser.parseString((String) data) : Http.GSON.toJsonTree(data);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception ex) {
            return new JsonObject();
        }
    }

    private static void ack(AckRequest ack, Object data) {
        if (ack != null && ack.isAckRequested()) {
            ack.sendAckData(data);
        }
    }

    private void inbound(String event, SocketIOClient client, Object data, AckRequest ack) throws Exception {
        State.Registration reg = client.get(REG);
        if (reg == null) {
            client.disconnect();
            return;
        }
        JsonObject msg = parse(data);
        if (!"keepalive-msg".equals(event)) {
            StandInServer.log("ECM socket " + reg.terminalName + " -> " + event + ": " + (data == null ? "" : data));
        }
        switch (event) {
            case "keepalive-msg":
                state.touch(reg);
                ack(ack, "ok");
                break;
            case "subscribe-message":
                subscription(client, msg, ack);
                break;
            case "conf-message":
                relayConfMessage(reg, msg, ack);
                break;
            case "call-message":
                String op = Json.str(msg, "operator", "");
                Handler h = callHandlers.get(op);
                if (h != null) {
                    h.handle(client, reg, msg, ack);
                } else {
                    ack(ack, "ok");
                    JsonObject answer = msg.deepCopy();
                    answer.addProperty("msgCode", "201");
                    answer.addProperty("msg", "ECM不支持的操作: " + op);
                    client.sendEvent("call-message", answer.toString());
                }
                break;
            default:
                Handler other = eventHandlers.get(event);
                if (other != null) {
                    other.handle(client, reg, msg, ack);
                } else {
                    ack(ack, "ok");
                }
        }
    }

    /** An ack of a pushed subscribe-message, or a (un)subscription to a conference's or live's changes. */
    private void subscription(SocketIOClient client, JsonObject msg, AckRequest ack) {
        if ("ack".equals(Json.str(msg, "type"))) {
            unacked.remove(Json.str(msg, "id", ""));
            ack(ack, "ok");
            return;
        }
        String id = Json.first(msg, "confId", "liveId", "conferenceId", "id");
        String op = Json.first(msg, "operator", "operate", "action", "type");
        String kind = Json.first(msg, "liveId") != null || "live".equals(Json.str(msg, "type")) ? "live" : "conf";
        if (id == null) {
            ack(ack, "error: no id");
            return;
        }
        if (op != null && op.matches("(?i).*(un|remove|cancel|del).*")) {
            client.leaveRoom(kind + ":" + id);
        } else {
            client.joinRoom(kind + ":" + id);
            if ("conf".equals(kind)) {
                // Answered with the conference as it is now; a number that is no conference gets an
                // empty one (the app then calls it as a meeting-room number).
                JsonObject conf = ControlApi.conference(state, id);
                client.sendEvent("subscribe-message", subscribeMessage("conf", conf == null ? new JsonObject() : conf.deepCopy()));
            }
        }
        ack(ack, "ok");
    }

    /** ConfMessage(confId, terminals, msgKey, message) from a host: delivered to each named terminal. */
    private void relayConfMessage(State.Registration from, JsonObject msg, AckRequest ack) {
        int sent = 0;
        for (String key : new String[]{"terminalList", "terminals", "terminalNames", "uuids", "names", "to"}) {
            for (JsonElement t : Json.arr(msg, key)) {
                JsonObject out = msg.deepCopy();
                out.addProperty("from", from.terminalName);
                sent += push(Json.asText(t), "conf-message", out.toString());
            }
        }
        ack(ack, sent);
    }

    // ---- pushes --------------------------------------------------------------------------------

    /**
     * Sends an event to every socket of a terminal; the number of sockets reached. Payloads go as
     * JSON text (the app casts them to String), except owt-message, which must be an object.
     */
    public int push(String terminalName, String event, Object payload) {
        return pushRoom("terminal:" + terminalName, event, payload);
    }

    private int pushRoom(String room, String event, Object payload) {
        if (io == null) {
            return 0;
        }
        Object data = payload instanceof JsonElement ? payload.toString() : payload;
        if ("owt-message".equals(event) && data instanceof String) {
            data = Http.GSON.fromJson((String) data, Map.class);
        }
        Collection<SocketIOClient> clients = io.getRoomOperations(room).getClients();
        for (SocketIOClient c : clients) {
            c.sendEvent(event, data);
        }
        if (!clients.isEmpty()) {
            StandInServer.log("ECM socket " + room + " <- " + event + ": " + data);
        }
        return clients.size();
    }

    /** Sends an event (JSON text) to every connected socket; the number reached. */
    public int broadcast(String event, String payload) {
        if (io == null) {
            return 0;
        }
        io.getBroadcastOperations().sendEvent(event, payload);
        return io.getAllClients().size();
    }

    /** A subscribe-message {id, type, info} to one terminal; it acks with the id. */
    public int sendSubscribe(String terminalName, String type, JsonObject info) {
        return pushRoom("terminal:" + terminalName, "subscribe-message", subscribeMessage(type, info));
    }

    /** A subscribe-message to every socket subscribed to that conference or live ("conf"/"live", id). */
    public int publish(String type, String id, JsonObject info) {
        return pushRoom(type + ":" + id, "subscribe-message", subscribeMessage(type, info));
    }

    private String subscribeMessage(String type, JsonObject info) {
        String id = String.valueOf(msgIds.incrementAndGet());
        JsonObject msg = Json.obj("id", id, "type", type, "info", info);
        unacked.put(id, msg);
        return msg.toString();
    }

    /** subscribe-message pushes that no terminal has acked yet. */
    public Collection<JsonObject> unacked() {
        return unacked.values();
    }

    /** The sockets in a room (e.g. a live's viewers, whom a handler joined to it). */
    public Collection<SocketIOClient> viewers(String room) {
        return io == null ? java.util.Collections.emptyList() : io.getRoomOperations(room).getClients();
    }

    public int connectedSockets() {
        return io == null ? 0 : io.getAllClients().size();
    }
}
