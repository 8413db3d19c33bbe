/*
 * Represents one call with its id, action, result code, message and two CallData slots, data and
 * call, and derives display details from the call slot. Every caller-side or called-side accessor
 * first checks call, then picks the caller or called CallObject and hands it to a shared private
 * helper. The name and URI helpers branch on kind: sip entries supply callName and callURI, while
 * ulink entries read the nested UserInfo. All helpers read only the first info entry, except the
 * id collector, which takes every entry. A missing call or CallObject is logged and yields an
 * empty string or an empty list, but a field found on a present entry can still be null.
 */
package cm.model.call;

import android.text.TextUtils;

import com.mideto.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneCall {

    private static final String TAG = "OneCall";

    private String callid;
    private String action;
    private Integer code;
    /**
     * Object so that deserialized JSON of any shape fits; the five-argument constructor stores a
     * String here.
     */
    private Object message;

    /**
     * Every derived accessor below reads this slot; neither constructor sets it, so it is filled
     * only by setCall or by deserialization.
     */
    private CallData call;
    /**
     * Set by both constructors, but none of the derived accessors read it.
     */
    private CallData data;
    /**
     * Defaults to false and changes only through setOutgoingCall.
     */
    private boolean outgoingCall;
    private Params params;

    /**
     * Generates a random UUID string as the call id; action, code, message and call all stay null.
     */
    public OneCall(CallData data) {
        this.callid = UUID.randomUUID().toString();
        this.data = data;
    }

    public OneCall(String callid, String action, Integer code, String message, CallData data) {
        this.callid = callid;
        this.action = action;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCallid() {
        return callid;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public CallData getData() {
        return data;
    }

    public void setData(CallData data) {
        this.data = data;
    }

    public CallData getCall() {
        return call;
    }

    public void setCall(CallData call) {
        this.call = call;
    }

    public boolean isOutgoingCall() {
        return outgoingCall;
    }

    public void setOutgoingCall(boolean outgoingCall) {
        this.outgoingCall = outgoingCall;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    // Without call data the call is treated as a SIP call.
    public boolean isSipCall() {
        boolean isSip = true;
        // Example: caller kind ulink and called kind sip gives true, both ulink gives false, and a
        // null caller or called counts as not SIP for that side.
        if (call != null) {
            boolean isCallerSip = false;
            if (call.getCaller() != null) {
                if("sip".equals(call.getCaller().getKind())){
                    isCallerSip = true;
                }
            }

            boolean isCalledSip = false;
            if (call.getCalled() != null) {
                if("sip".equals(call.getCalled().getKind())){
                    isCalledSip = true;
                }
            }

            isSip = isCallerSip || isCalledSip;
        }

        return isSip;
    }

    /**
     * Example: params "Front desk" is returned as is; params null, empty or a map falls back to
     * the caller's name, looked up by kind.
     */
    public String getCallerName() {
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }

        // params wins only when it is a non-empty String; a map or number from JSON, or an empty
        // string, falls through to the caller CallObject.
        if (call.getParams() != null && call.getParams() instanceof String && (!TextUtils.isEmpty((String) call.getParams()))) {
            return (String) call.getParams();
        } else {
            CallObject callObject = call.getCaller();
            return getCallName(callObject);
        }
    }

    /**
     * Resolves through getCallURI, so a sip caller may yield its id when no callURI is set.
     */
    public String getCallerUri() {
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        CallObject callObject = call.getCaller();
        return getCallURI(callObject);
    }

    /**
     * Reads the first info entry's gateway regardless of kind, and may return null when that entry
     * has no gw.
     */
    public String getCallerGateway() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCaller();
        return getCallGateway(callObject);
    }

    public String getCallerGatewayId() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCaller();
        return getCallGatewayId(callObject);
    }

    /**
     * Builds a new list on each call, so the caller may modify it without affecting this call.
     */
    public List<String> getCallerId() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return new ArrayList<>();
        }
        callObject = call.getCaller();
        return getCallId(callObject);
    }

    /**
     * The called-side accessors mirror the caller side, except that the name has no params
     * override.
     */
    public String getCalledName() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCalled();
        return getCallName(callObject);
    }

    public String getCalledUri() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCalled();
        return getCallURI(callObject);
    }

    public String getCalledGateway() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCalled();
        return getCallGateway(callObject);
    }

    public String getCalledGatewayId() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return "";
        }
        callObject = call.getCalled();
        return getCallGatewayId(callObject);
    }

    public List<String> getCalledId() {
        CallObject callObject = null;
        if (call == null) {
            LogManager.e(TAG, "call is NULL");
            return new ArrayList<>();
        }
        callObject = call.getCalled();
        return getCallId(callObject);
    }

    /**
     * Kinds other than sip or ulink, a null kind, or a null or empty info list all return an empty
     * string; only info element 0 is consulted.
     */
    private String getCallName(CallObject callObject) {
        if (callObject == null) {
            LogManager.e(TAG, "callObject is NULL");
            return "";
        }
        if ("sip".equals(callObject.getKind())) {
            if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
                // May return null when the SIP entry has no callName.
                return callObject.getInfo().get(0).getCallName();
            }
        } else if ("ulink".equals(callObject.getKind())) {
            if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
                if (callObject.getInfo().get(0).getUserInfo() != null) {
                    // A ulink entry without UserInfo falls through to the empty string.
                    return callObject.getInfo().get(0).getUserInfo().getName();
                }
            }
        }
        return "";
    }

    private String getCallURI(CallObject callObject) {
        if (callObject == null) {
            LogManager.e(TAG, "callObject is NULL");
            return "";
        }
        if ("sip".equals(callObject.getKind())) {
            if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
                // Example: a sip entry with callURI null or empty and id "1001" yields "1001";
                // when callURI is set, it wins over the id.
                if (TextUtils.isEmpty(callObject.getInfo().get(0).getCallURI())) {
                    return callObject.getInfo().get(0).getId();
                } else {
                    return callObject.getInfo().get(0).getCallURI();
                }
            }
        } else if ("ulink".equals(callObject.getKind())) {
            if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
                if (callObject.getInfo().get(0).getUserInfo() != null) {
                    // ulink URIs come from UserInfo.getUri, which may be null.
                    return callObject.getInfo().get(0).getUserInfo().getUri();
                }

            }
        }
        return "";
    }

    /**
     * Ignores kind and reads gw from the first entry, which may be null.
     */
    private String getCallGateway(CallObject callObject) {
        if (callObject == null) {
            LogManager.e(TAG, "callObject is NULL");
            return "";
        }
        if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
            return callObject.getInfo().get(0).getGw();
        }
        return "";
    }

    /**
     * Ignores kind and reads gwid from the first entry, which may be null.
     */
    private String getCallGatewayId(CallObject callObject) {
        if (callObject == null) {
            LogManager.e(TAG, "callObject is NULL");
            return "";
        }
        if (callObject.getInfo() != null && callObject.getInfo().size() > 0) {
            return callObject.getInfo().get(0).getGwid();
        }
        return "";
    }

    /**
     * Unlike the other helpers, this collects the id of every info entry in order, nulls included;
     * with no info the list is empty.
     */
    private List<String> getCallId(CallObject callObject) {
        List<String> list = new ArrayList<>();
        if (callObject == null) {
            LogManager.e(TAG, "callObject is NULL");
            return list;
        }
        if (callObject.getInfo() != null) {
            for (CallObjectInfo callObjectInfo : callObject.getInfo()) {
                list.add(callObjectInfo.getId());
            }
        }
        return list;
    }
}
