/*
 * Callback interface through which call state changes (calling, ring, answer, reject, hangup,
 * errors and incoming calls) reach a listener, each carrying the OneCall involved.
 */
package cm.listener;

import cm.model.call.OneCall;

public interface CallEventObserver {

    void onHangup(OneCall call);

    void onCalling(OneCall call);

    void onRing(OneCall call);

    void onAnswer(OneCall call);

    void onReject(OneCall call);

    void onError(int errCode, String error, OneCall call);

    void onIncommingCall(OneCall call);
}
