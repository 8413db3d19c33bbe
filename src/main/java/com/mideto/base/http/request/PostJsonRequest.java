package com.mideto.base.http.request;

import com.mideto.base.http.builder.PostJsonBuilder;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.interceptor.JsonRequestInterceptor;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST with a JSON body, made as in PutJsonRequest: the request interceptor's JSON of the
 * object when both are set, else the object's toString(), else an empty body.
 */
public class PostJsonRequest extends JsonResponseRequest {
    private Object mReqObj;
    private JsonRequestInterceptor mRequestInterceptor;

    public PostJsonRequest(PostJsonBuilder builder) {
        super(builder);
    }

    @Override
    public Request buildRequest(RequestCallable callable) {
        String jsonStr = "";
        if (mRequestInterceptor != null && mReqObj != null) {
            jsonStr = mRequestInterceptor.convertJsonToObj(mReqObj);
        } else if (mReqObj != null) {
            jsonStr = mReqObj.toString();
        }
        return mBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr)).build();
    }

    public void setReqObj(Object reqObj) {
        this.mReqObj = reqObj;
    }

    public void setRequestInterceptor(JsonRequestInterceptor requestInterceptor) {
        this.mRequestInterceptor = requestInterceptor;
    }
}
