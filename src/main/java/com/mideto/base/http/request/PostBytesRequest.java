/*
 * Sends a byte array as an octet-stream POST body and hands the answer to a plain ResponseHandler.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.PostBytesBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.ResponseHandler;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST of raw bytes (application/octet-stream); the answer goes to onSuccess(byte[]).
 */
public class PostBytesRequest extends AsyncHttpRequest {
    private byte[] mBuffer;

    public PostBytesRequest(PostBytesBuilder builder) {
        super(builder);
    }

    @Override
    public AsyncHttpTask build() {
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        // A buffer that was never set is sent as a zero-length body.
        byte[] buffer = mBuffer != null ? mBuffer : new byte[0];
        return mBuilder.post(RequestBody.create(MediaType.parse("application/octet-stream"), buffer)).build();
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        // The plain handler gives a StringRequestCallable text and other callables bytes.
        return new ResponseHandler(callable);
    }

    /**
     * The array itself is kept, so changes made to it before buildRequest runs are sent.
     */
    public void setBuffer(byte[] buffer) {
        this.mBuffer = buffer;
    }
}
