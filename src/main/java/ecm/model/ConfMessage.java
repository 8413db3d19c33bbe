package ecm.model;

import java.util.List;

/**
 * The ECM conf-message: a notice for the joined meeting (msgKey "conf.sendtxt", "conf.join",
 * "record.error", ...) shown at position "top", "middle" or "bottom" for durationInSeconds; sent
 * by a host as "pt.del" with the terminals to remove.
 */
public class ConfMessage {
    private String confId;
    private List<String> terminals;
    private String msgKey;
    private String message;
    private String position;
    private int durationInSeconds;

    public ConfMessage(String confId, List<String> terminals, String msgKey, String message) {
        this.confId = confId;
        this.terminals = terminals;
        this.msgKey = msgKey;
        this.message = message;
    }

    public String getConfId() {
        return confId;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public String getMessage() {
        return message;
    }

    public String getPosition() {
        return position;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }
}
