// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): result callback of an asynchronous call.
package owt.base;

public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(OwtError error);
}
