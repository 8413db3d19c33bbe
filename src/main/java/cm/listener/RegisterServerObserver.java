/*
 * Listener for the registration server connection: connected, connecting, and disconnected with an
 * error code and text, plus other participants logging in or out and a call being delivered as a
 * OneCall.
 */
package cm.listener;

import cm.model.call.OneCall;

import owt.conference.Participant;

public interface RegisterServerObserver {
    void onServerConnected();

    void onServerConnecting();

    void onServerDisconnect(int errCode, String error);

    void onOthersLogin(Participant participant);

    void onOthersLogout(Participant participant);

    void onCall(OneCall call);
}
