// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the mix of a conference room, one per view
// (the main mix has view "common").
package owt.conference;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a room-mix stream from the server's JSON, taking view from info.label and origin from
 * info.owner (defaulting to "common" and "mcu"); on an "activeInput" or "video.layout" update it
 * stores the new value and passes it to each observer that is a RemoteMixedStreamObserver, and
 * sends any other field on to RemoteStream.applyUpdate.
 */
public final class RemoteMixedStream extends RemoteStream {
    public final String view;
    private List<Region> regions = new ArrayList<>();
    private String activeInput;

    RemoteMixedStream(JSONObject json) {
        super(json);
        JSONObject info = json.optJSONObject("info");
        this.view = info != null ? info.optString("label", "common") : "common";
        this.origin = info != null ? info.optString("owner", "mcu") : "mcu";
        if (info != null) {
            activeInput = info.optString("activeInput", null);
            regions = readRegions(info.optJSONArray("layout"));
        }
    }

    public List<Region> getRegions() {
        return regions;
    }

    public String getActiveInput() {
        return activeInput;
    }

    @Override
    String applyUpdate(String field, Object value) {
        if ("activeInput".equals(field)) {
            activeInput = String.valueOf(value);
            for (owt.base.RemoteStream.StreamObserver observer : observers) {
                if (observer instanceof RemoteMixedStreamObserver) {
                    ((RemoteMixedStreamObserver) observer).onActiveAudioInputChange(activeInput);
                }
            }
            return null;
        } else if ("video.layout".equals(field) && value instanceof JSONArray) {
            regions = readRegions((JSONArray) value);
            for (owt.base.RemoteStream.StreamObserver observer : observers) {
                if (observer instanceof RemoteMixedStreamObserver) {
                    ((RemoteMixedStreamObserver) observer).onLayoutChange(regions);
                }
            }
            return null;
        }
        return super.applyUpdate(field, value);
    }

    private static List<Region> readRegions(JSONArray layout) {
        List<Region> list = new ArrayList<>();
        for (int i = 0; layout != null && i < layout.length(); i++) {
            JSONObject item = layout.optJSONObject(i);
            if (item != null) {
                list.add(new Region(item.optString("stream"), item.optString("id"), item.optString("shape")));
            }
        }
        return list;
    }

    /** One place in the mix layout and the stream shown there. */
    public static class Region {
        public final String streamId;
        public final String regionId;
        public final String shape;

        Region(String streamId, String regionId, String shape) {
            this.streamId = streamId;
            this.regionId = regionId;
            this.shape = shape;
        }
    }

    public interface RemoteMixedStreamObserver extends owt.base.RemoteStream.StreamObserver {
        void onLayoutChange(List<Region> regions);

        void onActiveAudioInputChange(String activeAudioInput);
    }
}
