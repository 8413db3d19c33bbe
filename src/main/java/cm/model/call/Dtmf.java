package cm.model.call;

/**
 * Data of a "call-event" that sends DTMF digits into a running call:
 * {"action":"dtmf","callid":"..","dtmf":"123#"}.
 */
public class Dtmf {
    private final String action = "dtmf";
    private final String callid;
    private final String dtmf;

    public Dtmf(String callid, String dtmf) {
        this.callid = callid;
        this.dtmf = dtmf;
    }
}
