package com.mideto.base.http;

import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.model.ErrorMsg;
import com.mideto.base.http.request.AsyncHttpRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request, run either in the background with callbacks (onStart, then onSuccess or
 * onFailed, then onFinish; on the main thread when the builder said mainThread(true)) or at once
 * on the calling thread.
 */
public class AsyncHttpTask {
    private final AsyncHttpRequest mRequest;

    public AsyncHttpTask(AsyncHttpRequest request) {
        this.mRequest = request;
    }

    /**
     * Runs the request in the background. A null callable makes it fire-and-forget.
     */
    public void request(RequestCallable callable) {
        final RequestCallable target = callable != null ? callable : new RequestCallable();
        final ResponseHandler handler = mRequest.buildResponseHandler(target);
        handler.setMainThread(mRequest.isMainThread());
        handler.sendStart();
        Request request;
        try {
            request = mRequest.buildRequest(target);
        } catch (RuntimeException e) {
            // e.g. no usable url
            handler.sendFailed(ResponseHandler.ERROR_REQUEST, "bad request " + mRequest.getUrl() + ": " + e.getMessage());
            handler.sendFinish();
            return;
        }
        AsyncHttpClient.getInstance().getOkHttpClient(mRequest).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    handler.sendFailed(ResponseHandler.ERROR_NETWORK,
                            ErrorMsg.getErrorDesc(ResponseHandler.ERROR_NETWORK, e.getMessage()));
                }
                handler.sendFinish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    handler.handleResponse(response);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                handler.sendFinish();
            }
        });
    }

    /**
     * Runs the request on the calling thread (not the main thread) and returns the open response;
     * the caller reads and closes its body. A request that cannot be built fails as IOException.
     */
    public Response request() throws IOException {
        Request request;
        try {
            request = mRequest.buildRequest(null);
        } catch (RuntimeException e) {
            throw new IOException("bad request " + mRequest.getUrl() + ": " + e.getMessage(), e);
        }
        return AsyncHttpClient.getInstance().getOkHttpClient(mRequest).newCall(request).execute();
    }
}
