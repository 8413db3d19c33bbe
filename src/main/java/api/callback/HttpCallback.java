/*
 * Result callback for an HTTP request: an error code and message, or the response body.
 */
package api.callback;

public interface HttpCallback {
    void onFailed(int error, String errorMsg);

    void onSuccess(String response);
}
