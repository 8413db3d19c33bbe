/*
 * Holds one call's details as exchanged with the call server. The constructor fills the dialing
 * fields (uri, bridge, media and params), while the response fields (call id, caller and called
 * sides, status, timestamps, tag, message, sender and call type) stay null until setters or Gson
 * fill them. OneCall keeps two of these objects and derives names, URIs and gateways from the
 * caller and called sides. Fields use boxed types, so a member absent from the JSON stays null
 * rather than becoming false or zero.
 */
package cm.model.call;

/**
 * call=
 */
public class CallData {

    // for dialing
    private String uri;
    private Boolean bridge;
    /**
     * Declared as Object, so Gson fills it with whatever JSON type arrives (string, map, list or
     * number); OneCall.getCallerName uses it only when it is a non-empty String.
     */
    private Object params;
    private CallMedia media;

    // for response
    private String callid;
    /**
     * caller and called each hold a kind plus a list of CallObjectInfo entries; OneCall reads
     * names, URIs and gateways from the first entry and ids from every entry.
     */
    private CallObject caller;
    private CallObject called;
    private Integer status;
    /**
     * calltime is a Long while connecttime and endtime are Integer, so only calltime can hold a
     * value beyond the int range.
     */
    private Long calltime;
    private Integer connecttime;
    private Integer endtime;
    private String tag;
    private String message;
    private String from;
    /**
     * Carries ctype and the notifyto flag.
     */
    private CallType calltype;

    /**
     * The primitive boolean is autoboxed, so an instance built here never has a null bridge; all
     * response fields start as null.
     */
    public CallData(String uri, boolean bridge, CallMedia media, Object params) {
        this.uri = uri;
        this.bridge = bridge;
        this.media = media;
        this.params = params;
    }

    public String getCallid() {
        return callid;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Can return null on an instance filled from JSON without a bridge member, and unboxing that
     * null throws NullPointerException.
     */
    public Boolean getBridge() {
        return bridge;
    }

    public void setBridge(Boolean bridge) {
        this.bridge = bridge;
    }

    public CallMedia getMedia() {
        return media;
    }

    public void setMedia(CallMedia media) {
        this.media = media;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public CallObject getCaller() {
        return caller;
    }

    public void setCaller(CallObject caller) {
        this.caller = caller;
    }

    public CallObject getCalled() {
        return called;
    }

    public void setCalled(CallObject called) {
        this.called = called;
    }

    /**
     * Null whenever the source JSON had no status member.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getCalltime() {
        return calltime;
    }

    public void setCalltime(Long calltime) {
        this.calltime = calltime;
    }

    public Integer getConnecttime() {
        return connecttime;
    }

    public void setConnecttime(Integer connecttime) {
        this.connecttime = connecttime;
    }

    public Integer getEndtime() {
        return endtime;
    }

    public void setEndtime(Integer endtime) {
        this.endtime = endtime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public CallType getCalltype() {
        return calltype;
    }

    public void setCalltype(CallType calltype) {
        this.calltype = calltype;
    }
}
