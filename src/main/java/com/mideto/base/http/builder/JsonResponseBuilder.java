/*
 * Collects how a JSON answer is read (class, type, interceptor) for a JsonResponseRequest. All
 * three start as null, meaning not set.
 */
package com.mideto.base.http.builder;

import com.mideto.base.http.interceptor.JsonResponseInterceptor;
import com.mideto.base.http.request.JsonResponseRequest;

import java.lang.reflect.Type;

/**
 * A builder whose answer is parsed as JSON: into responseClazz if set, else responseType, else the
 * type the JsonRequestCallable was declared with.
 */
public abstract class JsonResponseBuilder<T extends JsonResponseBuilder> extends RequestBuilder<T> {
    private Class mResponseClazz = null;
    private Type mResponseType = null;
    private JsonResponseInterceptor mResponseInterceptor = null;

    /**
     * Must run before request.build(), which writes the common settings into the OkHttp request.
     * The answer settings are read later, when the response handler is made.
     */
    protected void initJsonRequest(JsonResponseRequest request) {
        request.setResponse(mResponseClazz, mResponseType, mResponseInterceptor);
        initRequest(request);
    }

    /**
     * The cast returns the concrete builder T, such as GetBuilder, so chained calls keep its own
     * methods.
     */
    @SuppressWarnings("unchecked")
    public T responseClazz(Class responseClazz) {
        this.mResponseClazz = responseClazz;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T responseType(Type responseType) {
        this.mResponseType = responseType;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T responseInterceptor(JsonResponseInterceptor responseInterceptor) {
        this.mResponseInterceptor = responseInterceptor;
        return (T) this;
    }
}
