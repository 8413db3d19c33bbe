/*
 * Adapts the Register's message link to OWT's p2p SignalingChannelInterface for one peer
 * connection named by tag. Outgoing OWT messages are wrapped in a "call-event"/"message" envelope
 * carrying the current call id, tag and sender, then sent to "system"; incoming PeerSdp messages
 * arrive through the MessageHandler callback and reach the registered observers only when their
 * tag pairs with this channel's tag. connect registers this handler, so nothing is delivered
 * before it; disconnect notifies and then drops all observers.
 */
package cm.rtc;

import cm.CallManager;
import cm.handler.MessageHandler;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.model.call.PeerSdp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.p2p.SignalingChannelInterface;

public class CmSignalingChannelImpl implements SignalingChannelInterface, MessageHandler{
    private final static String TAG = "CMServer-CmSignalingChannelImpl";
    private final Register register;
    private final List<SignalingChannelObserver> observers = new ArrayList<>();
    /**
     * onOwtMessage matches only "in", "out" and "slide"; a channel with any other tag delivers
     * nothing.
     */
    private final String tag;
    public CmSignalingChannelImpl(Register register,String tag) {
        this.register = register;
        this.tag = tag;
    }

    /**
     * No network work happens: the token comes straight back as {"uid": token} to the callback
     * before returning.
     */
    public void connect(String token, ActionCallback<String> callback) {
        register.addMessageHandler(this);
        JSONObject object = new JSONObject();
        try {
            object.put("uid", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSuccess(object.toString());
    }

    public void disconnect() {
        for(SignalingChannelObserver observer : observers) {
            observer.onServerDisconnected();
        }
        // Cleared after notification, so later incoming messages reach no observer until new ones
        // are added.
        observers.clear();
    }

    /**
     * With a null register, or if building the JSON fails, nothing is sent and the callback is
     * never invoked.
     */
    public void sendMessage(String target, String message, ActionCallback<Void> callback) {
        if(register != null) {
            JSONObject object = new JSONObject();
            JSONObject data;
            try {
                object.put("event", "call-event");
                data = new JSONObject().put("action","message").put("callid", CallManager.mCurrentCallId)
                        .put("data", new JSONObject()
                                .put("event","p2p")
                                .put("tag",tag)
                                .put("from",register.getUserId())
                                .put("message",message));
                object.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Sent to "system" whatever target is given; a failure's UlinkError code and message
            // are copied into an OwtError.
            register.sendMessage(object.toString(),"system", new FunCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(UlinkError error) {
                    callback.onFailure(new OwtError(error.errorCode, error.errorMessage));
                }
            });
        }
    }

    public void addObserver(SignalingChannelObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(SignalingChannelObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onOwtMessage(PeerSdp peerSdp) {
        // Tags pair as in↔out and slide↔slide. Example: an "in" channel forwards a PeerSdp tagged
        // "out" but drops one tagged "in" or "slide".
        if("in".equals(tag) && "out".equals(peerSdp.getTag())) {
            for (SignalingChannelObserver observer : observers) {
                observer.onMessage(peerSdp.getFrom(), peerSdp.getSdp());
            }
        }else if("out".equals(tag) && "in".equals(peerSdp.getTag())){
            for (SignalingChannelObserver observer : observers) {
                observer.onMessage(peerSdp.getFrom(), peerSdp.getSdp());
            }
        }else if("slide".equals(tag) && "slide".equals(peerSdp.getTag())){
            for (SignalingChannelObserver observer : observers) {
                observer.onMessage(peerSdp.getFrom(), peerSdp.getSdp());
            }
        }
    }
}
