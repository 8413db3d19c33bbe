/*
 * Holds the fields of an image message body as plain values that Gson maps to and from the msg
 * object.
 */
package ecm.model;

/**
 * The msg object of an image live-message: {"msgType":"img","uri":"..","thumbnail":".."}.
 */
public class LiveMessagePayload {
    private String msgType;
    private String uri;
    private String thumbnail;

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
