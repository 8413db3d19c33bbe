package ecm.model;

/**
 * The ECM subscribe-message: type "conf" carries a ConfInfo in info, "live" a LiveInfo; the id is
 * acknowledged back.
 */
public class SubscribeMessage {
    private String id;
    private String type;
    private Object info;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }
}
