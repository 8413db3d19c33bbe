/*
 * Listener for signaling channel state changes, errors, reconnects and text messages tagged with
 * their sender.
 */
package cm.listener;

import cm.model.UlinkError;

public interface SignalingChannelObserver {

    void onConnected();

    void onConnecting();

    void onDisconnected();

    void onError(UlinkError error);

    void onMessage(String message, String from);

    void onReconnect();
}
