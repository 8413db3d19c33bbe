package ecm.model;

import com.google.gson.Gson;

/**
 * The acknowledgement sent back for each subscribe-message: {"id":"<its id>","type":"ack"}.
 */
public class SubscribeAckMessage {
    private final String id;
    private final String type;

    public SubscribeAckMessage(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * The JSON text that is emitted.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
