// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the conference client. It speaks
// the portal's signalling for real over Socket.IO (login with the token the EMCU REST API issued, publish,
// subscribe, stream control, text, logout, relogin after a lost connection) and carries no media.
// Callbacks and observer calls run on one background thread, in the order the portal's messages came.
package owt.conference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.OkHttpClient;
import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoEncodingParameters;

public final class ConferenceClient {
    private final ConferenceClientConfiguration configuration;
    private final List<ConferenceClientObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, Publication> publications = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "owt-conference-client");
            thread.setDaemon(true);
            return thread;
        }
    });
    private Socket socket;
    private ConferenceInfo info;
    private ActionCallback<ConferenceInfo> joinCallback;
    private String reconnectionTicket;
    private boolean loggedIn;
    private boolean online;
    private boolean stopReconnect;

    public ConferenceClient(ConferenceClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addObserver(ConferenceClientObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ConferenceClientObserver observer) {
        observers.remove(observer);
    }

    /** The joined room, or null when not joined. */
    public ConferenceInfo info() {
        return info;
    }

    public void join(String token, ActionCallback<ConferenceInfo> callback) {
        join(token, callback, null);
    }

    /**
     * Joins the room the token was issued for. host, when given, replaces the host name of the portal
     * address written in the token (a URL such as the EMCU address or a bare host name); the port stays.
     */
    public synchronized void join(String token, ActionCallback<ConferenceInfo> callback, String host) {
        if (socket != null) {
            fail(callback, new OwtError(409, "Already joined or joining"));
            return;
        }
        String url;
        try {
            JSONObject tokenJson = new JSONObject(new String(Base64.getMimeDecoder().decode(token.trim()),
                    StandardCharsets.UTF_8));
            boolean secure = tokenJson.optBoolean("secure");
            String portal = tokenJson.getString("host");
            if (host != null && !host.isEmpty()) {
                String name = host.contains("://") ? URI.create(host).getHost() : host.split(":")[0];
                int colon = portal.lastIndexOf(':');
                if (name != null) {
                    portal = colon > 0 ? name + portal.substring(colon) : name;
                }
            }
            url = (secure ? "https://" : "http://") + portal;
        } catch (RuntimeException | JSONException e) {
            fail(callback, new OwtError(400, "Invalid token"));
            return;
        }
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = true;
        options.reconnectionAttempts = 10;
        options.reconnectionDelay = 1000;
        options.reconnectionDelayMax = 5000;
        options.transports = new String[]{"websocket"};
        if (url.startsWith("https") && configuration != null && configuration.sslContext != null) {
            OkHttpClient.Builder http = new OkHttpClient.Builder();
            try {
                http.sslSocketFactory(configuration.sslContext.getSocketFactory());
            } catch (RuntimeException ignored) {
                // the platform's own trust manager then applies
            }
            if (configuration.hostnameVerifier != null) {
                http.hostnameVerifier(configuration.hostnameVerifier);
            }
            OkHttpClient client = http.build();
            options.callFactory = client;
            options.webSocketFactory = client;
        }
        final Socket s;
        try {
            s = IO.socket(url, options);
        } catch (Exception e) {
            fail(callback, new OwtError(400, "Invalid portal address " + url));
            return;
        }
        socket = s;
        joinCallback = callback;
        loggedIn = false;
        stopReconnect = false;
        final String joinToken = token.trim();
        s.on(Socket.EVENT_CONNECT, new Listener(s) {
            @Override
            void handle(Object... args) {
                onConnected(s, joinToken);
            }
        });
        s.on(Socket.EVENT_CONNECT_ERROR, new Listener(s) {
            @Override
            void handle(Object... args) {
                if (!loggedIn) {
                    ActionCallback<ConferenceInfo> cb = joinCallback;
                    closeSocket();
                    fail(cb, new OwtError(503, "Cannot connect to the portal"));
                }
            }
        });
        s.on(Socket.EVENT_DISCONNECT, new Listener(s) {
            @Override
            void handle(Object... args) {
                online = false;
                if (loggedIn && (stopReconnect || (args.length > 0 && "io server disconnect".equals(args[0])))) {
                    disconnected();
                }
            }
        });
        s.on(Socket.EVENT_RECONNECT_FAILED, new Listener(s) {
            @Override
            void handle(Object... args) {
                disconnected();
            }
        });
        s.on("drop", new Listener(s) {
            @Override
            void handle(Object... args) {
                disconnected();
            }
        });
        s.on("participant", new Listener(s) {
            @Override
            void handle(Object... args) {
                onParticipantMessage((JSONObject) args[0]);
            }
        });
        s.on("stream", new Listener(s) {
            @Override
            void handle(Object... args) {
                onStreamMessage((JSONObject) args[0]);
            }
        });
        s.on("text", new Listener(s) {
            @Override
            void handle(Object... args) {
                JSONObject text = (JSONObject) args[0];
                for (ConferenceClientObserver observer : observers) {
                    observer.onMessageReceived(text.optString("message"), text.optString("from"),
                            text.optString("to"));
                }
            }
        });
        s.connect();
    }

    private void onConnected(final Socket s, String token) {
        if (!loggedIn) {
            // The sdk version in this login message is a fixed text in this stub, whereas the
            // library reports its own release.
            JSONObject login = json("token", token, "userAgent", json("sdk", json("type", "Android",
                    "version", "stand-in")), "protocol", "1.0");
            emit(s, "login", login, new Answer() {
                @Override
                public void ok(Object data) {
                    JSONObject result = (JSONObject) data;
                    ActionCallback<ConferenceInfo> cb = joinCallback;
                    joinCallback = null;
                    reconnectionTicket = result.optString("reconnectionTicket");
                    JSONObject room = result.optJSONObject("room");
                    info = new ConferenceInfo(room.optString("id"), result.optString("id"));
                    syncRoom(room, false);
                    loggedIn = true;
                    online = true;
                    if (cb != null) {
                        cb.onSuccess(info);
                    }
                }

                @Override
                public void error(OwtError error) {
                    ActionCallback<ConferenceInfo> cb = joinCallback;
                    closeSocket();
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            });
        } else {
            emit(s, "relogin", reconnectionTicket, new Answer() {
                @Override
                public void ok(Object data) {
                    JSONObject result = (JSONObject) data;
                    reconnectionTicket = result.optString("reconnectionTicket", reconnectionTicket);
                    online = true;
                    syncRoom(result.optJSONObject("room"), true);
                    for (ConferenceClientObserver observer : observers) {
                        observer.onServerReconnected();
                    }
                }

                @Override
                public void error(OwtError error) {
                    disconnected();
                }
            });
        }
    }

    /**
     * Brings participants and streams in line with the room state given; when notify is set, additions
     * and removals are reported as they would have been had the messages arrived.
     */
    private void syncRoom(JSONObject room, boolean notify) {
        if (room == null || info == null) {
            return;
        }
        JSONArray participants = room.optJSONArray("participants");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject item = participants.optJSONObject(i);
            ids.add(item.optString("id"));
            Participant known = info.findParticipant(item.optString("id"));
            if (known == null) {
                Participant participant = Participant.fromJson(item);
                info.getParticipants().add(participant);
                if (notify) {
                    for (ConferenceClientObserver observer : observers) {
                        observer.onParticipantJoined(participant);
                    }
                }
            } else {
                known.userId = item.optString("user", known.userId);
                known.online = item.optBoolean("online", true);
            }
        }
        for (Participant participant : info.getParticipants()) {
            if (!ids.contains(participant.id)) {
                info.getParticipants().remove(participant);
                participant.triggerLeft();
            }
        }
        JSONArray streams = room.optJSONArray("streams");
        ids.clear();
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject item = streams.optJSONObject(i);
            ids.add(item.optString("id"));
            if (info.findStream(item.optString("id")) == null) {
                RemoteStream stream = RemoteStream.fromJson(item);
                info.getRemoteStreams().add(stream);
                if (notify) {
                    for (ConferenceClientObserver observer : observers) {
                        observer.onStreamAdded(stream);
                    }
                }
            }
        }
        for (RemoteStream stream : info.getRemoteStreams()) {
            if (!ids.contains(stream.id())) {
                streamRemoved(stream.id());
            }
        }
    }

    private void onParticipantMessage(JSONObject message) {
        if (info == null) {
            return;
        }
        String action = message.optString("action");
        if ("join".equals(action)) {
            JSONObject data = message.optJSONObject("data");
            if (data == null || info.findParticipant(data.optString("id")) != null) {
                return;
            }
            Participant participant = Participant.fromJson(data);
            info.getParticipants().add(participant);
            for (ConferenceClientObserver observer : observers) {
                observer.onParticipantJoined(participant);
            }
        } else if ("leave".equals(action)) {
            Participant participant = info.findParticipant(message.optString("data"));
            if (participant != null) {
                info.getParticipants().remove(participant);
                participant.triggerLeft();
            }
        } else if ("update".equals(action)) {
            JSONObject data = message.optJSONObject("data");
            Participant participant = data != null ? info.findParticipant(data.optString("id")) : null;
            if (participant != null) {
                participant.online = data.optBoolean("online", participant.online);
                participant.userId = data.optString("user", participant.userId);
            }
        }
    }

    private void onStreamMessage(JSONObject message) {
        if (info == null) {
            return;
        }
        String status = message.optString("status");
        if ("add".equals(status)) {
            JSONObject data = message.optJSONObject("data");
            if (data == null || info.findStream(data.optString("id")) != null) {
                return;
            }
            RemoteStream stream = RemoteStream.fromJson(data);
            info.getRemoteStreams().add(stream);
            for (ConferenceClientObserver observer : observers) {
                observer.onStreamAdded(stream);
            }
        } else if ("remove".equals(status)) {
            streamRemoved(message.optString("id"));
        } else if ("update".equals(status)) {
            RemoteStream stream = info.findStream(message.optString("id"));
            JSONObject data = message.optJSONObject("data");
            if (stream == null || data == null) {
                return;
            }
            String kind = stream.applyUpdate(data.optString("field"), data.opt("value"));
            stream.updated();
            if (kind != null) {
                MediaConstraints.TrackKind trackKind = "audio".equals(kind) ? MediaConstraints.TrackKind.AUDIO
                        : MediaConstraints.TrackKind.VIDEO;
                boolean muted = !"active".equals(String.valueOf(data.opt("value")));
                for (Subscription subscription : subscriptions.values()) {
                    RemoteStream subscribed = subscription.getStream();
                    if (subscribed == stream || subscribed instanceof RemoteMixedStream) {
                        subscription.streamStatusChanged(stream.id(), trackKind, muted);
                    }
                }
                Publication publication = publications.get(stream.id());
                if (publication != null) {
                    publication.statusChanged(trackKind, muted);
                }
            }
        }
    }

    private void streamRemoved(String streamId) {
        RemoteStream stream = info.findStream(streamId);
        if (stream != null) {
            info.getRemoteStreams().remove(stream);
            for (Subscription subscription : subscriptions.values()) {
                if (subscription.getStream() == stream) {
                    subscriptions.remove(subscription.id);
                    subscription.ended();
                }
            }
            stream.ended();
        }
        Publication publication = publications.remove(streamId);
        if (publication != null) {
            publication.ended();
        }
    }

    public void publish(LocalStream localStream, ActionCallback<Publication> callback) {
        publish(localStream, null, callback);
    }

    public void publish(final LocalStream localStream, PublishOptions options,
                        final ActionCallback<Publication> callback) {
        if (localStream == null || localStream.isRealStreamNull()) {
            fail(callback, new OwtError(400, "No local stream to publish"));
            return;
        }
        JSONObject audio = null;
        JSONObject video = null;
        if (localStream.hasAudio()) {
            audio = json("source", localStream.getStreamSourceInfo().audioSourceInfo.type);
        }
        if (localStream.hasVideo()) {
            String codec = "h264";
            int maxBitrate = 0;
            if (options != null && !options.videoEncodingParameters.isEmpty()) {
                VideoEncodingParameters first = options.videoEncodingParameters.get(0);
                codec = first.codec.name.name;
                maxBitrate = first.maxBitrate;
            }
            video = json("source", localStream.getStreamSourceInfo().videoSourceInfo.type,
                    "format", json("codec", codec), "maxBitrate", maxBitrate,
                    "parameters", json("resolution", json("width", localStream.getWidth(),
                            "height", localStream.getHeight()), "framerate", localStream.getFps()));
        }
        JSONObject attributes = new JSONObject(localStream.getAttributes() != null
                ? localStream.getAttributes() : new java.util.HashMap<String, String>());
        JSONObject message = json("media", json("audio", audio == null ? (Object) false : audio,
                "video", video == null ? (Object) false : video), "attributes", attributes);
        // Succeeds as soon as the portal acknowledges publish: this stub opens no peer connection
        // and exchanges no offer or answer afterwards, whereas the library still has to negotiate
        // the media before anything is sent.
        request("publish", message, callback, new Answer() {
            @Override
            public void ok(Object data) {
                Publication publication = new Publication(((JSONObject) data).optString("id"), localStream,
                        ConferenceClient.this);
                publications.put(publication.id(), publication);
                if (callback != null) {
                    callback.onSuccess(publication);
                }
            }
        });
    }

    public void subscribe(RemoteStream remoteStream, ActionCallback<Subscription> callback) {
        subscribe(remoteStream, null, callback);
    }

    public void subscribe(final RemoteStream remoteStream, SubscribeOptions options,
                          final ActionCallback<Subscription> callback) {
        if (remoteStream == null || remoteStream.isEnded()) {
            fail(callback, new OwtError(404, "Stream not found"));
            return;
        }
        boolean audio = options != null ? options.audio : remoteStream.hasAudio();
        boolean video = options != null ? options.video : remoteStream.hasVideo();
        if (!audio && !video) {
            fail(callback, new OwtError(400, "Nothing to subscribe"));
            return;
        }
        JSONObject videoPart = null;
        if (video) {
            videoPart = json("from", remoteStream.id());
            SubscribeOptions.VideoSubscriptionConstraints constraints = options != null ? options.videoOption : null;
            if (constraints != null && constraints.resolutionWidth > 0) {
                put(videoPart, "parameters", json("resolution", json("width", constraints.resolutionWidth,
                        "height", constraints.resolutionHeight), "framerate", constraints.frameRate));
            }
        }
        JSONObject message = json("media", json("audio", audio ? json("from", remoteStream.id()) : (Object) false,
                "video", videoPart == null ? (Object) false : videoPart));
        // Like publish, the subscription is handed back on the portal's acknowledgement alone; no
        // peer connection is negotiated, so renderers attached to the subscribed stream never
        // receive video, unlike with the library.
        request("subscribe", message, callback, new Answer() {
            @Override
            public void ok(Object data) {
                Subscription subscription = new Subscription(((JSONObject) data).optString("id"), remoteStream,
                        ConferenceClient.this);
                subscriptions.put(subscription.id, subscription);
                if (callback != null) {
                    callback.onSuccess(subscription);
                }
            }
        });
    }

    /** Sends text to every participant of the room. */
    public void send(String message, ActionCallback<Void> callback) {
        send(null, message, callback);
    }

    /** Sends text to one participant (its id, or "system" for the server) or, with a null target, to all. */
    public void send(String participantId, String message, ActionCallback<Void> callback) {
        if (message == null) {
            fail(callback, new OwtError(400, "Empty message"));
            return;
        }
        request("text", json("to", participantId == null ? "all" : participantId, "message", message),
                callback, null);
    }

    /** Leaves the room; the observers then hear onServerDisconnected. */
    public synchronized void leave() {
        final Socket s = socket;
        if (s == null) {
            return;
        }
        stopReconnect = true;
        if (loggedIn && s.connected()) {
            s.emit("logout", new Object[]{}, new Ack() {
                @Override
                public void call(Object... args) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            disconnected();
                        }
                    });
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (loggedIn) {
                        disconnected();
                    } else {
                        closeSocket();
                    }
                }
            });
        }
    }

    /** Gives up reconnecting: a lost connection then ends the session at once. */
    public synchronized void forceStopReconnect() {
        stopReconnect = true;
        if (socket != null) {
            socket.io().reconnection(false);
            if (loggedIn && !online) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        disconnected();
                    }
                });
            }
        }
    }

    /** Ends the session once: publications and subscriptions end, observers hear onServerDisconnected. */
    private void disconnected() {
        if (!loggedIn) {
            return;
        }
        loggedIn = false;
        online = false;
        closeSocket();
        for (Publication publication : publications.values()) {
            publication.ended();
        }
        publications.clear();
        for (Subscription subscription : subscriptions.values()) {
            subscription.ended();
        }
        subscriptions.clear();
        for (ConferenceClientObserver observer : observers) {
            observer.onServerDisconnected();
        }
    }

    private synchronized void closeSocket() {
        Socket s = socket;
        socket = null;
        joinCallback = null;
        if (s != null) {
            s.off();
            s.io().reconnection(false);
            s.close();
        }
    }

    void removePublication(Publication publication) {
        publications.remove(publication.id());
    }

    void removeSubscription(Subscription subscription) {
        subscriptions.remove(subscription.id);
    }

    /** Sends a request to the portal; the answer goes to answer (or, without one, to callback as success). */
    <T> void request(String event, Object message, final ActionCallback<T> callback, final Answer answer) {
        Socket s = socket;
        if (s == null || !loggedIn || !online) {
            fail(callback, new OwtError(503, "Not connected to the conference"));
            return;
        }
        emit(s, event, message, new Answer() {
            @Override
            public void ok(Object data) {
                if (answer != null) {
                    answer.ok(data);
                } else if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void error(OwtError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    private void emit(Socket s, String event, Object message, final Answer answer) {
        s.emit(event, new Object[]{message}, new Ack() {
            @Override
            public void call(final Object... args) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (args.length > 0 && "ok".equals(args[0])) {
                            answer.ok(args.length > 1 ? args[1] : null);
                        } else {
                            Object reason = args.length > 1 ? args[1] : "Request failed";
                            answer.error(new OwtError(String.valueOf(reason)));
                        }
                    }
                });
            }
        });
    }

    void post(Runnable runnable) {
        callbackExecutor.execute(runnable);
    }

    <T> void fail(final ActionCallback<T> callback, final OwtError error) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error);
                }
            });
        }
    }

    <T> void succeed(final ActionCallback<T> callback, final T result) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /** A JSON object from alternating keys and values. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    abstract static class Answer {
        abstract void ok(Object data);

        void error(OwtError error) {
        }
    }

    /** Runs a socket event on the callback thread, unless it comes from a socket no longer in use. */
    private abstract class Listener implements Emitter.Listener {
        private final Socket owner;

        Listener(Socket owner) {
            this.owner = owner;
        }

        @Override
        public void call(final Object... args) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (socket == owner) {
                        handle(args);
                    }
                }
            });
        }

        abstract void handle(Object... args);
    }

    public interface ConferenceClientObserver {
        default void onStreamAdded(RemoteStream remoteStream) {
        }

        default void onParticipantJoined(Participant participant) {
        }

        default void onMessageReceived(String message, String from, String to) {
        }

        default void onServerDisconnected() {
        }

        default void onServerReconnected() {
        }
    }
}
