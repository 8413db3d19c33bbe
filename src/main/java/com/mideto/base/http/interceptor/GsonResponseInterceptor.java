/*
 * Turns a response string into a T through JsonUtils.fromJson, taking either a Class or a
 * reflective Type. It treats any non-null parsed result as a valid response.
 */
package com.mideto.base.http.interceptor;

import com.mideto.base.json.JsonUtils;

import java.lang.reflect.Type;

/**
 * 此类需要Application层使用Gson包，并初始化{@link JsonUtils}
 */
public class GsonResponseInterceptor<T> extends JsonResponseInterceptor<T> {

    public GsonResponseInterceptor() {
        super();
    }

    @Override
    public T convertJsonToObj(String responseStr, Class<T> responseClass) {
        return JsonUtils.fromJson(responseStr, responseClass);
    }

    @Override
    public T convertJsonToObj(String responseStr, Type jsonType) {
        return JsonUtils.fromJson(responseStr, jsonType);
    }

    @Override
    public boolean checkResponse(T response) {
        // A body that parses to null fails this check; no field of the parsed object is inspected.
        return response != null;
    }
}
