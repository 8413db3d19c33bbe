// Stand-in server (stubs/server), EMCU part: the conference server (EMCU, an OWT fork) the app's owt client
// stand-in joins. Two listeners: HTTP for the EMCU REST API (EmcuRest) and Socket.IO for the conference
// portal (EmcuPortal). Rooms exist per conference number / room name; the rest of the stand-in server
// creates them (createRoom) or turns on createRoomsOnDemand. Its Java API below lets the other parts send
// texts as "system", list, add or drop participants and hear what happens in a room (Listener).
package stub.server.emcu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.server.emcu.EmcuState.Participant;
import stub.server.emcu.EmcuState.Room;

public final class EmcuServer {
    private volatile String credentials;
    /** What happens in the rooms, told on one background thread in order. Every method is optional. */
    public interface Listener {
        /** A participant joined; user is the "user" string its token was made with. */
        default void onParticipantJoined(String roomName, String participantId, String role, String user) {
        }

        default void onParticipantLeft(String roomName, String participantId) {
        }

        /** A participant sent text to "all", to "system" or to a participant (ids as the portal uses them). */
        default void onText(String roomName, String from, String to, String message) {
        }
    }

    private final String bindAddress;
    private final EmcuState state = new EmcuState();
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final EmcuPortal portal;
    private final int portalPort;

    private EmcuServer(String bindAddress, int httpPort, int portalPort) throws IOException {
        this.bindAddress = bindAddress;
        this.portalPort = portalPort == 0 ? freePort(bindAddress) : portalPort;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bindAddress), httpPort), 0);
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "emcu-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(httpThreads);
        http.createContext("/", new EmcuRest(state, this));
        portal = new EmcuPortal(state, bindAddress, this.portalPort);
    }

    /**
     * Starts the EMCU stand-in on bindAddress (127.0.0.1): REST on httpPort, the Socket.IO portal on
     * portalPort; 0 takes a free port.
     */
    public static EmcuServer start(String bindAddress, int httpPort, int portalPort) throws IOException {
        EmcuServer server = new EmcuServer(bindAddress, httpPort, portalPort);
        server.portal.start();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        portal.stop();
        state.shutdown();
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPortalPort() {
        return portalPort;
    }

    /** The EMCU address the app is given (its "emcu" domain), e.g. http://127.0.0.1:18082. */
    public String getUrl() {
        return "http://" + bindAddress + ":" + getHttpPort();
    }

    public void setListener(Listener listener) {
        state.listener = listener != null ? listener : new Listener() {
        };
    }

    /** The EMCU credentials the ECM hands out (user:password): the app sends them as "Basic <base64>" or bare. */
    public void setCredentials(String user, String password) {
        credentials = java.util.Base64.getEncoder().encodeToString((user + ":" + password)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    boolean isTrusted(String authorization) {
        return credentials != null && authorization != null
                && credentials.equals(authorization.replaceFirst("^Basic\\s+", "").trim());
    }

    /** With this on, GET rooms/name:{name} makes a room for a name not known yet. */
    public void setCreateRoomsOnDemand(boolean onDemand) {
        synchronized (state) {
            state.autoCreateRooms = onDemand;
        }
    }

    /** How long a participant whose connection dropped is kept for its relogin (default 20 s). */
    public void setReconnectGraceMillis(long millis) {
        portal.reconnectGraceMs = millis;
    }

    /** Makes the room of a conference number / room name (or finds it); returns its id. */
    public String createRoom(String name) {
        return state.createRoom(name, null).id;
    }

    /** As createRoom, with the meeting password a token request must carry (null or "" = none). */
    public String createRoom(String name, String password) {
        return state.createRoom(name, password == null ? "" : password).id;
    }

    /** The id of a room given by name or id, or null. */
    public String getRoomId(String room) {
        Room found = state.room(room, false);
        return found != null ? found.id : null;
    }

    /** Ends a room: its participants are dropped. */
    public boolean deleteRoom(String room) {
        return state.deleteRoom(room);
    }

    /** A locked room refuses joins ("Room is locked"); a limit above 0 refuses joins past it ("Room is full"). */
    public boolean setRoomAccess(String room, boolean locked, int participantLimit) {
        synchronized (state) {
            Room found = state.room(room, false);
            if (found != null) {
                found.locked = locked;
                found.participantLimit = participantLimit;
            }
            return found != null;
        }
    }

    /**
     * Sends text as "system" to one participant or, with a null / "all" target, to every participant of
     * the room. False when the room or the participant is unknown.
     */
    public boolean sendText(String room, String to, String message) {
        synchronized (state) {
            Room found = state.room(room, false);
            return found != null && state.sendText(found, EmcuState.SYSTEM, to, message, null);
        }
    }

    /** Sends text in the name of a server-side participant (see addServerParticipant). */
    public boolean sendTextAs(String room, String from, String to, String message) {
        synchronized (state) {
            Room found = state.room(room, false);
            return found != null && found.participants.containsKey(from)
                    && state.sendText(found, from, to, message, null);
        }
    }

    /** Snapshot of a room's participants: maps with id, role, user and online; empty for an unknown room. */
    public List<Map<String, Object>> getParticipants(String room) {
        synchronized (state) {
            List<Map<String, Object>> list = new ArrayList<>();
            Room found = state.room(room, false);
            if (found != null) {
                for (Participant participant : found.participants.values()) {
                    list.add(participant.toJson());
                }
            }
            return list;
        }
    }

    /**
     * Adds a participant that lives in the server (no connection): the room's members see it join, and
     * texts addressed to it reach the Listener. Returns false when the room is unknown or the id is taken.
     */
    public boolean addServerParticipant(String room, String id, String role, String user) {
        synchronized (state) {
            Room found = state.room(room, false);
            if (found == null || found.participants.containsKey(id)) {
                return false;
            }
            state.join(found, id, role, user, null);
            return true;
        }
    }

    /** Replaces a participant's user string, as its own client's PATCH of /user does. False when unknown. */
    public boolean updateParticipantUser(String room, String participantId, String user) {
        synchronized (state) {
            Room found = state.room(room, false);
            Participant participant = found != null ? found.participants.get(participantId) : null;
            if (participant != null) {
                state.updateUser(found, participant, user);
            }
            return participant != null;
        }
    }

    /** Removes a participant (connected or server-side); a connected one is sent away ("drop"). */
    public boolean dropParticipant(String room, String participantId) {
        synchronized (state) {
            Room found = state.room(room, false);
            Participant participant = found != null ? found.participants.get(participantId) : null;
            if (participant != null) {
                state.drop(found, participant);
            }
            return participant != null;
        }
    }

    private static int freePort(String bindAddress) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(bindAddress))) {
            return socket.getLocalPort();
        }
    }
}
