// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): this client's published LocalStream in a room.
// mute / unmute are sent to the portal, which keeps them as the stream's audio / video status and announces
// them; observers hear the announced changes and the end of the publication. No media is sent.
package owt.conference;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaConstraints;
import owt.base.OwtError;

public final class Publication {
    private final String id;
    private transient final ConferenceClient client;
    private transient final LocalStream stream;
    private transient final List<PublicationObserver> observers = new CopyOnWriteArrayList<>();
    private transient volatile boolean ended;

    Publication(String id, LocalStream stream, ConferenceClient client) {
        this.id = id;
        this.stream = stream;
        this.client = client;
    }

    public String id() {
        return id;
    }

    public void mute(MediaConstraints.TrackKind trackKind, ActionCallback<Void> callback) {
        control(trackKind, "pause", callback);
    }

    public void unmute(MediaConstraints.TrackKind trackKind, ActionCallback<Void> callback) {
        control(trackKind, "play", callback);
    }

    private void control(MediaConstraints.TrackKind trackKind, String operation, ActionCallback<Void> callback) {
        if (ended) {
            client.fail(callback, new OwtError(404, "Publication is ended"));
            return;
        }
        JSONObject message = ConferenceClient.json("id", id, "operation", operation, "data", trackKind.kind);
        client.request("stream-control", message, callback, null);
    }

    /** Statistics of the publication; no media flows here, so the report holds no entries. */
    public void getStats(ActionCallback<RTCStatsReport> callback) {
        if (ended) {
            client.fail(callback, new OwtError(404, "Publication is ended"));
        } else {
            client.succeed(callback, new RTCStatsReport(new HashMap<String, RTCStats>()));
        }
    }

    public void stop() {
        if (ended) {
            return;
        }
        client.request("unpublish", ConferenceClient.json("id", id), null, null);
        client.removePublication(this);
        client.post(new Runnable() {
            @Override
            public void run() {
                ended();
            }
        });
    }

    public void addObserver(PublicationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PublicationObserver observer) {
        observers.remove(observer);
    }

    LocalStream getStream() {
        return stream;
    }

    void ended() {
        if (ended) {
            return;
        }
        ended = true;
        for (PublicationObserver observer : observers) {
            observer.onEnded();
        }
    }

    void statusChanged(MediaConstraints.TrackKind trackKind, boolean muted) {
        for (PublicationObserver observer : observers) {
            if (muted) {
                observer.onMute(trackKind);
            } else {
                observer.onUnmute(trackKind);
            }
        }
    }

    public interface PublicationObserver {
        void onEnded();

        void onMute(MediaConstraints.TrackKind trackKind);

        void onUnmute(MediaConstraints.TrackKind trackKind);
    }
}
