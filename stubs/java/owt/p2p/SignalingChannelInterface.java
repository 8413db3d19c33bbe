// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the transport a P2PClient sends its peer
// messages over; the app provides it.
package owt.p2p;

import owt.base.ActionCallback;

public interface SignalingChannelInterface {
    void connect(String token, ActionCallback<String> callback);

    void disconnect();

    void sendMessage(String peerId, String message, ActionCallback<Void> callback);

    void addObserver(SignalingChannelObserver observer);

    void removeObserver(SignalingChannelObserver observer);

    interface SignalingChannelObserver {
        void onMessage(String peerId, String message);

        void onServerDisconnected();
    }
}
