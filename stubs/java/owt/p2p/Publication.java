// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a LocalStream published to one remote peer.
package owt.p2p;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Publication {
    private final String id;
    private final String peerId;
    private transient final P2PClient client;
    private transient final List<PublicationObserver> observers = new CopyOnWriteArrayList<>();
    private transient volatile boolean ended;

    Publication(String id, String peerId, P2PClient client) {
        this.id = id;
        this.peerId = peerId;
        this.client = client;
    }

    public String id() {
        return id;
    }

    String peerId() {
        return peerId;
    }

    /** Stops sending the stream; the peer is told the stream ended. */
    public void stop() {
        if (!ended) {
            client.unpublish(this);
        }
    }

    public void addObserver(PublicationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PublicationObserver observer) {
        observers.remove(observer);
    }

    void ended() {
        if (ended) {
            return;
        }
        ended = true;
        for (PublicationObserver observer : observers) {
            observer.onEnded();
        }
    }

    public interface PublicationObserver {
        void onEnded();
    }
}
