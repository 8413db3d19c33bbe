package com.mideto.base.http.callable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Gets the response body parsed into T.
 */
public abstract class JsonRequestCallable<T> extends RequestCallable {

    public abstract void onSuccess(T response);

    /**
     * The T this callable was declared with (new JsonRequestCallable<Result<X>>() {...}); used
     * when the builder named no response type.
     */
    public Type getResponseType() {
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
