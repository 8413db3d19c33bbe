/*
 * Call states, each paired with a lowercase string; that string field has no getter in this enum.
 */
package cm.model.call;

public enum CallStatus {
    CALLING("calling"),
    CALLIN("callin"),
    CANCEL("cancel"),
    HANGUP("hangup"),
    REJECT("reject"),
    IGNORE("ignore");

    private final String status;

    CallStatus(String status){
        this.status=status;
    }
}
