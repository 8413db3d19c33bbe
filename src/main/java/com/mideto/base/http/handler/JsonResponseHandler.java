package com.mideto.base.http.handler;

import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.interceptor.JsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * For a JsonRequestCallable, parses the body with the response interceptor (Gson through
 * JsonUtils when there is none) into the class if one was given, else the type, else the type the
 * callable was declared with. A body that does not parse, or that the interceptor's checkResponse
 * rejects, goes to onFailed(ERROR_PARSE, body). Other callables are served as by ResponseHandler.
 */
public class JsonResponseHandler extends ResponseHandler {
    private final Class mResponseClazz;
    private final Type mResponseType;
    private final JsonResponseInterceptor mInterceptor;

    public JsonResponseHandler(Class responseClazz, JsonResponseInterceptor interceptor, RequestCallable callable) {
        super(callable);
        this.mResponseClazz = responseClazz;
        this.mResponseType = null;
        this.mInterceptor = interceptor;
    }

    public JsonResponseHandler(Type responseType, JsonResponseInterceptor interceptor, RequestCallable callable) {
        super(callable);
        this.mResponseClazz = null;
        this.mResponseType = responseType;
        this.mInterceptor = interceptor;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResponse(Response response) throws IOException {
        if (!(mCallable instanceof JsonRequestCallable)) {
            super.onResponse(response);
            return;
        }
        final JsonRequestCallable callable = (JsonRequestCallable) mCallable;
        String body = response.body() != null ? response.body().string() : "";
        Type type = mResponseType != null ? mResponseType : callable.getResponseType();
        Object result;
        boolean accepted;
        try {
            if (mInterceptor == null) {
                result = mResponseClazz != null ? JsonUtils.fromJson(body, mResponseClazz) : JsonUtils.fromJson(body, type);
                accepted = result != null;
            } else {
                result = mResponseClazz != null ? mInterceptor.convertJsonToObj(body, mResponseClazz)
                        : mInterceptor.convertJsonToObj(body, type);
                accepted = result != null && mInterceptor.checkResponse(result);
            }
        } catch (RuntimeException e) {
            result = null;
            accepted = false;
        }
        if (!accepted) {
            sendFailed(ERROR_PARSE, body);
            return;
        }
        final Object parsed = result;
        post(() -> callable.onSuccess(parsed));
    }
}
