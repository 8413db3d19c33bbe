package com.mideto.base.http.request;

import com.mideto.base.http.builder.PostBuilder;
import com.mideto.base.http.callable.RequestCallable;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A POST whose parameters travel in the url query (addUrlParam); the body is an empty form.
 */
public class PostRequest extends JsonResponseRequest {

    public PostRequest(PostBuilder builder) {
        super(builder);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        return mBuilder.post(new FormBody.Builder().build()).build();
    }
}
