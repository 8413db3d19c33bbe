package cm.model.call;

import com.google.gson.annotations.SerializedName;

/**
 * A P2P signalling message relayed through the CM room:
 * {"event":"p2p","tag":"in|out|slide","from":"<user id>","message":"<sdp or candidate>"}.
 */
public class PeerSdp {
    private String tag;
    private String from;
    @SerializedName(value = "message", alternate = {"sdp"})
    private String sdp;

    public String getTag() {
        return tag;
    }

    public String getFrom() {
        return from;
    }

    public String getSdp() {
        return sdp;
    }
}
