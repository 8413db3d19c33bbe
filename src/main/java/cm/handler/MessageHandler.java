/*
 * Single-method callback through which an implementer receives a PeerSdp value.
 */
package cm.handler;

import cm.model.call.PeerSdp;

public interface MessageHandler {

    void onOwtMessage(PeerSdp peerSdp);

}
