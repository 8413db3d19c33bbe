package com.mideto.base.http.handler;

import android.text.TextUtils;

import com.mideto.base.http.AsyncHttpClient;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns an OkHttp response into the callable's calls: an HTTP error status goes to
 * onFailed(status, body or reason); a success body goes to onSuccess as text for a
 * StringRequestCallable, else as bytes. Subclasses read the body their own way.
 */
public class ResponseHandler {
    /** No answer from the server (the code ErrorMsg knows as "服务器连接失败"). */
    public static final int ERROR_NETWORK = -10006;
    /** An answer that could not be read as the expected type. */
    public static final int ERROR_PARSE = -10007;
    /** A request that could not be built (e.g. no usable url). */
    public static final int ERROR_REQUEST = -10008;

    protected final RequestCallable mCallable;
    private boolean mMainThread;

    public ResponseHandler(RequestCallable callable) {
        this.mCallable = callable != null ? callable : new RequestCallable();
    }

    public void setMainThread(boolean mainThread) {
        this.mMainThread = mainThread;
    }

    public void handleResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            String body = response.body() != null ? response.body().string() : "";
            sendFailed(response.code(), TextUtils.isEmpty(body) ? response.code() + " " + response.message() : body);
            return;
        }
        onResponse(response);
    }

    /**
     * Reads a successful response (status 2xx) and reports it.
     */
    protected void onResponse(Response response) throws IOException {
        if (mCallable instanceof StringRequestCallable) {
            final String text = response.body() != null ? response.body().string() : "";
            post(() -> ((StringRequestCallable) mCallable).onSuccess(text));
        } else {
            final byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
            post(() -> mCallable.onSuccess(bytes));
        }
    }

    public void sendStart() {
        post(() -> mCallable.onStart());
    }

    public void sendFinish() {
        post(() -> mCallable.onFinish());
    }

    public void sendFailed(final int code, final String message) {
        post(() -> mCallable.onFailed(code, message));
    }

    protected void post(Runnable runnable) {
        AsyncHttpClient.getInstance().deliver(mMainThread, runnable);
    }
}
