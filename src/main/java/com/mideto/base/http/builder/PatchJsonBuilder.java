/*
 * Gathers the body object, the request and response interceptors and the response class for a
 * PatchJsonRequest through chained setters, each returning this builder. build creates the
 * request, copies those four values into it and then calls the inherited initRequest. It returns
 * the task that the request's own build produces. Any value that was never set is passed on as
 * null.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.interceptor.JsonRequestInterceptor;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;
import com.mideto.base.http.request.PatchJsonRequest;

import java.lang.reflect.Type;

public class PatchJsonBuilder extends RequestBuilder<PatchJsonBuilder> {
    private Type mResponseType;
    private Object mReqObj = null;
    private JsonRequestInterceptor mRequestInterceptor = null;
    private JsonResponseInterceptor mResponseInterceptor = null;
    private Class mResponseClazz = null;

    @Override
    public AsyncHttpTask build() {
        PatchJsonRequest request = new PatchJsonRequest(this);
        request.setResponseInterceptor(mResponseInterceptor);
        request.setResponseClazz(mResponseClazz);
        request.setReqObj(mReqObj);
        request.setRequestInterceptor(mRequestInterceptor);
        initRequest(request);
        return request.build();
    }

    /**
     * A later call replaces the earlier object; only the last value reaches the request.
     */
    public PatchJsonBuilder reqObj(Object reqObj) {
        this.mReqObj = reqObj;
        return this;
    }

    public PatchJsonBuilder requestInterceptor(JsonRequestInterceptor requestInterceptor) {
        this.mRequestInterceptor = requestInterceptor;
        return this;
    }

    public PatchJsonBuilder responseInterceptor(JsonResponseInterceptor responseInterceptor) {
        this.mResponseInterceptor = responseInterceptor;
        return this;
    }

    public PatchJsonBuilder responseClazz(Class responseClazz) {
        this.mResponseClazz = responseClazz;
        return this;
    }
}
