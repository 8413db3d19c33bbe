/*
 * Keeps the JSON answer settings from JsonResponseBuilder and builds a JsonResponseHandler from
 * them on each call. Subclasses supply only buildRequest.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.RequestBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.JsonResponseHandler;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;

import java.lang.reflect.Type;

/**
 * A request whose answer is read by a JsonResponseHandler (GET, POST, POST JSON).
 */
public abstract class JsonResponseRequest extends AsyncHttpRequest {
    private Class mResponseClazz;
    private Type mResponseType;
    private JsonResponseInterceptor mResponseInterceptor;

    public JsonResponseRequest(RequestBuilder builder) {
        super(builder);
    }

    @Override
    public AsyncHttpTask build() {
        // Writes the url, query, headers and tag into mBuilder once. Each subclass's buildRequest
        // then adds the method and body to that same builder.
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        // The class wins over the type, as in DeleteRequest.
        if (mResponseClazz != null) {
            return new JsonResponseHandler(mResponseClazz, mResponseInterceptor, callable);
        }
        // mResponseType may be null here; JsonResponseHandler then uses the type the
        // JsonRequestCallable was declared with.
        return new JsonResponseHandler(mResponseType, mResponseInterceptor, callable);
    }

    /**
     * Any of the three may be null.
     */
    public void setResponse(Class responseClazz, Type responseType, JsonResponseInterceptor responseInterceptor) {
        this.mResponseClazz = responseClazz;
        this.mResponseType = responseType;
        this.mResponseInterceptor = responseInterceptor;
    }
}
