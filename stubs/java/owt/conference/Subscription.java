// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): this client's subscription to a remote stream.
// Observers hear the end of the subscription and the announced mute / unmute of the subscribed stream (for a
// mixed stream: of any stream in the room). No media is received.
package owt.conference;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import owt.base.ActionCallback;
import owt.base.MediaConstraints;
import owt.base.OwtError;

/**
 * Keeps one subscription's ended flag and observers; applyOptions, mute, unmute and stop only send
 * "subscription-control" or "unsubscribe" requests through the ConferenceClient, and getStats
 * answers an empty report. The real OWT subscription reads its statistics from a live WebRTC peer
 * connection, which this stub never has.
 */
public final class Subscription {
    public final String id;
    private transient final ConferenceClient client;
    private transient final RemoteStream stream;
    private transient final List<SubscriptionObserver> observers = new CopyOnWriteArrayList<>();
    private transient volatile boolean ended;

    Subscription(String id, RemoteStream stream, ConferenceClient client) {
        this.id = id;
        this.stream = stream;
        this.client = client;
    }

    RemoteStream getStream() {
        return stream;
    }

    public void applyOptions(VideoUpdateOptions options, ActionCallback<Void> callback) {
        if (ended) {
            client.fail(callback, new OwtError(404, "Subscription is ended"));
            return;
        }
        JSONObject parameters = new JSONObject();
        try {
            if (options.resolutionWidth > 0 && options.resolutionHeight > 0) {
                parameters.put("resolution", ConferenceClient.json("width", options.resolutionWidth,
                        "height", options.resolutionHeight));
            }
            if (options.fps > 0) {
                parameters.put("framerate", options.fps);
            }
            if (options.bitrateMultiplier > 0) {
                parameters.put("bitrate", "x" + options.bitrateMultiplier);
            }
            if (options.keyframeInterval > 0) {
                parameters.put("keyFrameInterval", options.keyframeInterval);
            }
        } catch (org.json.JSONException ignored) {
            // keys and values are plain
        }
        client.request("subscription-control", ConferenceClient.json("id", id, "operation", "update",
                "data", ConferenceClient.json("video", ConferenceClient.json("parameters", parameters))),
                callback, null);
    }

    public void mute(MediaConstraints.TrackKind trackKind, ActionCallback<Void> callback) {
        client.request("subscription-control", ConferenceClient.json("id", id, "operation", "pause",
                "data", trackKind.kind), callback, null);
    }

    public void unmute(MediaConstraints.TrackKind trackKind, ActionCallback<Void> callback) {
        client.request("subscription-control", ConferenceClient.json("id", id, "operation", "play",
                "data", trackKind.kind), callback, null);
    }

    /** Statistics of the subscription; no media flows here, so the report holds no entries. */
    public void getStats(ActionCallback<RTCStatsReport> callback) {
        if (ended) {
            client.fail(callback, new OwtError(404, "Subscription is ended"));
        } else {
            client.succeed(callback, new RTCStatsReport(new HashMap<String, RTCStats>()));
        }
    }

    public void stop() {
        if (ended) {
            return;
        }
        client.request("unsubscribe", ConferenceClient.json("id", id), null, null);
        client.removeSubscription(this);
        client.post(new Runnable() {
            @Override
            public void run() {
                ended();
            }
        });
    }

    public void addObserver(SubscriptionObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(SubscriptionObserver observer) {
        observers.remove(observer);
    }

    void ended() {
        if (ended) {
            return;
        }
        ended = true;
        for (SubscriptionObserver observer : observers) {
            observer.onEnded();
        }
    }

    void streamStatusChanged(String streamId, MediaConstraints.TrackKind trackKind, boolean muted) {
        for (SubscriptionObserver observer : observers) {
            if (muted) {
                observer.onMute(streamId, trackKind);
            } else {
                observer.onUnmute(streamId, trackKind);
            }
        }
    }

    public interface SubscriptionObserver {
        void onEnded();

        void onMute(String streamId, MediaConstraints.TrackKind trackKind);

        void onUnmute(String streamId, MediaConstraints.TrackKind trackKind);
    }

    /** Changes asked of an active video subscription (0 = leave as it is). */
    public static class VideoUpdateOptions {
        public int resolutionWidth;
        public int resolutionHeight;
        public int fps;
        public int keyframeInterval;
        public double bitrateMultiplier;
    }
}
