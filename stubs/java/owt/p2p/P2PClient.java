// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the peer-to-peer client. It
// exchanges its peer messages for real over the SignalingChannelInterface the app hands it (stream
// published / ended, data, session closed) and carries no media. Only peers added with
// addAllowedRemotePeer are heard. Observer calls and callbacks run on one background thread.
package owt.p2p;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;
import owt.base.Stream;

/**
 * Imitates the OWT peer-to-peer client without WebRTC. The real client negotiates a peer
 * connection over the signalling channel with SDP offers, answers and ICE candidates. This one
 * sends only small JSON notices of its own ("stream", "stream-ended", "data", "closed"), so the
 * remote streams it reports carry no media.
 */
public final class P2PClient implements SignalingChannelInterface.SignalingChannelObserver {
    /**
     * Stored but never read here; the real client applies its WebRTC configuration and preferred
     * codecs to the peer connections it creates.
     */
    private final P2PClientConfiguration configuration;
    private final SignalingChannelInterface signalingChannel;
    private final List<P2PClientObserver> observers = new CopyOnWriteArrayList<>();
    private final Set<String> allowedPeers = new CopyOnWriteArraySet<>();
    private final Map<String, Publication> publications = new ConcurrentHashMap<>();
    private final Map<String, RemoteStream> remoteStreams = new ConcurrentHashMap<>();
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "owt-p2p-client");
            thread.setDaemon(true);
            return thread;
        }
    });

    public P2PClient(P2PClientConfiguration configuration, SignalingChannelInterface signalingChannel) {
        this.configuration = configuration;
        this.signalingChannel = signalingChannel;
    }

    public void addObserver(P2PClientObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(P2PClientObserver observer) {
        observers.remove(observer);
    }

    public void addAllowedRemotePeer(String peerId) {
        if (peerId != null) {
            allowedPeers.add(peerId);
        }
    }

    public void removeAllowedRemotePeer(String peerId) {
        if (peerId != null) {
            allowedPeers.remove(peerId);
        }
    }

    /** Connects the signalling channel with this client's id (token). */
    public void connect(String token, final ActionCallback<String> callback) {
        signalingChannel.addObserver(this);
        signalingChannel.connect(token, new ActionCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                post(callback, result, null);
            }

            @Override
            public void onFailure(OwtError error) {
                post(callback, null, error);
            }
        });
    }

    public void disconnect() {
        for (String peerId : allowedPeers) {
            endPeer(peerId);
        }
        signalingChannel.disconnect();
        signalingChannel.removeObserver(this);
    }

    public void publish(final String peerId, LocalStream stream, final ActionCallback<Publication> callback) {
        if (stream == null || stream.isRealStreamNull()) {
            post(callback, null, new OwtError(400, "No local stream to publish"));
            return;
        }
        if (peerId == null || !allowedPeers.contains(peerId)) {
            post(callback, null, new OwtError(403, "Remote peer is not allowed"));
            return;
        }
        final Publication publication = new Publication(stream.id(), peerId, this);
        // Stands in for WebRTC negotiation: the stream's id, source types and attributes go to the
        // peer as one notice. The publication is recorded and reported once the channel accepts
        // that notice; no media is ever sent.
        JSONObject message = message("stream", "id", stream.id(),
                "audio", stream.hasAudio() ? stream.getStreamSourceInfo().audioSourceInfo.type : null,
                "video", stream.hasVideo() ? stream.getStreamSourceInfo().videoSourceInfo.type : null,
                "attributes", new JSONObject(stream.getAttributes() != null ? stream.getAttributes()
                        : new HashMap<String, String>()));
        signalingChannel.sendMessage(peerId, message.toString(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                publications.put(peerId + "/" + publication.id(), publication);
                post(callback, publication, null);
            }

            @Override
            public void onFailure(OwtError error) {
                post(callback, null, error);
            }
        });
    }

    /** Sends a text message to the peer over the signalling channel. */
    public void send(String peerId, String message, final ActionCallback<Void> callback) {
        if (peerId == null || !allowedPeers.contains(peerId)) {
            post(callback, null, new OwtError(403, "Remote peer is not allowed"));
            return;
        }
        signalingChannel.sendMessage(peerId, message("data", "message", message).toString(),
                new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        post(callback, null, null);
                    }

                    @Override
                    public void onFailure(OwtError error) {
                        post(callback, null, error);
                    }
                });
    }

    /** Ends the session with the peer: publications to it and streams from it end, and the peer is told. */
    public void stop(String peerId) {
        if (peerId == null) {
            return;
        }
        signalingChannel.sendMessage(peerId, message("closed").toString(), quiet());
        endPeer(peerId);
    }

    void unpublish(final Publication publication) {
        publications.remove(publication.peerId() + "/" + publication.id());
        signalingChannel.sendMessage(publication.peerId(),
                message("stream-ended", "id", publication.id()).toString(), quiet());
        run(new Runnable() {
            @Override
            public void run() {
                publication.ended();
            }
        });
    }

    private void endPeer(final String peerId) {
        run(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Map.Entry<String, Publication>> it = publications.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Publication> entry = it.next();
                    if (entry.getValue().peerId().equals(peerId)) {
                        it.remove();
                        entry.getValue().ended();
                    }
                }
                for (Iterator<Map.Entry<String, RemoteStream>> it = remoteStreams.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, RemoteStream> entry = it.next();
                    if (entry.getValue().origin().equals(peerId)) {
                        it.remove();
                        entry.getValue().ended();
                    }
                }
            }
        });
    }

    @Override
    public void onMessage(final String peerId, final String text) {
        if (peerId == null || !allowedPeers.contains(peerId)) {
            return;
        }
        final JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException | RuntimeException e) {
            return;
        }
        String type = message.optString("type");
        if ("closed".equals(type)) {
            endPeer(peerId);
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                handle(peerId, message);
            }
        });
    }

    private void handle(String peerId, JSONObject message) {
        String type = message.optString("type");
        if ("stream".equals(type)) {
            String key = peerId + "/" + message.optString("id");
            if (remoteStreams.containsKey(key)) {
                return;
            }
            HashMap<String, String> attributes = new HashMap<>();
            JSONObject attrs = message.optJSONObject("attributes");
            if (attrs != null) {
                for (Iterator<?> it = attrs.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    attributes.put(name, attrs.optString(name));
                }
            }
            Stream.StreamSourceInfo sourceInfo = new Stream.StreamSourceInfo(
                    Stream.StreamSourceInfo.VideoSourceInfo.get(message.optString("video", null)),
                    Stream.StreamSourceInfo.AudioSourceInfo.get(message.optString("audio", null)));
            RemoteStream stream = new RemoteStream(message.optString("id"), peerId, sourceInfo, attributes);
            remoteStreams.put(key, stream);
            for (P2PClientObserver observer : observers) {
                observer.onStreamAdded(stream);
            }
        } else if ("stream-ended".equals(type)) {
            RemoteStream stream = remoteStreams.remove(peerId + "/" + message.optString("id"));
            if (stream != null) {
                stream.ended();
            }
        } else if ("data".equals(type)) {
            for (P2PClientObserver observer : observers) {
                observer.onDataReceived(peerId, message.optString("message"));
            }
        }
    }

    @Override
    public void onServerDisconnected() {
        run(new Runnable() {
            @Override
            public void run() {
                for (P2PClientObserver observer : observers) {
                    observer.onServerDisconnected();
                }
            }
        });
    }

    private static JSONObject message(String type, Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    object.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static ActionCallback<Void> quiet() {
        return new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(OwtError error) {
            }
        };
    }

    private void run(Runnable runnable) {
        callbackExecutor.execute(runnable);
    }

    private <T> void post(final ActionCallback<T> callback, final T result, final OwtError error) {
        if (callback == null) {
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public interface P2PClientObserver {
        default void onServerDisconnected() {
        }

        default void onStreamAdded(RemoteStream remoteStream) {
        }

        default void onDataReceived(String peerId, String message) {
        }
    }
}
