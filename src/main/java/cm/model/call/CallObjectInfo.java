/*
 * Details of one participant on a call side: id, role, nested user info, gateway name and id, and
 * the SIP call name, URI and outgoing flag. OneCall reads these to derive display names, URIs,
 * gateways and id lists.
 */
package cm.model.call;

public class CallObjectInfo {
    /**
     * OneCall uses this as the SIP URI when callURI is empty, and collects it into the caller and
     * called id lists.
     */
    private String id;
    private String role;
    private UserInfo userInfo;
    private String gw;
    private String gwid;

    private String callName;
    private String callURI;
    /**
     * Boxed, so it stays null when absent from the JSON.
     */
    private Boolean sipout;

    /**
     * Only id, role and userInfo are set here; the gateway and SIP fields stay null until a setter
     * or Gson fills them.
     */
    public CallObjectInfo(String id, String role, UserInfo userInfo) {
        this.id = id;
        this.role = role;
        this.userInfo = userInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getGw() {
        return gw;
    }

    public void setGw(String gw) {
        this.gw = gw;
    }

    public String getGwid() {
        return gwid;
    }

    public void setGwid(String gwid) {
        this.gwid = gwid;
    }

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public String getCallURI() {
        return callURI;
    }

    public void setCallURI(String callURI) {
        this.callURI = callURI;
    }

    public void setSipout(Boolean sipout) {
        this.sipout = sipout;
    }

    public Boolean isSipout() {
        return sipout;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
