package com.mideto.base.http.interceptor;

import java.lang.reflect.Type;

/**
 * Turns a JSON response into an object and judges it; JsonResponseHandler reports a null or
 * rejected result as a failure.
 */
public abstract class JsonResponseInterceptor<T> {

    public abstract T convertJsonToObj(String responseStr, Class<T> responseClass);

    public abstract T convertJsonToObj(String responseStr, Type jsonType);

    /**
     * @return true when the parsed response may go to onSuccess
     */
    public abstract boolean checkResponse(T response);
}
