/*
 * Describes an HTTP DELETE whose body is the JSON text of an optional request object and whose
 * response is parsed as JSON. Callers set the request object, response interceptor and target
 * class or Type through the setters. build runs initRequest and then wraps this request in an
 * AsyncHttpTask. buildRequest and buildResponseHandler read those fields, so the setters must be
 * called before them.
 */
package com.mideto.base.http.request;

import com.mideto.base.http.AsyncHttpTask;
import com.mideto.base.http.builder.DeleteBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.handler.JsonResponseHandler;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;

import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DeleteRequest extends AsyncHttpRequest {

    private Type mResponseType;
    private Object mReqObj = null;

    private JsonResponseInterceptor mResponseInterceptor = null;


    private Class mResponseClazz = null;


    public DeleteRequest(DeleteBuilder builder) {
        super(builder);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        // The body is the object's toString output, with no interceptor conversion; a null object
        // sends an empty string, still labelled as UTF-8 JSON.
        String jsonStr = getReqObj() != null ? getReqObj().toString() : "";
        return mBuilder.delete(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonStr)
        ).build();
    }

    @Override
    public AsyncHttpTask build() {
        initRequest();
        return new AsyncHttpTask(this);
    }

    @Override
    public ResponseHandler buildResponseHandler(RequestCallable callable) {
        // A set class takes precedence over mResponseType; if both are unset, the handler receives
        // a null Type.
        if (mResponseClazz != null) {
            return new JsonResponseHandler(mResponseClazz, mResponseInterceptor, callable);
        }
        return new JsonResponseHandler(mResponseType, mResponseInterceptor, callable);
    }

    public void setResponseInterceptor(JsonResponseInterceptor mResponseInterceptor) {
        this.mResponseInterceptor = mResponseInterceptor;
    }

    public void setResponseClazz(Class mResponseClazz) {
        this.mResponseClazz = mResponseClazz;
    }

    public void setmResponseType(Type mResponseType) {
        this.mResponseType = mResponseType;
    }

    public void setReqObj(Object mReqObj) {
        this.mReqObj = mReqObj;
    }

    public Object getReqObj() {
        return mReqObj;
    }

}
