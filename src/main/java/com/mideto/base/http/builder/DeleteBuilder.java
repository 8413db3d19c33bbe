/*
 * Collects the options for a DeleteRequest through chained setters, each storing one value and
 * returning this same builder so calls can be strung together. build then creates the request,
 * hands it the body object, response class, response type and response interceptor, and calls the
 * inherited initRequest. The task it returns is the one the request's own build produces.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;
import com.mideto.base.http.request.DeleteRequest;

import java.lang.reflect.Type;

public class DeleteBuilder extends RequestBuilder<DeleteBuilder> {
    private Object mReqObj = null;
    private JsonResponseInterceptor mResponseInterceptor = null;
    private Class mResponseClazz = null;
    private Type mResponseType;

    @Override
    public AsyncHttpTask build() {
        DeleteRequest request = new DeleteRequest(this);
        request.setReqObj(mReqObj);
        request.setResponseClazz(mResponseClazz);
        request.setmResponseType(mResponseType);

        request.setResponseInterceptor(mResponseInterceptor);
        initRequest(request);

        return request.build();
    }

    public DeleteBuilder reqObj(Object reqObj) {
        this.mReqObj = reqObj;
        return this;
    }

    public DeleteBuilder responseInterceptor(JsonResponseInterceptor responseInterceptor) {
        this.mResponseInterceptor = responseInterceptor;
        return this;
    }

    public DeleteBuilder responseClazz(Class responseClazz) {
        this.mResponseClazz = responseClazz;
        return this;
    }

    public DeleteBuilder responseType(Type responseType) {
        this.mResponseType = responseType;
        return this;
    }
}
