/*
 * Holds a raw byte buffer for a PostBytesRequest; build hands the buffer over, calls initRequest
 * and returns the request's task.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.PostBytesRequest;

public class PostBytesBuilder extends RequestBuilder<PostBytesBuilder> {
    private byte[] mBuffer = null;

    /**
     * The inherited init runs as soon as the builder exists, before any setter is called.
     */
    public PostBytesBuilder() {
        init();
    }


    @Override
    public AsyncHttpTask build() {
        PostBytesRequest request = new PostBytesRequest(this);
        request.setBuffer(mBuffer);
        initRequest(request);
        return request.build();
    }

    public PostBytesBuilder buffer(byte[] buffer) {
        this.mBuffer = buffer;
        return this;
    }
}
