// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a stream published by another
// party, with observers told when it ends or changes.
package owt.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RemoteStream extends Stream {
    protected String origin;
    protected transient final List<StreamObserver> observers = new CopyOnWriteArrayList<>();
    protected transient volatile boolean ended;

    public String origin() {
        return origin;
    }

    public void addObserver(StreamObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(StreamObserver observer) {
        observers.remove(observer);
    }

    /** Marks the stream ended and tells its observers once. */
    protected void triggerEnded() {
        if (ended) {
            return;
        }
        ended = true;
        for (StreamObserver observer : observers) {
            observer.onEnded();
        }
    }

    protected void triggerUpdated() {
        for (StreamObserver observer : observers) {
            observer.onUpdated();
        }
    }

    public interface StreamObserver {
        void onEnded();

        void onUpdated();
    }
}
