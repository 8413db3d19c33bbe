package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.interceptor.JsonRequestInterceptor;
import com.mideto.base.http.request.PostJsonRequest;

/**
 * Builder for a POST task with a JSON body.
 */
public class PostJsonBuilder extends JsonResponseBuilder<PostJsonBuilder> {
    private Object mReqObj = null;
    private JsonRequestInterceptor mRequestInterceptor = null;

    @Override
    public AsyncHttpTask build() {
        PostJsonRequest request = new PostJsonRequest(this);
        request.setReqObj(mReqObj);
        request.setRequestInterceptor(mRequestInterceptor);
        initJsonRequest(request);
        return request.build();
    }

    /**
     * Keeps the caller's object itself, so changes made to it before build() are seen.
     */
    public PostJsonBuilder reqObj(Object reqObj) {
        this.mReqObj = reqObj;
        return this;
    }

    public PostJsonBuilder requestInterceptor(JsonRequestInterceptor requestInterceptor) {
        this.mRequestInterceptor = requestInterceptor;
        return this;
    }
}
