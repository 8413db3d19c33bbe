// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a stream in a conference room published by a
// participant (or the room's mix). audioStatus / videoStatus are "active" or "inactive" as the server
// announces them.
package owt.conference;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import owt.base.Stream;

/**
 * Builds a conference stream from the server's JSON: the id, info.owner as origin (empty without
 * info), the attributes as strings, then readMedia. readMedia fills the source info, the track
 * statuses, the publication settings and the subscription capabilities. A missing track is
 * "inactive" and a present one defaults to "active"; codecs default to opus and h264, and a
 * missing size or frame rate gives 0. Capability lists come from video.optional.parameters.
 * fromJson picks RemoteMixedStream for type "mixed". applyUpdate sets a status and returns that
 * track's kind, or rereads "media" and returns null.
 */
public class RemoteStream extends owt.base.RemoteStream {
    public String audioStatus;
    public String videoStatus;
    public PublicationSettings publicationSettings;
    public SubscriptionCapabilities subscriptionCapability;

    RemoteStream(JSONObject json) {
        this.id = json.optString("id");
        JSONObject info = json.optJSONObject("info");
        this.origin = info != null ? info.optString("owner") : "";
        this.attributes = new HashMap<>();
        JSONObject attrs = info != null ? info.optJSONObject("attributes") : null;
        if (attrs != null) {
            for (Iterator<?> it = attrs.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                attributes.put(key, attrs.optString(key));
            }
        }
        readMedia(json.optJSONObject("media"));
    }

    static RemoteStream fromJson(JSONObject json) {
        return "mixed".equals(json.optString("type")) ? new RemoteMixedStream(json) : new RemoteStream(json);
    }

    /** Reads tracks, statuses, publication settings and capabilities from the "media" object. */
    void readMedia(JSONObject media) {
        JSONObject audio = media != null ? media.optJSONObject("audio") : null;
        JSONObject video = media != null ? media.optJSONObject("video") : null;
        streamSourceInfo = new Stream.StreamSourceInfo(
                video != null ? Stream.StreamSourceInfo.VideoSourceInfo.get(video.optString("source")) : null,
                audio != null ? Stream.StreamSourceInfo.AudioSourceInfo.get(audio.optString("source")) : null);
        audioStatus = audio != null ? audio.optString("status", "active") : "inactive";
        videoStatus = video != null ? video.optString("status", "active") : "inactive";
        PublicationSettings.AudioPublicationSettings audioSettings = null;
        SubscriptionCapabilities.AudioSubscriptionCapabilities audioCaps =
                new SubscriptionCapabilities.AudioSubscriptionCapabilities();
        if (audio != null) {
            String codec = audio.optJSONObject("format") != null
                    ? audio.optJSONObject("format").optString("codec", "opus") : "opus";
            audioSettings = new PublicationSettings.AudioPublicationSettings(codec);
            audioCaps.codecs.add(codec);
        }
        PublicationSettings.VideoPublicationSettings videoSettings = null;
        SubscriptionCapabilities.VideoSubscriptionCapabilities videoCaps =
                new SubscriptionCapabilities.VideoSubscriptionCapabilities();
        if (video != null) {
            JSONObject parameters = video.optJSONObject("parameters");
            JSONObject resolution = parameters != null ? parameters.optJSONObject("resolution") : null;
            String codec = video.optJSONObject("format") != null
                    ? video.optJSONObject("format").optString("codec", "h264") : "h264";
            videoSettings = new PublicationSettings.VideoPublicationSettings(codec,
                    resolution != null ? resolution.optInt("width") : 0,
                    resolution != null ? resolution.optInt("height") : 0,
                    parameters != null ? parameters.optInt("framerate") : 0);
            JSONObject optional = video.optJSONObject("optional");
            JSONObject optionalParameters = optional != null ? optional.optJSONObject("parameters") : null;
            if (optionalParameters != null) {
                JSONArray sizes = optionalParameters.optJSONArray("resolution");
                for (int i = 0; sizes != null && i < sizes.length(); i++) {
                    JSONObject size = sizes.optJSONObject(i);
                    HashMap<String, Integer> entry = new HashMap<>();
                    entry.put("width", size.optInt("width"));
                    entry.put("height", size.optInt("height"));
                    videoCaps.resolutions.add(entry);
                }
                JSONArray rates = optionalParameters.optJSONArray("framerate");
                for (int i = 0; rates != null && i < rates.length(); i++) {
                    videoCaps.frameRates.add(rates.optInt(i));
                }
                JSONArray bitrates = optionalParameters.optJSONArray("bitrate");
                for (int i = 0; bitrates != null && i < bitrates.length(); i++) {
                    videoCaps.bitrateMultipliers.add(bitrates.optDouble(i));
                }
            }
        }
        publicationSettings = new PublicationSettings(audioSettings, videoSettings);
        subscriptionCapability = new SubscriptionCapabilities(audioCaps, videoCaps);
    }

    /**
     * Applies one announced change; returns the track kind whose status changed ("audio" / "video")
     * or null.
     */
    String applyUpdate(String field, Object value) {
        if ("audio.status".equals(field)) {
            audioStatus = String.valueOf(value);
            return "audio";
        } else if ("video.status".equals(field)) {
            videoStatus = String.valueOf(value);
            return "video";
        } else if ("media".equals(field) && value instanceof JSONObject) {
            readMedia((JSONObject) value);
        }
        return null;
    }

    void ended() {
        triggerEnded();
    }

    void updated() {
        triggerUpdated();
    }

    boolean isEnded() {
        return ended;
    }
}
