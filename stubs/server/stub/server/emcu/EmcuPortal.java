// Stand-in server (stubs/server), EMCU part: the conference portal the owt client stand-in speaks to over
// Socket.IO (netty-socketio, Engine.IO 3): login with a join token, relogin after a lost connection,
// logout, publish / unpublish, subscribe / unsubscribe, subscription-control, stream-control (pause / play a
// track, kept as the stream's audio / video status) and text. Answers are acks ("ok", data) or
// ("error", message). No media is carried.
package stub.server.emcu;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stub.server.emcu.EmcuState.Participant;
import stub.server.emcu.EmcuState.Room;
import stub.server.emcu.EmcuState.Stream;

final class EmcuPortal {
    private static final String ROOM = "emcu.room";
    private static final String PARTICIPANT = "emcu.participant";

    private final EmcuState state;
    private final SocketIOServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "emcu-portal-timer");
        thread.setDaemon(true);
        return thread;
    });
    /** How long a participant whose connection was lost is kept for a relogin. */
    volatile long reconnectGraceMs = 20000;

    EmcuPortal(EmcuState state, String host, int port) {
        this.state = state;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addDisconnectListener(this::disconnected);
        on("login", this::login);
        on("relogin", this::relogin);
        on("logout", (client, data) -> {
            Room room = room(client);
            Participant participant = participant(client);
            if (room != null && participant != null) {
                client.del(PARTICIPANT);
                state.leave(room, participant);
            }
            return ok(null);
        });
        on("publish", this::publish);
        on("unpublish", (client, data) -> {
            Room room = room(client);
            Stream stream = room != null ? room.streams.get(string(data, "id")) : null;
            if (stream == null || !stream.owner.equals(participant(client).id)) {
                return error("Stream does not exist");
            }
            state.removeStream(room, stream);
            return ok(null);
        });
        on("subscribe", this::subscribe);
        on("unsubscribe", (client, data) -> participant(client).subscriptions.remove(string(data, "id"))
                ? ok(null) : error("Subscription does not exist"));
        // Only checks that the subscription id is known and answers "ok"; the operation and its
        // data are ignored, whereas an OWT portal applies the requested operation (for example
        // pausing or playing the subscribed track).
        on("subscription-control", (client, data) -> participant(client).subscriptions.contains(string(data, "id"))
                ? ok(null) : error("Subscription does not exist"));
        on("stream-control", this::streamControl);
        on("text", (client, data) -> {
            Room room = room(client);
            String to = string(data, "to");
            Object message = data instanceof Map ? ((Map<?, ?>) data).get("message") : null;
            if (message == null) {
                return error("Empty message");
            }
            return state.sendText(room, participant(client).id, to, String.valueOf(message), null)
                    ? ok(null) : error("Participant " + to + " does not exist");
        });
    }

    void start() {
        try {
            server.start();
        } catch (RuntimeException e) {
            stop(); // its threads would keep the process alive
            throw e;
        }
    }

    void stop() {
        timer.shutdownNow();
        server.stop();
    }

    private interface Handler {
        Object[] handle(SocketIOClient client, Object data);
    }

    /** Work a handler leaves for after its answer has gone out (still under the state's lock). */
    private final List<Runnable> afterAnswer = new ArrayList<>();

    /** Adds a request handler; requests other than login / relogin need a logged-in participant. */
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            synchronized (state) {
                boolean open = "login".equals(event) || "relogin".equals(event);
                Object[] answer = !open && (room(client) == null || participant(client) == null)
                        ? error("Not logged in") : handler.handle(client, data);
                if (ack.isAckRequested()) {
                    ack.sendAckData(answer);
                }
                for (Runnable runnable : afterAnswer) {
                    runnable.run();
                }
                afterAnswer.clear();
            }
        });
    }

    private Object[] login(SocketIOClient client, Object data) {
        if (room(client) != null) {
            return error("Already logged in");
        }
        EmcuState.Token token = state.takeToken(string(data, "token"));
        if (token == null) {
            return error("Authentication failed");
        }
        Room room = state.rooms.get(token.roomId);
        if (room == null) {
            return error("Room does not exist");
        }
        if (room.locked) {
            return error("Room is locked");
        }
        if (room.participantLimit > 0 && room.participants.size() >= room.participantLimit) {
            return error("Room is full");
        }
        Participant participant = state.join(room, null, token.role, token.user, client);
        client.set(ROOM, room.id);
        client.set(PARTICIPANT, participant.id);
        afterAnswer.add(() -> state.addSipLeg(room, participant));
        return ok(EmcuState.map("id", participant.id, "user", participant.user, "role", participant.role,
                "permission", EmcuState.map(), "room", state.roomJson(room),
                "reconnectionTicket", participant.ticket));
    }

    private Object[] relogin(SocketIOClient client, Object data) {
        String ticket = data instanceof String ? (String) data : string(data, "ticket");
        for (Room room : state.rooms.values()) {
            for (Participant participant : room.participants.values()) {
                if (ticket != null && ticket.equals(participant.ticket)) {
                    SocketIOClient old = participant.client;
                    participant.client = client;
                    participant.ticket = EmcuState.newId();
                    client.set(ROOM, room.id);
                    client.set(PARTICIPANT, participant.id);
                    if (old != null && old != client) {
                        old.del(PARTICIPANT);
                        old.disconnect();
                    }
                    if (!participant.online) {
                        state.setOnline(room, participant, true);
                    }
                    return ok(EmcuState.map("reconnectionTicket", participant.ticket, "room", state.roomJson(room)));
                }
            }
        }
        return error("Invalid reconnection ticket");
    }

    private void disconnected(SocketIOClient client) {
        synchronized (state) {
            Room room = room(client);
            Participant participant = participant(client);
            if (room == null || participant == null || participant.client != client) {
                return;
            }
            participant.client = null;
            participant.offlineSince = System.nanoTime();
            long since = participant.offlineSince;
            state.setOnline(room, participant, false);
            timer.schedule(() -> {
                synchronized (state) {
                    if (!participant.online && participant.offlineSince == since) {
                        state.leave(room, participant);
                    }
                }
            }, reconnectGraceMs, TimeUnit.MILLISECONDS);
        }
    }

    private Object[] publish(SocketIOClient client, Object data) {
        Room room = room(client);
        Participant participant = participant(client);
        Map<?, ?> media = data instanceof Map ? asMap(((Map<?, ?>) data).get("media")) : null;
        Map<?, ?> audio = media != null ? asMap(media.get("audio")) : null;
        Map<?, ?> video = media != null ? asMap(media.get("video")) : null;
        if (audio == null && video == null) {
            return error("No media to publish");
        }
        Stream stream = new Stream(EmcuState.newId(), "forward", participant.id);
        if (audio != null) {
            stream.audio = EmcuState.map("source", value(audio.get("source"), "mic"), "status", "active",
                    "format", EmcuState.map("codec", "opus"));
        }
        if (video != null) {
            Map<?, ?> parameters = asMap(video.get("parameters"));
            Map<?, ?> resolution = parameters != null ? asMap(parameters.get("resolution")) : null;
            stream.video = EmcuState.videoMedia(value(video.get("source"), "camera"),
                    number(resolution != null ? resolution.get("width") : null, 640),
                    number(resolution != null ? resolution.get("height") : null, 360),
                    number(parameters != null ? parameters.get("framerate") : null, 15));
            Map<?, ?> format = asMap(video.get("format"));
            if (format != null && format.get("codec") != null) {
                stream.video.put("format", EmcuState.map("codec", format.get("codec")));
            }
        }
        Map<?, ?> attributes = asMap(((Map<?, ?>) data).get("attributes"));
        if (attributes != null) {
            for (Map.Entry<?, ?> entry : attributes.entrySet()) {
                stream.attributes.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // the publisher gets its answer (the stream id) before the stream is announced
        afterAnswer.add(() -> state.addStream(room, stream));
        return ok(EmcuState.map("id", stream.id));
    }

    private Object[] subscribe(SocketIOClient client, Object data) {
        Room room = room(client);
        Map<?, ?> media = data instanceof Map ? asMap(((Map<?, ?>) data).get("media")) : null;
        String from = null;
        for (String kind : new String[]{"audio", "video"}) {
            Map<?, ?> track = media != null ? asMap(media.get(kind)) : null;
            if (track != null) {
                from = String.valueOf(track.get("from"));
                Stream stream = room.streams.get(from);
                if (stream == null || ("audio".equals(kind) ? stream.audio : stream.video) == null) {
                    return error("Stream does not exist or has no " + kind);
                }
            }
        }
        if (from == null) {
            return error("No media to subscribe");
        }
        String id = EmcuState.newId();
        participant(client).subscriptions.add(id);
        return ok(EmcuState.map("id", id));
    }

    private Object[] streamControl(SocketIOClient client, Object data) {
        Room room = room(client);
        Stream stream = room.streams.get(string(data, "id"));
        if (stream == null || !stream.owner.equals(participant(client).id)) {
            return error("Stream does not exist");
        }
        String operation = string(data, "operation");
        String status = "pause".equals(operation) ? "inactive" : "play".equals(operation) ? "active" : null;
        if (status == null) {
            return error("Invalid operation " + operation);
        }
        String track = string(data, "data");
        boolean done = false;
        if ("audio".equals(track) || "av".equals(track)) {
            done = state.setStatus(room, stream, "audio", status);
        }
        if ("video".equals(track) || "av".equals(track)) {
            done = state.setStatus(room, stream, "video", status) || done;
        }
        return done ? ok(null) : error("Stream has no such track");
    }

    private Room room(SocketIOClient client) {
        Object id = client.get(ROOM);
        return id != null ? state.rooms.get(id) : null;
    }

    private Participant participant(SocketIOClient client) {
        Room room = room(client);
        Object id = client.get(PARTICIPANT);
        return room != null && id != null ? room.participants.get(id) : null;
    }

    private static Map<?, ?> asMap(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : null;
    }

    private static String string(Object data, String key) {
        Object value = data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }

    private static String value(Object value, String fallback) {
        return value != null ? String.valueOf(value) : fallback;
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number && ((Number) value).intValue() > 0 ? ((Number) value).intValue() : fallback;
    }

    private static Object[] ok(Object data) {
        return data == null ? new Object[]{"ok"} : new Object[]{"ok", data};
    }

    private static Object[] error(String message) {
        return new Object[]{"error", message};
    }
}
