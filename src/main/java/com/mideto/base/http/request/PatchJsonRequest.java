/*
 * Describes an HTTP PATCH whose body is JSON text built from an optional request object and whose
 * response is parsed as JSON. The setters store the request object, request and response
 * interceptors and a response class. build runs initRequest and then wraps this request in an
 * AsyncHttpTask. buildRequest and buildResponseHandler only read those fields, so they see
 * whatever was set before they run.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.PatchJsonBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.JsonResponseHandler;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.interceptor.JsonRequestInterceptor;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;

import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PatchJsonRequest extends AsyncHttpRequest {


    private Type mResponseType;
    private Object mReqObj = null;
    private JsonRequestInterceptor mRequestInterceptor = null;
    private JsonResponseInterceptor mResponseInterceptor = null;
    private Class mResponseClazz = null;


    public PatchJsonRequest(PatchJsonBuilder builder) {
        super(builder);
    }

    @Override
    public AsyncHttpTask build() {
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        // Three cases. With both an interceptor and an object, the interceptor's convertJsonToObj
        // produces the text. With an object alone, its toString output is used. With no object,
        // the body stays "" even when an interceptor is set.
        String jsonStr = "";
        if (getRequestInterceptor() != null && getReqObj() != null) {
            jsonStr = getRequestInterceptor().convertJsonToObj(getReqObj());
        } else if (getReqObj() != null) {
            jsonStr = getReqObj().toString();
        }
        // The media type is fixed as UTF-8 JSON whichever branch produced the text, including the
        // empty case.
        return mBuilder.patch(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonStr)
        ).build();
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        // The response class wins when set; otherwise the handler is built from mResponseType,
        // which may be null.
        if (getResponseClazz() != null) {
            return new JsonResponseHandler(getResponseClazz(), getResponseInterceptor(), callable);
        }
        return new JsonResponseHandler(getmResponseType(), getResponseInterceptor(), callable);
    }


    public Object getReqObj() {
        return mReqObj;
    }

    public JsonRequestInterceptor getRequestInterceptor() {
        return mRequestInterceptor;
    }

    public JsonResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public Class getResponseClazz() {
        return mResponseClazz;
    }

    public Type getmResponseType() {
        return mResponseType;
    }

    public void setReqObj(Object reqObj) {
        this.mReqObj = reqObj;
    }

    public void setRequestInterceptor(JsonRequestInterceptor mRequestInterceptor) {
        this.mRequestInterceptor = mRequestInterceptor;
    }

    public void setResponseInterceptor(JsonResponseInterceptor mResponseInterceptor) {
        this.mResponseInterceptor = mResponseInterceptor;
    }

    public void setResponseClazz(Class responseClazz) {
        this.mResponseClazz = responseClazz;
    }
}
