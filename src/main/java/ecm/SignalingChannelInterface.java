/*
 * Declares the signaling contract: connect with a token, disconnect, send typed messages with an
 * acknowledgement callback, register observers of incoming messages, and clear queued messages.
 */
package ecm;

import owt.base.ActionCallback;

public interface SignalingChannelInterface {
    void connect(final String token,final ActionCallback<String> callback);

    void disconnect();

    void sendMessage(final String type, final String message, final ActionCallback<Void> callback);

    void addObserver(final SignalingChannelObserver observer);

    void removeObserver(final SignalingChannelObserver observer);
    
    void clearMessageCache();

    interface SignalingChannelObserver {
        void onMessage(final String from, String data);

        void onServerDisconnected();
    }
}
