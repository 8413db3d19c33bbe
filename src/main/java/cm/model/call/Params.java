/*
 * Holds an optional free-text otherInfo string, attached to a call through OneCall.setParams.
 */
package cm.model.call;

public class Params {
    private String otherInfo;

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }
}
