package ecm.model;

import com.google.gson.annotations.SerializedName;

/**
 * A chat message of a live or a meeting (liveId is the conference id there), sent and received on
 * the ECM live-message event. msg is the text, or a LiveMessagePayload for an image. send marks
 * messages this client sent.
 */
public class LiveMessage {
    @SerializedName(value = "live_id", alternate = {"liveId"})
    private String liveId;
    @SerializedName(value = "from_id", alternate = {"fromId"})
    private String fromId;
    private String from;
    private String to;
    private String toName;
    private Object msg;
    private MessageType messageType;
    private boolean send;

    public enum MessageType {
        TEXT, IMAGE
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    /**
     * A String for text, a LiveMessagePayload (or LocalLiveMessagePayload) for an image.
     */
    public Object getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsg(LiveMessagePayload msg) {
        this.msg = msg;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }
}
