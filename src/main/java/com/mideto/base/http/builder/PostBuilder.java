package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.request.PostRequest;

/**
 * Builder for a POST task without a body; its parameters go in the url (addUrlParam).
 */
public class PostBuilder extends JsonResponseBuilder<PostBuilder> {

    @Override
    public AsyncHttpTask build() {
        PostRequest request = new PostRequest(this);
        initJsonRequest(request);
        return request.build();
    }
}
