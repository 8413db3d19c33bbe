/*
 * Observer contract for the signaling connection: the connect, disconnect and reconnect states,
 * platform commands such as terminal reset, log upload and version updates, an abort signal, and
 * the typed call, conference, live and subscribe messages.
 */
package api.callback;

import api.model.UpdateInfo;

import ecm.model.CallMessage;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.SubscribeMessage;

/**
 * The connection-state callbacks are declared separately from the message callbacks that carry
 * model objects.
 */
public interface EcmSignalingChannelObserver {
    void onConnecting();

    void onConnectFailed(String reason);

    void onConnectSuccess();

    void onDisconnected();

    void onReconnecting();

    void onReconnected();

    void onTerminalReset();

    void onUploadLog(int duration);

    void onVersionMessage(UpdateInfo updateInfo);

    void onEcmAbort();

    void onCallMessage(CallMessage callMessage);

    void onConfMessage(ConfMessage confMessage);

    void onLiveMessage(LiveMessage liveMessage);

    void onLiveOperator(LiveOperator liveOperator);

    void onSubscribeMessage(SubscribeMessage subscribeMessage);
}
