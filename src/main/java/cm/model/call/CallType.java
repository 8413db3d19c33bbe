/*
 * Call type descriptor with a ctype string and a notifyto flag; notifyto is a primitive, so it
 * reads false when absent from deserialized JSON.
 */
package cm.model.call;

public class CallType {
    private String ctype;
    private boolean notifyto;

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public boolean isNotifyto() {
        return notifyto;
    }

    public void setNotifyto(boolean notifyto) {
        this.notifyto = notifyto;
    }
}
